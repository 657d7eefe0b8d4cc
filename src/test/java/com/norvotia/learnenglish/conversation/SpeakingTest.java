/*
 * Exercises the speaking-topic and sentence-building screens by tapping through the host, reading
 * rows built from the list adapter and checking MediaPlayer state through the player's shadow. The
 * constructor gives every audio source a one-second length, and settle() advances the main looper
 * by one second, so a clip started by a tap has ended after one settle. Word-ordering checks move
 * chips from the source row to the target row with build() and read back the visible chips,
 * asserting the text_info message and the progress stored through AppUtils. A nested asset-manager
 * shadow, used by two tests, appends an extra line to one topic's sentence file.
 */
package com.norvotia.learnenglish.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvotia.learnenglish.AppHost;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.database.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Speaking topics and their phrases; sentence-building topics and the word-ordering exercise. */
@RunWith(RobolectricTestRunner.class)
public class SpeakingTest {
    /**
     * JUnit creates a new instance for each test, so every test starts from a fresh host.
     */
    private final AppHost host = new AppHost();

    /**
     * The provider is set in the constructor so it applies before any screen creates a player, and
     * MediaInfo(1000, 0) means a length of 1000 ms with no preparation delay.
     */
    public SpeakingTest() {
        // The device plays any asset handed to it for one second (openFd fails for a missing one).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * One second matches the clip length set in the constructor, so a clip started before this
     * call has reached its end afterwards.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The view is built from the adapter, so any position can be read whether or not it is laid
     * out.
     */
    private View row(int i) {
        ListView list = host.view(R.id.lstList);
        return list.getAdapter().getView(i, null, list);
    }

    private int rows() {
        return ((ListView) host.view(R.id.lstList)).getAdapter().getCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * getDeclaredField sees only fields declared on the fragment's own class, and setAccessible
     * allows the private field to be read.
     */
    private static MediaPlayer player(Object fragment) throws Exception {
        Field f = fragment.getClass().getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(fragment);
    }

    private MenuItem searchItem() {
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.menu_search);
    }

    /**
     * With submit false only the text changes, and the tests show that the topic list filters only
     * on submit.
     */
    private void search(String query, boolean submit) {
        ((SearchView) searchItem().getActionView()).setQuery(query, submit);
        AppHost.idle();
    }

    /** Visible chip texts of a word row, in order. */
    private List<String> chips(int id) {
        ViewGroup flow = host.view(id);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Invisible children are skipped, so the result lists only the chips a user can see,
            // in layout order.
            if (flow.getChildAt(i).getVisibility() == View.VISIBLE) words.add(((TextView) flow.getChildAt(i)).getText().toString().trim());
        }
        return words;
    }

    private void build(String... words) {
        for (String word : words) {
            // The source row is looked up again for each word because every click changes which
            // chips are visible. Only the first visible chip whose trimmed text equals the word is
            // clicked, and a word with no match clicks nothing.
            ViewGroup flow = host.view(R.id.flowSource);
            for (int i = 0; i < flow.getChildCount(); i++) {
                TextView chip = (TextView) flow.getChildAt(i);
                if (chip.getVisibility() == View.VISIBLE && chip.getText().toString().trim().equals(word)) {
                    chip.performClick();
                    break;
                }
            }
            AppHost.idle();
        }
    }

    /**
     * Both lists are compared as sorted copies, so the test fixes which words are offered but not
     * the order they appear in.
     */
    private void sorted(List<String> expected, List<String> actual) {
        List<String> a = new ArrayList<>(actual);
        a.sort(null);
        List<String> e = new ArrayList<>(expected);
        e.sort(null);
        assertEquals(e, a);
    }

    private String info() {
        return text(host.screen().getView(), R.id.text_info);
    }

    private void openSentences(int topicRow) {
        host.tap(R.id.relDailySentences);
        click(row(topicRow), R.id.relRowContent);
        // Waits one second so that any clip started when the topic opened has finished before the
        // test continues.
        settle();
    }

    @Test
    public void speakingTopicOpensItsPhrasesAndPlaysTheirAudio() throws Exception {
        host.tap(R.id.relSpeakingEnglish);
        assertEquals("Topics", host.title());
        assertEquals(2, rows());
        assertEquals("Greetings", text(row(0), R.id.txtLeftTitle));
        assertEquals("Shopping", text(row(0), R.id.txtRightTitle));
        assertEquals("At the Restaurant", text(row(1), R.id.txtLeftTitle));
        // The second row has only one topic, so its right panel is invisible.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.relRightPanel).getVisibility());
        search("restaurant", true);
        assertEquals(1, rows());
        assertEquals("At the Restaurant", text(row(0), R.id.txtLeftTitle));

        // The topics screen is captured before the tap because the tap replaces it, and it is that
        // screen's player that is checked as started.
        Object topics = host.screen();
        click(row(0), R.id.relLeftPanel);
        assertSame(State.STARTED, shadowOf(player(topics)).getState());
        assertSame(SpeakingPhrasesFragment.class, host.screen().getClass());
        assertEquals("At the Restaurant", host.title());
        assertEquals(3, rows());
        assertEquals("Ordering", text(row(0), R.id.txtLabel));
        // Row 0 is a label row, so its phrase area is invisible.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.relPhrase).getVisibility());
        assertEquals("A table for two, please.", text(row(1), R.id.btnPhrase));
        assertEquals("Could I see the menu?", text(row(2), R.id.btnPhrase));

        click(row(2), R.id.btnPhrase);
        MediaPlayer phrase = player(host.screen());
        assertSame(State.STARTED, shadowOf(phrase).getState());
        // After one second of looper time the one-second clip is over and the player is in the END
        // state.
        settle();
        assertSame(State.END, shadowOf(phrase).getState());
    }

    @Test
    public void topicSearchMatchesEitherTitleOnSubmitOnly() {
        host.tap(R.id.relSpeakingEnglish);
        // Typing without submitting leaves both rows in place.
        search("SHOP", false);
        assertEquals(2, rows());
        // SHOP matches Shopping on the right of row 0, despite the case difference, so that row
        // stays and is identified by its left title Greetings.
        search("SHOP", true);
        assertEquals(1, rows());
        assertEquals("Greetings", text(row(0), R.id.txtLeftTitle));
        search("zebra", true);
        assertEquals(0, rows());
    }

    @Test
    public void aSubmittedTopicSearchShowsEveryTopicAgainOnceTheFieldCollapses() {
        host.tap(R.id.relSpeakingEnglish);
        // The search field is expanded first so that the collapse later in the test has an
        // expanded field to close.
        searchItem().expandActionView();
        search("restaurant", true);
        assertEquals(1, rows());
        searchItem().collapseActionView();
        assertEquals(2, rows());
        assertEquals("Greetings", text(row(0), R.id.txtLeftTitle));
    }

    @Test
    public void rightPanelOpensItsTopicAndPhrasesPlayOneAtATime() throws Exception {
        host.tap(R.id.relSpeakingEnglish);
        click(row(0), R.id.relRightPanel);
        assertEquals("Shopping", host.title());
        assertEquals(3, rows());
        assertEquals("In the shop", text(row(0), R.id.txtLabel));
        assertEquals("Can I pay by card?", text(row(2), R.id.btnPhrase));

        // A phrase tapped while another is still playing keeps the same player. After settle lets
        // the first clip end, the same tap creates a new player and starts it.
        click(row(1), R.id.btnSpeakUS);
        MediaPlayer first = player(host.screen());
        click(row(2), R.id.btnSpeakUK);
        assertSame(first, player(host.screen()));
        settle();
        click(row(2), R.id.btnSpeakUK);
        assertNotSame(first, player(host.screen()));
        assertSame(State.STARTED, shadowOf(player(host.screen())).getState());
    }

    /** Greetings' sentence file as it reads with a last line that has no text after its bar. */
    @Implements(AssetManager.class)
    public static class GreetingsWithAnEmptyLastLine extends ShadowArscAssetManager14 {
        /**
         * These four bytes are appended after the real file content: a newline, then a line
         * holding 3 and a bar with nothing after it.
         */
        private static final byte[] LINE = "\n3|\n".getBytes();
        /**
         * Holds the bytes still to be appended, keyed by native asset pointer, and is static
         * because the shadowed methods are static.
         */
        private static final Map<Long, Integer> unread = new HashMap<>();

        @Implementation
        protected static long nativeOpenAsset(long ptr, String fileName, int accessMode) throws FileNotFoundException {
            // The real asset is opened first, and only database/speaking/1.txt gets the extra
            // bytes. Any other asset removes its key, so a reused pointer does not inherit
            // leftover bytes.
            long opened = ShadowArscAssetManager14.nativeOpenAsset(ptr, fileName, accessMode);
            if (fileName.equals("database/speaking/1.txt")) unread.put(opened, LINE.length);
            else unread.remove(opened);
            return opened;
        }

        @Implementation
        protected static long nativeAssetGetRemainingLength(long ptr) {
            // The pending extra bytes are counted in the remaining length, so a reader that sizes
            // its buffer from this value leaves room for the appended line.
            return ShadowArscAssetManager14.nativeAssetGetRemainingLength(ptr) + unread.getOrDefault(ptr, 0);
        }

        @Implementation
        protected static int nativeAssetRead(long ptr, byte[] b, int off, int len) throws IOException {
            // The real bytes are read first, and the appended ones follow only after the real
            // content runs out within a call.
            int read = ShadowArscAssetManager14.nativeAssetRead(ptr, b, off, len);
            int left = unread.getOrDefault(ptr, 0);
            // If nothing is left to add, or real bytes filled the caller's buffer, the real result
            // stands and the extra bytes wait for a later call.
            if (left == 0 || read == len) return read;
            // read is -1 at the end of the real asset, so from becomes 0. n is limited both by the
            // bytes left and by the room after the real bytes.
            int from = Math.max(read, 0), n = Math.min(left, len - from);
            // Copying resumes at the point already reached in LINE. For example, a read with len
            // 8192 at the real end gets read -1, so from is 0 and n is 4; all of LINE is copied
            // and 4 is returned. The next call has left 0 and returns -1.
            System.arraycopy(LINE, LINE.length - left, b, off + from, n);
            unread.put(ptr, left - n);
            return from + n;
        }
    }

    @Test
    @Config(shadows = GreetingsWithAnEmptyLastLine.class)
    public void sentenceTopicsShowTheirStatusAndOnlyTheCurrentOneOpens() {
        host.tap(R.id.relDailySentences);
        assertEquals("Sentence Building", host.title());
        assertEquals(3, rows());
        assertEquals("Greetings", text(row(0), R.id.toptext));
        // Its file here ends with a line that has no text after the bar: it counts no sentence.
        assertEquals("0 / 3", text(row(0), R.id.bottomtext));
        assertEquals("Shopping", text(row(1), R.id.toptext));
        assertEquals("Not done yet", text(row(1), R.id.bottomtext));
        assertEquals("Not done yet", text(row(2), R.id.bottomtext));

        // Only the current topic opens: tapping Shopping stays on the progress screen, while
        // Greetings opens the sentence screen.
        click(row(1), R.id.relRowContent);
        assertSame(SentenceProgressFragment.class, host.screen().getClass());
        click(row(0), R.id.relRowContent);
        assertSame(DailySentencesFragment.class, host.screen().getClass());
        assertEquals("Sentences", host.title());
        sorted(Arrays.asList("Good", "morning."), chips(R.id.flowSource));
    }

    @Test
    @Config(shadows = GreetingsWithAnEmptyLastLine.class)
    public void buildingEverySentenceCompletesTheTopicAndOpensTheNext() {
        openSentences(0);
        build("Good", "morning.");
        // Target chips keep the order in which they were tapped.
        assertEquals(Arrays.asList("Good", "morning."), chips(R.id.flowTarget));
        assertEquals("CORRECT", info());
        assertTrue(host.view(R.id.btn_next).isEnabled());
        host.tap(R.id.btn_next);
        settle();
        // On the new sentence Next is disabled again until that sentence is built.
        assertFalse(host.view(R.id.btn_next).isEnabled());
        sorted(Arrays.asList("How", "are", "you?"), chips(R.id.flowSource));
        build("How", "are", "you?");
        assertEquals("CORRECT", info());
        host.tap(R.id.btn_next);
        settle();
        build("See", "you", "later.");
        assertEquals("You have completed all the sentences.", info());
        assertEquals(View.VISIBLE, host.view(R.id.btnBack).getVisibility());
        assertEquals(View.INVISIBLE, host.view(R.id.btn_next).getVisibility());
        // Completing the topic stores 1 as the sentence-building value and resets the sentence
        // index to 0.
        assertEquals(1, AppUtils.getSentenceBuilding(host.activity));
        assertEquals(0, AppUtils.getSentenceBuildingIndex(host.activity));

        host.tap(R.id.btnBack);
        assertSame(SentenceProgressFragment.class, host.screen().getClass());
        assertEquals("Completed", text(row(0), R.id.bottomtext));
        // Shopping, which is now current, shows 0 / 2, while the finished Greetings row no longer
        // opens.
        assertEquals("0 / 2", text(row(1), R.id.bottomtext));
        click(row(0), R.id.relRowContent);
        assertSame(SentenceProgressFragment.class, host.screen().getClass());
        click(row(1), R.id.relRowContent);
        sorted(Arrays.asList("How", "much", "is", "this", "shirt?"), chips(R.id.flowSource));
    }

    @Test
    public void aWrongOrderIsMarkedAndCanBeTakenBackUntilRight() {
        openSentences(0);
        build("morning.", "Good");
        assertEquals("WRONG", info());
        assertFalse(host.view(R.id.btn_next).isEnabled());
        ((ViewGroup) host.view(R.id.flowTarget)).getChildAt(0).performClick();
        settle();
        assertEquals(Arrays.asList("Good"), chips(R.id.flowTarget));
        assertEquals(Arrays.asList("morning."), chips(R.id.flowSource));
        assertEquals("", info());
        host.tap(R.id.btn_clear);
        assertEquals(0, chips(R.id.flowTarget).size());
        assertEquals(2, chips(R.id.flowSource).size());

        build("Good", "morning.");
        assertEquals("CORRECT", info());
        ((ViewGroup) host.view(R.id.flowTarget)).getChildAt(0).performClick();
        host.tap(R.id.btn_clear);
        assertEquals(Arrays.asList("Good", "morning."), chips(R.id.flowTarget));
        assertEquals(1, AppUtils.getSentenceBuildingIndex(host.activity));
    }

    @Test
    public void progressResumesAtTheSavedSentenceWhoseAudioPlays() throws Exception {
        openSentences(0);
        build("Good", "morning.");
        // Going back after one correct sentence keeps the progress, which shows as 1 / 3, and
        // reopening the topic resumes at the second sentence.
        host.activity.onBackPressed();
        AppHost.idle();
        assertEquals("1 / 3", text(row(0), R.id.bottomtext));
        click(row(0), R.id.relRowContent);
        sorted(Arrays.asList("How", "are", "you?"), chips(R.id.flowSource));

        // The pronounce button stays disabled while its clip plays and is enabled again once the
        // one-second clip ends.
        host.tap(R.id.btnPronounce);
        assertSame(State.STARTED, shadowOf(player(host.screen())).getState());
        assertFalse(host.view(R.id.btnPronounce).isEnabled());
        settle();
        assertTrue(host.view(R.id.btnPronounce).isEnabled());
    }
}

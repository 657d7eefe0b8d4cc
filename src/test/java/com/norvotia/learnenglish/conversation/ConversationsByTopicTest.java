/*
 * Drives conversations by topic from the Topics tiles through the lesson lists to the conversation
 * screen: search, per-row audio downloads, last-visit highlighting, transcript and notes, the two
 * quizzes, the audio player and the bookmark. layout measures lists at a fixed 480 by 800, since
 * their rows exist as child views only after a layout pass. row scrolls to an adapter index before
 * it maps that index to a child. Downloads go through the AppHost.Downloads shadow named in the
 * class config, and completeDownloads finishes what is pending. Audio files are looked for under
 * the external files dir, in the folder named by AppUtils.prefsName.
 */
package com.norvotia.learnenglish.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvotia.learnenglish.AppHost;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.WordMeaningDialog;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LearningItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Conversations by topic: the Topics tiles, the lesson lists and the conversation screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Downloads.class)
public class ConversationsByTopicTest {
    private final AppHost host = new AppHost();

    /**
     * Opens Topics from the drawer, taps a tile and returns the laid-out lesson list.
     */
    private ListView topic(int tile) {
        host.drawer(R.id.nav_conversations);
        host.tap(tile);
        return layout(host.view(R.id.lstList));
    }

    private static ListView layout(ListView list) {
        // Measuring and laying out at a fixed size creates the visible child rows the helpers
        // below read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's items, so they include rows that are off screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((LearningItem) list.getAdapter().getItem(i)).text);
        return titles;
    }

    private static View row(ListView list, int i) {
        // setSelection scrolls the row into view, and a layout pass has to follow before its child
        // exists. The child index is the adapter index minus the first visible one: index 11 with
        // 10 first visible is child 1.
        list.setSelection(i);
        layout(list);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private void open(ListView list, int i) {
        // Opens through the row's title view; idle lets the transaction finish before the class
        // check.
        row(list, i).findViewById(R.id.toptext).performClick();
        AppHost.idle();
        assertSame(ConversationDetailFragment.class, host.screen().getClass());
    }

    private static int id(Drawable d) {
        // The resource id a drawable was inflated from, which tells icons and backgrounds apart.
        return shadowOf(d).getCreatedFromResId();
    }

    private static int drawableId(View v) {
        return id(v.getBackground());
    }

    /**
     * Works only on views whose background is a plain ColorDrawable, as the list rows' highlight
     * is.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * An empty name gives the audio folder itself.
     */
    private File audio(String name) {
        return new File(host.activity.getExternalFilesDir(null), AppUtils.prefsName + "/" + name);
    }

    @Test
    public void everyTopicTileOpensItsList() {
        // Each row gives a tile id and its two lesson titles in list order.
        Object[][] tiles = {
                {R.id.relDailyLife, "Getting Up Early", "Doing the Laundry"},
                {R.id.relSchoolLife, "The First Day of Class", "Borrowing a Pen"},
                {R.id.relHealth, "A Headache", "At the Pharmacy"},
                {R.id.relFood, "Ordering Pizza", "Cooking Dinner"},
                {R.id.relWeather, "A Rainy Day", "Too Hot Outside"},
                {R.id.relEnvironment, "Recycling Bottles", "Saving Water"},
                {R.id.relSpecialEvents, "A Birthday Party", "A Wedding Invitation"},
                {R.id.relEntertainment, "A Good Film", "A Concert Ticket"},
                {R.id.relTravel, "At the Airport", "Booking a Hotel"},
                {R.id.relJobs, "A Job Interview", "Asking for a Day Off"},
                {R.id.relShopping, "Buying Shoes", "Returning a Shirt"},
                {R.id.relIntroAndSmalltalk, "Meeting a New Neighbour", "Talking About the Weekend"},
                {R.id.relAroundTown, "Asking for Directions", "At the Post Office"},
                {R.id.relPastimes, "Joining a Sports Club", "Going to the Cinema"}};
        String[] everyday = {"Introductions And Small Talk", "Around Town", "Pastimes and Activities"};
        for (int i = 0; i < tiles.length; i++) {
            ListView list = topic((Integer) tiles[i][0]);
            assertSame(LessonLookupFragment.class, host.screen().getClass());
            // The first eleven tiles share the 'Short Conversations' title; the last three take
            // their own from everyday, indexed by i - 11.
            assertEquals(i < 11 ? "Short Conversations" : everyday[i - 11], host.title());
            assertEquals(List.of(tiles[i][1], tiles[i][2]), titles(list));
            // The second row's title view must show the second item, so the rows render the
            // adapter's data.
            assertEquals(tiles[i][2], text(list.getChildAt(1).findViewById(R.id.toptext)));
        }
        host.drawer(R.id.nav_home);
        host.tap(R.id.relShortConversations);
        host.tap(R.id.relAllConversations);
        ListView all = layout(host.view(R.id.lstList));
        // 22 rows are the eleven 'Short Conversations' topics at two lessons each, ending with
        // Shopping's 'Returning a Shirt', so the three everyday topics are not in this list.
        assertEquals(22, all.getAdapter().getCount());
        assertEquals("Returning a Shirt", titles(all).get(21));
        assertEquals("Daily Life", text(all.getChildAt(0).findViewById(R.id.bottomtext)));
    }

    @Test
    public void searchFiltersTheTitlesOnSubmit() {
        ListView list = topic(R.id.relAllConversations);
        menuItem(R.id.menu_search).expandActionView();
        SearchView search = (SearchView) menuItem(R.id.menu_search).getActionView();
        // A query set without submitting leaves the list unfiltered.
        search.setQuery("a b", false);
        assertEquals(22, list.getAdapter().getCount());
        // Matching ignores case, and 'At the Post Office' belongs to Around Town, outside this
        // list, so only two titles match.
        search.setQuery("AT THE", true);
        assertEquals(List.of("At the Pharmacy", "At the Airport"), titles(list));
        search.setQuery("zebra", true);
        assertEquals(0, list.getAdapter().getCount());
        // Collapsing the search view brings back all 22.
        menuItem(R.id.menu_search).collapseActionView();
        assertEquals(22, list.getAdapter().getCount());
    }

    @Test
    public void aRowDownloadsItsAudioWithAPercentageThenOffersDelete() throws Exception {
        ListView list = topic(R.id.relAroundTown);
        View row = row(list, 1);
        ImageButton button = row.findViewById(R.id.btn_download);
        assertEquals(R.drawable.cloud_download, drawableId(button));
        // The first tap starts the download without asking for a permission, and the row shows 0 %
        // while it is pending.
        button.performClick();
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        AppHost.waitFor(() -> "0 %".equals(text(row.findViewById(R.id.text_progress))));
        // A tap while the download is pending only shows an alert.
        button.performClick();
        assertEquals("This file is being downloaded.", latestAlert());
        // Once the download finishes the row reads 100 % and switches to the delete icon, the file
        // holds 3952 bytes, and the row above keeps its download icon.
        host.completeDownloads();
        AppHost.waitFor(() -> "100 %".equals(text(row(list, 1).findViewById(R.id.text_progress))));
        assertEquals(R.drawable.delete_file, drawableId(row(list, 1).findViewById(R.id.btn_download)));
        assertEquals(3952, audio("2.2.mp3").length());
        assertEquals(R.drawable.cloud_download, drawableId(row(list, 0).findViewById(R.id.btn_download)));

        // On a downloaded row the same button asks to confirm; the positive button deletes the
        // file and brings the download icon back.
        row(list, 1).findViewById(R.id.btn_download).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(audio("2.2.mp3").exists());
        assertEquals(R.drawable.cloud_download, drawableId(row(list, 1).findViewById(R.id.btn_download)));
    }

    @Test
    public void aRowDownloadNeedsTheNetwork() {
        ListView list = topic(R.id.relFood);
        DownloadManager downloads = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // With no active network the tap shows an alert and hands nothing to the DownloadManager.
        shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(list, 0).findViewById(R.id.btn_download).performClick();
        assertEquals("Network unavailable!", latestAlert());
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void theLastLessonOpenedIsHighlightedAndScrolledTo() {
        ListView list = topic(R.id.relAllConversations);
        // Opening row 11 records it as this list's last visit.
        open(list, 11);
        assertEquals("Saving Water", host.title());
        host.activity.onBackPressed();
        AppHost.idle();
        list = layout(host.view(R.id.lstList));
        View opened = list.getChildAt(11 - list.getFirstVisiblePosition());
        assertEquals("Saving Water", text(opened.findViewById(R.id.toptext)));
        // Back on the list, row 11 is tinted rgb(208,255,208) while other rows stay white.
        assertEquals(Color.rgb(208, 255, 208), color(opened));
        list = topic(R.id.relAllConversations);
        // Reopening the list scrolls so the visited row sits second: 10 is first visible, so row
        // 11 is child 1.
        assertEquals(10, list.getFirstVisiblePosition());
        opened = list.getChildAt(1);
        assertEquals("Saving Water", text(opened.findViewById(R.id.toptext)));
        assertEquals(Color.rgb(208, 255, 208), color(opened));
        assertEquals(Color.WHITE, color(list.getChildAt(0)));
        // each topic keeps its own last visit
        list = topic(R.id.relEnvironment);
        assertEquals(Color.WHITE, color(list.getChildAt(1)));
    }

    @Test
    public void theConversationShowsItsTranscriptNotesAndImage() {
        open(topic(R.id.relAroundTown), 0);
        assertEquals("Asking for Directions", host.title());
        // Speakers are separated by blank lines; trim drops the surrounding whitespace.
        assertEquals("Man: Excuse me, where is the train station?\n\nWoman: Go straight and turn left at the bank.\n\n"
                + "Man: Thank you for your help.", text(host.view(R.id.txtTranscript)).trim());
        // The notes button flips to child 1 and takes the transcript button's background.
        host.tap(R.id.cmdVocabNotes);
        assertEquals(1, ((ViewFlipper) host.view(R.id.viewflipper)).getDisplayedChild());
        assertEquals(R.drawable.transcript_button, drawableId(host.view(R.id.cmdVocabNotes)));
        assertEquals("go straight: keep walking ahead\nturn left: change direction to the left\n", text(host.view(R.id.txtVocabularyNotes)));
        ImageView image = host.view(R.id.imgImage);
        // The image turns visible only once it has loaded, hence the wait.
        AppHost.waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertTrue(image.getDrawable() != null);
        // Opened from a topic list, the lesson hides the bookmark action; the SHORT_LESSON_LOOKUP
        // route in the bookmark test shows it.
        assertFalse(menuItem(R.id.action_bookmark).isVisible());

        open(topic(R.id.relHealth), 1);
        assertEquals("At the Pharmacy", host.title());
        assertTrue(text(host.view(R.id.txtTranscript)).startsWith("Kate: Do you have something for a cold?"));
        // A lesson without notes hides the notes button but keeps the word-order quiz.
        assertEquals(View.GONE, host.view(R.id.cmdVocabNotes).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.cmdQuiz_2).getVisibility());
    }

    /**
     * For each letter, clicks the first enabled button bearing it, skipping disabled ones, so a
     * repeated letter goes to a later button once a used one is disabled.
     */
    private void type(CharSequence letters) {
        ViewGroup buttons = host.view(R.id.flowButtons);
        for (int c = 0; c < letters.length(); c++) {
            for (int i = 0; i < buttons.getChildCount(); i++) {
                Button b = (Button) buttons.getChildAt(i);
                if (b.isEnabled() && b.getText().charAt(0) == letters.charAt(c)) {
                    b.performClick();
                    break;
                }
            }
        }
    }

    @Test
    public void theLetterQuizMarksTheMissingWord() {
        open(topic(R.id.relAroundTown), 0);
        host.tap(R.id.cmdQuiz);
        // The letter quiz is child 2 of the flipper.
        assertEquals(2, ((ViewFlipper) host.view(R.id.viewflipper)).getDisplayedChild());
        String[] sentence = "Excuse me, where is the train station?".split(" ");
        String[] shown = text(host.view(R.id.text_sentence)).split(" ");
        // The app picks the blank, so the test finds it by its underscores and takes the answer
        // from the same word of the source sentence, without ',' or '?'.
        int blank = 0;
        while (!shown[blank].contains("_")) blank++;
        String answer = sentence[blank].replaceAll("[,?]", "");
        // Each letter shows as '_' and trailing punctuation stays: 'station?' shows as '_______?'.
        // There is one letter button per answer letter.
        assertEquals(answer.replaceAll(".", "_") + sentence[blank].substring(answer.length()), shown[blank]);
        assertEquals(answer.length(), ((ViewGroup) host.view(R.id.flowButtons)).getChildCount());

        // The reversed answer differs from every word of this sentence, so the result is WRONG and
        // Next stays disabled; Clear restores the blank.
        type(new StringBuilder(answer).reverse());
        assertEquals("WRONG", text(host.view(R.id.text_info)));
        assertFalse(host.view(R.id.btn_next).isEnabled());
        host.tap(R.id.btn_clear);
        assertEquals(String.join(" ", shown), text(host.view(R.id.text_sentence)));
        type(answer);
        assertEquals("CORRECT", text(host.view(R.id.text_info)));
        assertEquals(String.join(" ", sentence), text(host.view(R.id.text_sentence)));
        assertTrue(host.view(R.id.btn_next).isEnabled());
        // Next moves to 'Go straight and turn left at the bank.', eight words with one blanked;
        // the check also allows for the blank falling on 'bank.'.
        host.tap(R.id.btn_next);
        String next = text(host.view(R.id.text_sentence));
        assertTrue(next.contains("_") && next.endsWith("bank.") || next.endsWith("____."));
        assertEquals(8, next.split(" ").length);
        assertFalse(host.view(R.id.btn_next).isEnabled());
    }

    /**
     * Only visible chips are counted, and the quiz state is read from those counts.
     */
    private List<TextView> words(int flow) {
        List<TextView> words = new ArrayList<>();
        ViewGroup group = host.view(flow);
        for (int i = 0; i < group.getChildCount(); i++) if (group.getChildAt(i).getVisibility() == View.VISIBLE) words.add((TextView) group.getChildAt(i));
        return words;
    }

    private void pick(String... order) {
        for (String w : order) {
            for (TextView v : words(R.id.flowSource)) {
                // Chip texts may carry padding spaces, hence trim.
                if (text(v).trim().equals(w)) {
                    v.performClick();
                    break;
                }
            }
        }
    }

    @Test
    public void theWordOrderQuizMarksRightAndWrongOrders() {
        open(topic(R.id.relAroundTown), 0);
        host.tap(R.id.cmdQuiz_2);
        // The first line splits into 7 word chips.
        assertEquals(7, words(R.id.flowSource).size());
        // With six of seven placed no verdict shows yet; placing the seventh triggers the check.
        pick("me,", "Excuse", "where", "is", "the", "train");
        assertEquals("", text(host.view(R.id.text_info_2)));
        pick("station?");
        assertEquals("WRONG", text(host.view(R.id.text_info_2)));
        // Placed words take the button3 background on a wrong order and button4 on a right one.
        for (TextView w : words(R.id.flowTarget)) assertEquals(R.drawable.button3, drawableId(w));
        assertFalse(host.view(R.id.btn_next_2).isEnabled());
        // After a wrong answer, tapping a placed word sends it back to the source; after a right
        // one the same tap moves nothing, as the 7 remaining show.
        words(R.id.flowTarget).get(0).performClick();
        assertEquals(6, words(R.id.flowTarget).size());
        assertEquals(1, words(R.id.flowSource).size());
        assertEquals("me,", text(words(R.id.flowSource).get(0)));
        // Clear moves every placed word back.
        host.tap(R.id.btn_clear_2);
        assertEquals(0, words(R.id.flowTarget).size());
        assertEquals(7, words(R.id.flowSource).size());

        pick("Excuse", "me,", "where", "is", "the", "train", "station?");
        assertEquals("CORRECT", text(host.view(R.id.text_info_2)));
        for (TextView w : words(R.id.flowTarget)) assertEquals(R.drawable.button4, drawableId(w));
        words(R.id.flowTarget).get(0).performClick();
        assertEquals(7, words(R.id.flowTarget).size());
        host.tap(R.id.btn_next_2);
        // Next loads the second sentence's 8 words.
        assertEquals(8, words(R.id.flowSource).size());
        assertEquals(0, words(R.id.flowTarget).size());
    }

    @Test
    public void playStreamsTheAudioAndDownloadFetchesIt() {
        open(topic(R.id.relDailyLife), 0);
        // The player is read from the fragment's mediaPlayer field; EMULATE makes calls in a wrong
        // state behave as a device would instead of throwing.
        MediaPlayer player = ReflectionHelpers.getField(host.screen(), "mediaPlayer");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        SeekBar seek = host.view(R.id.seekBar1);
        // The seek bar stays disabled until the stream is prepared.
        assertFalse(seek.isEnabled());
        host.tap(R.id.imgPlay);
        AppHost.waitFor(seek::isEnabled);
        // Progress runs from 0 to 1000; after 500 ms of simulated playback it has reached at least
        // 400.
        assertEquals(1000, seek.getMax());
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, id(((ImageButton) host.view(R.id.imgPlay)).getDrawable()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(seek.getProgress() >= 400);
        // After a 200 ms settle following the pause, another 500 ms leaves progress unchanged.
        host.tap(R.id.imgPlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int paused = seek.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(paused, seek.getProgress());

        ProgressBar progress = host.view(R.id.progress);
        // Download shows the progress bar, ends at 100 with a success toast and hides the bar. The
        // file then holds 3952 bytes, and playing takes it as the data source instead of the URL.
        host.tap(R.id.imgDownload);
        assertEquals(View.VISIBLE, progress.getVisibility());
        AppHost.waitFor(() -> "Audio Downloaded Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(3952, audio("1.mp3").length());
        host.tap(R.id.imgPlay);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(audio("1.mp3").getPath()), shadowOf(player).getDataSource());

        host.activity.onBackPressed();
        AppHost.idle();
        // Reopening the lesson shows the offline icon, and play enables the seek bar at once from
        // the file.
        open(layout(host.view(R.id.lstList)), 0);
        ImageButton download = host.view(R.id.imgDownload);
        assertEquals(R.drawable.ic_offline_pin_black_24dp, id(download.getDrawable()));
        host.tap(R.id.imgPlay);
        assertTrue(host.view(R.id.seekBar1).isEnabled());
        // A repeat download asks to confirm first; with the network removed, confirming shows the
        // network alert instead.
        shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap(R.id.imgDownload);
        assertEquals("Audio was downloaded. Download it again?", latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Network unavailable!", latestAlert());
    }

    @Test
    public void audioThatFailsToPrepareShowsPlayAndLoadsAgainOnTheNextTap() {
        open(topic(R.id.relDailyLife), 0);
        // The stream URL is the fragment's 'audio_url' argument; registering an IOException for it
        // makes preparing fail.
        DataSource url = DataSource.toDataSource(host.screen().getArguments().getString("audio_url"));
        ShadowMediaPlayer.addException(url, new IOException("network lost"));
        host.tap(R.id.imgPlay);
        // Waits for the loading task to finish; after the failure the button shows play again, not
        // pause.
        AppHost.waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(host.screen(), "audioTask").getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, id(((ImageButton) host.view(R.id.imgPlay)).getDrawable()));
        // Clearing the shadow's static exception map lets the next tap load the same URL normally.
        ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowMediaPlayer.class, "exceptions").clear();
        host.tap(R.id.imgPlay);
        AppHost.waitFor(() -> ReflectionHelpers.<MediaPlayer>getField(host.screen(), "mediaPlayer").isPlaying());
    }

    @Test
    public void aFailedDownloadSaysSoAndHidesTheProgressBar() throws Exception {
        open(topic(R.id.relSchoolLife), 1);
        // A plain file replaces the audio folder, so saving fails; the result must be the
        // connection toast and a hidden progress bar.
        File folder = audio("");
        assertTrue(folder.delete() && folder.createNewFile());
        host.tap(R.id.imgDownload);
        AppHost.waitFor(() -> "Please check your internet connection.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, host.view(R.id.progress).getVisibility());
    }

    @Test
    public void theBookmarkTogglesAndTheConversationEntersAndLeavesFavourites() {
        Bundle args = new Bundle();
        args.putInt("LessonID", 1);
        // The SHORT_LESSON_LOOKUP tag with LessonID 1 opens a lesson with no quiz and a visible
        // bookmark action.
        host.activity.navigateTo(ConversationDetailFragment.class, "SHORT_LESSON_LOOKUP", args);
        AppHost.idle();
        assertEquals("At the Cafe", host.title());
        assertEquals("A: What would you like?\nB: A cup of tea, please.", text(host.view(R.id.txtTranscript)).trim());
        assertEquals(View.GONE, host.view(R.id.cmdQuiz).getVisibility());
        MenuItem bookmark = menuItem(R.id.action_bookmark);
        assertTrue(bookmark.isVisible());
        // infavorite marks a lesson not bookmarked and favorite one that is, as the toggles and
        // the favourites list show.
        assertEquals(R.drawable.infavorite, id(bookmark.getIcon()));
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        assertEquals(R.drawable.favorite, id(bookmark.getIcon()));

        // The bookmarked lesson is the only favourite, opening it there shows the filled icon, and
        // toggling it off empties the list.
        host.drawer(R.id.nav_favorite);
        ListView favourites = layout(host.view(R.id.lstList));
        assertEquals(List.of("At the Cafe"), titles(favourites));
        favourites.getChildAt(0).findViewById(R.id.toptext).performClick();
        AppHost.idle();
        assertEquals("At the Cafe", host.title());
        bookmark = menuItem(R.id.action_bookmark);
        assertEquals(R.drawable.favorite, id(bookmark.getIcon()));
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        assertEquals(R.drawable.infavorite, id(bookmark.getIcon()));
        host.drawer(R.id.nav_favorite);
        assertEquals(0, ((ListView) host.view(R.id.lstList)).getAdapter().getCount());

        host.drawer(R.id.nav_conversations);
        host.tap(R.id.relTravel);
        open(layout(host.view(R.id.lstList)), 0);
        // The dictionary action on a conversation opens the word dialog.
        shadowOf(host.activity).clickMenuItem(R.id.action_dict);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WordMeaningDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

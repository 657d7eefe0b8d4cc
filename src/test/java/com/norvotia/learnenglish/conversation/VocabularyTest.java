/*
 * Robolectric tests that drive the app's Vocabulary, Phrasal Verbs and Irregular Verbs screens
 * through an AppHost, then check visible text, dialogs, downloaded files and media player state.
 * Each test starts by tapping a home tile and reads list rows by building every adapter view. Work
 * that finishes later, such as audio loads and dictionary lookups, is awaited with
 * AppHost.waitFor, and playback is ended by advancing the main looper clock. The word-set helpers
 * find the child fragment whose wordset argument equals the pager's current item, so reading rows,
 * reading status and downloading all act on the visible tab. The verb screen's private mediaPlayer
 * and loadTask fields are read by reflection to check which player is released and when a load has
 * finished.
 */
package com.norvotia.learnenglish.conversation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvotia.learnenglish.AppHost;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.WordMeaningDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Vocabulary word sets, phrasal verbs and irregular verbs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Downloads.class)
public class VocabularyTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own AppHost
     * and activity.
     */
    private final AppHost host = new AppHost();
    /**
     * Kept so openVocab can use up request id 0 and the failure test can reach request 1 through
     * the shadow.
     */
    private final DownloadManager downloads = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);

    @Test
    public void vocabularyShowsFourWordSetTabsWithSearch() {
        host.tap(R.id.relVocab);
        assertEquals("Vocabulary", host.title());
        TabLayout tabs = host.view(R.id.tabLayout);
        // Tab 0 is selected on entry, so the first list read shows the Daily Life words.
        assertEquals(0, tabs.getSelectedTabPosition());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(asList("Daily Life", "IELTS", "TOEIC", "TOEFL"), titles);
        assertEquals(asList("house", "water", "friend"), texts(words(), R.id.bottomtext));
        tabs.getTabAt(2).select();
        // Idle so the pager settles on tab 2 before words() looks up the current page.
        AppHost.idle();
        assertEquals(asList("invoice", "meeting", "schedule"), texts(words(), R.id.bottomtext));
        // An upper-case query still finds "meeting", so the filter ignores case; the result is
        // read straight away with no idle.
        search().setQuery("MEET", true);
        assertEquals(asList("meeting"), texts(words(), R.id.bottomtext));
    }

    @Test
    public void aWordSetsAudioDownloadsUnpacksAndPlaysAndAWordOpensTheDictionary() throws IOException {
        openVocab(0);
        download();
        assertEquals("Do you want to download audios?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The status text then reads Completed, and the checks below find an mp3 under v_0 while
        // the zip is gone: the archive was unpacked and then deleted.
        host.completeDownloads();
        assertEquals("Completed.", status());
        assertTrue(external("v_0/house.mp3").isFile());
        assertFalse(external("v_0/mostcommon.zip").exists());

        // getView builds a fresh row for position 0, "house"; its listen button plays that word's
        // clip.
        ImageButton listen = words().getAdapter().getView(0, null, words()).findViewById(R.id.cmdListen);
        listen.performClick();
        AppHost.idle();
        // While the clip plays the button stays disabled and shows the speaking drawable.
        assertFalse(listen.isEnabled());
        assertEquals(R.drawable.speaking, shadowOf(listen.getDrawable()).getCreatedFromResId());
        // One second of looper time is enough for the clip to end, after which the button is
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(listen.isEnabled());

        // Row 1 is "water"; its dictionary button opens the meaning dialog for that word.
        words().getAdapter().getView(1, null, words()).findViewById(R.id.cmdDict).performClick();
        assertDictionary("water", "the clear liquid in rivers");
    }

    @Test
    public void phrasalVerbsListSearchByVerbAndPlayFromTheServer() {
        host.tap(R.id.relVerbs);
        assertEquals("Phrasal Verbs", host.title());
        ListView list = host.view(R.id.lstList);
        assertEquals(asList("look up", "give up", "run into", "take off"), texts(list, R.id.txtVerb));
        // Index 1 is "give up".
        assertEquals("to stop trying to do something", texts(list, R.id.txtMeaning).get(1));
        assertEquals("I look up new words in my dictionary.", texts(list, R.id.txtExample).get(0));
        // "up" keeps look up and give up and drops run into and take off, so the search matches
        // the verb text.
        search().setQuery("up", true);
        assertEquals(asList("look up", "give up"), texts(list, R.id.txtVerb));

        // Each of the three play buttons on row 1, which after the filter is give up, must disable
        // itself while its clip plays and come back after one second.
        for (int button : new int[] {R.id.imgPlay, R.id.imgDefPlay, R.id.imgExPlay}) {
            ImageButton play = list.getAdapter().getView(1, null, list).findViewById(button);
            play.performClick();
            AppHost.idle();
            assertFalse("playing", play.isEnabled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(play.isEnabled());
        }
    }

    @Test
    public void irregularVerbsSearchAndOpenAVerbThatPlaysEachFormAndOpensTheDictionary() {
        host.tap(R.id.relIV);
        assertEquals("Irregular Verbs", host.title());
        ListView list = host.view(R.id.lstList);
        assertEquals(asList("go", "eat", "write"), texts(list, R.id.toptext));
        // The row's lower text lists the forms one per line, starting with past simple and past
        // participle.
        assertTrue(texts(list, R.id.bottomtext).get(0).startsWith("Past Simple: went\nPast Participle: gone\n"));
        search().setQuery("RIT", true);
        assertEquals(asList("write"), texts(list, R.id.toptext));
        // Row 0 of the filtered list is "write", so the click opens that verb and not "go".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.idle();
        assertSame(VerbDetailFragment.class, host.screen().getClass());
        assertEquals("write", host.title());
        assertEquals(asList("Base Form:\u00a0write", "Past Simple:\u00a0wrote", "Past Participle:\u00a0written",
                "3rd Person Singular:\u00a0writes", "Present Participle:\u00a0writing"), asList(
                text(R.id.txtBaseForm), text(R.id.txtPastSimple), text(R.id.txtPastParticiple), text(R.id.txtThirdPerson), text(R.id.txtGerund)));

        // One play button serves all five forms; its drawable is pause while a clip plays and play
        // again once it ends.
        ImageButton play = host.view(R.id.imgPlay);
        for (int form : new int[] {R.id.baseform, R.id.pastsimple, R.id.pastparticiple, R.id.thirdperson, R.id.gerund}) {
            host.tap(form);
            // Every form tap shows this ProgressDialog while the clip loads; its closing marks the
            // end of the load.
            ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("Loading Audio. Please wait...", shadowOf(loading).getMessage());
            AppHost.waitFor(() -> !loading.isShowing());
            SeekBar seekBar = host.view(R.id.seekBar1);
            assertTrue(seekBar.isEnabled());
            // The max is the clip's length in milliseconds; the next test gives one clip 2500 ms
            // and sees 2500 here.
            assertEquals(1000, seekBar.getMax());
            assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        }
        // The definition button opens the dictionary dialog for the verb on screen.
        host.tap(R.id.cmdDefinition);
        assertDictionary("write", "to make letters or words on paper");
    }

    @Test
    public void eachFormReleasesTheLastPlayerAndSetsTheSeekBarToItsOwnClipsLength() throws Exception {
        host.tap(R.id.relIV);
        ListView list = host.view(R.id.lstList);
        // Row 0 is "go", whose gerund clip is going.mp3.
        list.performItemClick(null, 0, 0);
        AppHost.idle();
        // Registered after the verb opens and before any tap, so only the gerund clip reports 2500
        // ms while the base form keeps 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://audio.example/verbs/going.mp3"), new MediaInfo(2500, 0));
        SeekBar seekBar = host.view(R.id.seekBar1);
        host.tap(R.id.baseform);
        AppHost.waitFor(seekBar::isEnabled);
        assertEquals(1000, seekBar.getMax());
        // The first player is read before the next tap replaces the field.
        MediaPlayer first = (MediaPlayer) field(host.screen(), "mediaPlayer");
        host.tap(R.id.gerund);
        // ShadowMediaPlayer reports END after release(), so tapping another form releases the
        // previous player.
        assertSame(State.END, shadowOf(first).getState());
        AppHost.waitFor(seekBar::isEnabled);
        // 2500 rather than 1000 shows the bar was set from the gerund clip, not left at the base
        // form's length.
        assertEquals(2500, seekBar.getMax());
    }

    @Test
    public void aClipThatFailsToLoadStartsNothing() throws Exception {
        host.tap(R.id.relIV);
        ((ListView) host.view(R.id.lstList)).performItemClick(null, 0, 0);
        AppHost.idle();
        // setDataSource on went.mp3, the past simple of "go", now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://audio.example/verbs/went.mp3"), new IOException("unreachable"));
        host.tap(R.id.pastsimple);
        // The private load task is read so the test can wait until it has finished.
        AsyncTask<?, ?, ?> load = (AsyncTask<?, ?, ?>) field(host.screen(), "loadTask");
        AppHost.waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        // After the failed load the loading dialog is closed and the seek bar stays disabled, so
        // nothing was started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((SeekBar) host.view(R.id.seekBar1)).isEnabled());
    }

    @Test
    public void aVerbScreenRecreatedWhileAClipLoadsDropsTheOldLoad() throws Exception {
        CountDownLatch recreated = new CountDownLatch(1);
        // The provider blocks the player's lookup of clip info until the latch opens or ten
        // seconds pass, which keeps the load running across the recreate.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                recreated.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // the load was cancelled
            }
            // Once released, every source gets a 1000 ms clip.
            return new MediaInfo(1000, 0);
        });
        host.tap(R.id.relIV);
        ((ListView) host.view(R.id.lstList)).performItemClick(null, 0, 0);
        AppHost.idle();
        host.tap(R.id.baseform);
        // The dialog and the task are captured before the recreate, which replaces the screen that
        // owns them.
        Dialog loading = ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> load = (AsyncTask<?, ?, ?>) field(host.screen(), "loadTask");
        host.activity.recreate();
        AppHost.idle();
        // The old screen's loading dialog must not outlive the recreate.
        assertFalse(loading.isShowing());
        // Releases the blocked load; waiting for FINISHED keeps the worker from still running into
        // the next test.
        recreated.countDown();
        AppHost.waitFor(() -> load.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void aSubmittedSearchShowsEveryRowAgainOnceTheFieldCollapses() {
        openVocab(0);
        // The field is expanded first so the later collapse has an open search to close.
        searchItem().expandActionView();
        search().setQuery("WAT", true);
        assertEquals(asList("water"), texts(words(), R.id.bottomtext));
        // Collapsing the field clears the submitted filter and all three words return.
        searchItem().collapseActionView();
        assertEquals(asList("house", "water", "friend"), texts(words(), R.id.bottomtext));

        // Back to home through the drawer so the next tile can be tapped.
        host.drawer(R.id.nav_home);
        host.tap(R.id.relVerbs);
        ListView list = host.view(R.id.lstList);
        searchItem().expandActionView();
        search().setQuery("give", true);
        searchItem().collapseActionView();
        // All four phrasal verbs are back after the collapse.
        assertEquals(4, list.getAdapter().getCount());

        host.drawer(R.id.nav_home);
        host.tap(R.id.relIV);
        list = host.view(R.id.lstList);
        searchItem().expandActionView();
        search().setQuery("eat", true);
        searchItem().collapseActionView();
        assertEquals(asList("go", "eat", "write"), texts(list, R.id.toptext));
    }

    @Test
    public void pronunciationIsCheckedAgainstItsWordAfterTheScreenIsRecreated() {
        openVocab(0);
        // The second listen button on row 1 asks for the word to be repeated and starts speech
        // recognition for "water".
        words().getAdapter().getView(1, null, words()).findViewById(R.id.cmdListen1).performClick();
        // The recognizer intent is kept with its request code so the result can be delivered after
        // the recreate.
        ShadowActivity.IntentForResult speech = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("Repeat Word:\nwater", speech.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        host.activity.recreate();
        AppHost.idle();
        // The result goes to the activity the controller now holds, reached through the shadow's
        // private controller field.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(host.activity), "controller");
        // "Water." with a capital and a full stop still counts as correct, so the check ignores
        // case and punctuation.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("Water.")));
        shadowOf((Activity) controller.get()).callOnActivityResult(speech.requestCode, Activity.RESULT_OK, heard);
        assertEquals("AWESOME!\n\nYour pronunciation is correct.", alert());
    }

    @Test
    public void wordAudioSaysWhenItIsMissingOrItsDownloadOrUnpackFails() throws IOException {
        openVocab(0);
        // Before any audio is downloaded, tapping listen only shows an alert.
        words().getAdapter().getView(0, null, words()).findViewById(R.id.cmdListen).performClick();
        assertEquals("Please download audios before listening.", alert());

        download();
        File part = external("v_0/mostcommon.zip");
        // A file sits at the zip path while the first download is still running; the second
        // request must not delete it.
        Files.write(part.toPath(), new byte[] {'P', 'K'});
        download();
        // A second download tap while one is running gives this alert and starts nothing new.
        assertEquals("The data is being downloaded.", alert());
        assertTrue("the running download's file stays", part.exists());
        // Request 1 is the first real download, because openVocab used up id 0; marking it failed
        // and broadcasting completion must show the connection error.
        shadowOf(shadowOf(downloads).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        host.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        AppHost.idle();
        assertEquals("Error. Please check your internet connection.", status());

        openVocab(1);
        // A directory at an mp3's path stops that file being written, so unpacking word set 1
        // fails.
        assertTrue(external("v_1/analyse.mp3").mkdirs());
        download();
        host.completeDownloads();
        assertTrue(alert().startsWith("Error when generating audio files on your device."));

        // With no active network, downloading and phrasal-verb playback each show their own
        // message.
        shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        download();
        assertEquals("Network unavailable!", alert());
        host.drawer(R.id.nav_home);
        host.tap(R.id.relVerbs);
        ListView list = host.view(R.id.lstList);
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgPlay).performClick();
        assertEquals("Internet unavailable.", alert());
    }

    @Test
    public void aDownloadOnAPageThePagerRebuiltCompletesWithoutAFalseError() throws IOException {
        // On tab 2 the pager drops page 0's view; back on tab 0 it builds it again.
        openVocab(1);
        openVocab(2);
        openVocab(0);
        // This download starts on page 0's rebuilt view.
        download();
        host.completeDownloads();
        assertEquals("Completed.", status());
        // The latest alert is still the download confirmation, so no error alert followed the
        // completion.
        assertEquals("Do you want to download audios?", alert());
    }

    /** Opens Vocabulary (once) on the given tab; download ids start at 1 on a device, so id 0 is used up. */
    private void openVocab(int tab) {
        // Vocabulary is only opened when it is not already on screen, so later calls just switch
        // tabs.
        if (!(host.screen() instanceof VocabListFragment)) {
            host.tap(R.id.relVocab);
            // Enqueuing and removing a throwaway request makes the first real download request 1.
            downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://downloads.example/"))));
        }
        ((TabLayout) host.view(R.id.tabLayout)).getTabAt(tab).select();
        AppHost.idle();
    }

    private Fragment page() {
        int current = ((ViewPager) host.view(R.id.pager)).getCurrentItem();
        // Matches on the wordset argument, not on list order; every child fragment must carry
        // arguments or getInt throws NullPointerException, and AssertionError is thrown when the
        // current page is not attached.
        for (Fragment f : host.screen().getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("wordset") == current) return f;
        }
        throw new AssertionError("no page " + current);
    }

    private ListView words() {
        // Looked up on each call, so a page view the pager rebuilt is picked up.
        return page().getView().findViewById(R.id.lstList);
    }

    private String status() {
        return ((TextView) page().getView().findViewById(R.id.txtDownload)).getText().toString();
    }

    private void download() {
        page().getView().findViewById(R.id.txtDownload).performClick();
        // Confirms the dialog that the label tap opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private File external(String path) {
        // Paths are relative to the app's external files folder, where the word-set audio is
        // written.
        return new File(host.activity.getExternalFilesDir(null), path);
    }

    private MenuItem searchItem() {
        // The search item sits in the toolbar's menu, so it is found through the toolbar and not
        // the fragment.
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.menu_search);
    }

    private SearchView search() {
        return (SearchView) searchItem().getActionView();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only searches the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException when the name is absent.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private static String alert() {
        // Reads the most recent alert; with none shown this throws NullPointerException.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Building every row through getView with a null convertView reads all adapter items, not
        // only the rows laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void assertDictionary(String word, String meaning) {
        WordMeaningDialog dialog = (WordMeaningDialog) ShadowDialog.getLatestDialog();
        assertEquals(word, ((EditText) dialog.findViewById(R.id.txtHeader)).getText().toString());
        TextView content = dialog.findViewById(R.id.txtContent);
        // The meaning text arrives after the dialog opens, so the test polls until it contains the
        // expected words.
        AppHost.waitFor(() -> content.getText().toString().contains(meaning));
    }

}


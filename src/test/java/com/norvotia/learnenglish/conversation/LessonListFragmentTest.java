/*
 * Robolectric tests of Let's Learn English: the per-level lesson lists, conversation lessons with
 * their tabs, quiz, recording, playback and downloads, the focus topics and focus screen, and the
 * bookmark list. Downloads run against the AppHost.Downloads shadow and finish only when
 * completeDownloads is called. The resulting audio is checked as files under the external files
 * directory. Quiz widgets are found by walking the flowContainer view tree in order. Players,
 * recorders and download ids are private fields read by reflection. Background pollers are
 * detected by scanning every thread's stack.
 */
package com.norvotia.learnenglish.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.norvotia.learnenglish.AppHost;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.WordMeaningDialog;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LessonEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Let's Learn English: the lesson lists, the conversation lessons and the focus lessons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Downloads.class)
public class LessonListFragmentTest {
    private final AppHost host = new AppHost();

    @Test
    public void homeListsSearchDownloadHighlightAndDelete() throws Exception {
        host.tap(R.id.relLearnEnglish2);
        // The level-two list title carries the level in brackets.
        assertEquals("Let's Learn English [2]", host.title());
        assertEquals(Arrays.asList("A New Job", "The Interview"), titles());
        host.activity.onBackPressed();
        AppHost.idle();
        host.tap(R.id.relLearnEnglish1);
        assertEquals(Arrays.asList("Welcome!", "Where Is the Bank?", "Let's Have Lunch"), titles());
        // Row 1's secondary label is its lesson number.
        assertEquals("Lesson 2", text(row(1), R.id.txtTitle0));

        row(1).findViewById(R.id.btn_download).performClick();
        // The first tap starts the download, and the row shows "0 %" once polling has begun.
        AppHost.waitFor(() -> "0 %".equals(text(row(1), R.id.text_progress)));
        // A second tap while downloading brings up an alert instead of starting a new download.
        row(1).findViewById(R.id.btn_download).performClick();
        assertEquals("This file is being downloaded.", alert());
        host.completeDownloads();
        AppHost.waitFor(() -> "100 %".equals(text(row(1), R.id.text_progress)));
        // After completion the row's button turns into a delete button, and the zip is on disk.
        assertEquals(R.drawable.delete_file, shadowOf(row(1).findViewById(R.id.btn_download).getBackground()).getCreatedFromResId());
        assertTrue(audio("1.2.zip").exists());

        click(1);
        assertSame(ConversationFragment.class, host.screen().getClass());
        // Opening the lesson unpacks the zip. The mp3 appears and the zip is deleted, and the wait
        // covers both.
        AppHost.waitFor(() -> audio("1.2.mp3").exists() && !audio("1.2.zip").exists());
        host.activity.onBackPressed();
        AppHost.idle();
        // The opened lesson's row now has a different background colour from the untouched row 0,
        // which stays opaque white.
        assertEquals(0xFFD0FFD0, ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row(0).getBackground()).getColor());
        // The zip also held the question audio.
        assertTrue(audio("q.1.2.2.mp3").exists());

        row(1).findViewById(R.id.btn_download).performClick();
        // This confirmation is an androidx dialog, which ShadowAlertDialog does not return, so it
        // is fetched as the latest dialog and cast.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to remove this lesson's audio?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming the delete removes the lesson audio, every question file and any remaining
        // zip.
        for (String name : new String[] {"1.2.mp3", "q.1.2.1.mp3", "q.1.2.2.mp3", "1.2.zip"}) assertFalse(name, audio(name).exists());
        assertEquals(R.drawable.cloud_download, shadowOf(row(1).findViewById(R.id.btn_download).getBackground()).getCreatedFromResId());
        search("BANK");
        assertEquals(Arrays.asList("Where Is the Bank?"), titles());
        MenuItem item = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // Expanding and then collapsing the search field clears the "BANK" filter, so all 3
        // lessons come back.
        item.expandActionView();
        item.collapseActionView();
        assertEquals(3, titles().size());
    }

    @Test
    public void thePollerEndsWhenADownloadFailsOrIsRemoved() {
        host.tap(R.id.relLearnEnglish1);
        DownloadManager manager = host.activity.getSystemService(DownloadManager.class);
        for (int i = 0; i < 2; i++) {
            // A copy of the loop index that stays final, so the lambdas below can use it.
            int row = i;
            row(row).findViewById(R.id.btn_download).performClick();
            AppHost.waitFor(() -> "0 %".equals(text(row(row), R.id.text_progress)));
            assertTrue(pollerRunning());
            // The newest request's id is taken as the request count minus one.
            long id = shadowOf(manager).getRequestCount() - 1;
            // On the first pass the download is marked failed. On the second it is removed from
            // the manager. Either way the poller has to stop.
            if (i == 0) shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
            else manager.remove(id);
            AppHost.waitFor(() -> !pollerRunning());
        }
    }

    private static boolean pollerRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Any live thread running a frame of a class whose name ends in
                // DownloadProgressTask counts as a poller, whichever download it serves.
                if (frame.getClassName().endsWith(".DownloadProgressTask")) return true;
            }
        }
        return false;
    }

    @Test
    public void conversationTabsQuizScoreAndDownloadedAudio() throws Exception {
        openLesson(0);
        assertEquals("Welcome!", host.title());
        assertTrue(text(host.screen().getView(), R.id.txtContent).startsWith("Anna: Hello! I'm Anna."));
        host.tap(R.id.relTab2Selector);
        assertTrue(text(host.screen().getView(), R.id.txtVocabList).contains("welcome - a word to greet"));
        host.tap(R.id.relTab3Selector);
        // The quiz tab shows its question count before anything is submitted.
        assertEquals("6 Questions", text(host.screen().getView(), R.id.txtScore));

        List<TextView> blanks = blanks();
        answer(blanks.get(0), "lives");
        // An answered blank shows the typed answer followed by the underscore run.
        assertTrue(blanks.get(0).getText().toString().startsWith("Anna lives____ in"));
        answer(blanks.get(1), "Doesn't");
        answer(blanks.get(2), "lived");
        // Picks the second option of the first RadioGroup in the quiz.
        radio(1).setChecked(true);
        submit();
        // the unticked check group is MISSING; the questions after it are still scored
        assertEquals("Result: 4/6", text(host.screen().getView(), R.id.txtScore));
        // The labels end with each question's verdict.
        assertTrue(label("Which words").endsWith("MISSING"));
        assertTrue(label("Where does Pete").endsWith("CORRECT"));

        host.tap(R.id.download_btn);
        host.completeDownloads();
        assertEquals("Download Complete.", alert());
        assertTrue(audio("1.1.mp3").exists() && audio("q.1.1.1.mp3").exists());
        host.tap(R.id.play_btn);
        // Advances the main looper's clock by 500 ms. A progress of at least 400 then shows that
        // the seek bar follows the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SeekBar seek = host.view(R.id.seekBar1);
        assertEquals(1000, seek.getMax());
        assertTrue(seek.getProgress() >= 400);
    }

    @Test
    public void quizMarksWrongAnswersAndGradesOnce() throws Exception {
        openLesson(0);
        answer(blanks().get(0), "live");
        // Ticking every box is marked wrong, just like the wrong blank and the wrong radio option,
        // which gives 0/6.
        for (CheckBox box : checks()) box.setChecked(true);
        radio(0).setChecked(true);
        submit();
        assertEquals("Result: 0/6", text(host.screen().getView(), R.id.txtScore));
        assertTrue(label("Which words").endsWith("WRONG"));
        assertTrue(label("Where does Pete").endsWith("WRONG"));
        // The quiz is graded only once. A second submit only shows an alert.
        host.tap(R.id.submit_btn);
        assertEquals("You've submitted your quiz.", alert());

        host.activity.onBackPressed();
        AppHost.idle();
        // Reopening the lesson starts a fresh quiz, so it can be submitted again.
        click(0);
        prepared();
        checks().get(1).setChecked(true);
        checks().get(2).setChecked(true);
        submit();
        assertEquals("Result: 2/6", text(host.screen().getView(), R.id.txtScore));
        // A correctly ticked box gets a check mark appended to its text.
        assertTrue(checks().get(1).getText().toString().endsWith("\u2713"));
        host.tap(R.id.relTab3Selector);
        // Each sentence audio button is tagged with its file name. Without that file, tapping it
        // asks for a download.
        host.view(R.id.flowContainer).findViewWithTag("q.1.1.1.mp3").performClick();
        assertEquals("Please download audios before listening.", alert());
    }

    @Test
    public void aPassedQuizShowsEachAnswerInItsBlank() {
        openLesson(0);
        Bundle args = new Bundle(host.screen().getArguments());
        // The same lesson reopened with PassedTest set fills each blank with its answer.
        args.putBoolean("PassedTest", true);
        navigate(ConversationFragment.class, args);
        prepared();
        Spanned pete = (Spanned) blanks().get(1).getText();
        FillBlankSpan span = pete.getSpans(0, pete.length(), FillBlankSpan.class)[0];
        assertEquals("Pete does not/doesn't____ live far away.", pete.toString());
        // The span covers the answer and the underscores, but not the sentence around them.
        assertEquals("does not/doesn't____", pete.subSequence(pete.getSpanStart(span), pete.getSpanEnd(span)).toString());
    }

    @Test
    public void theLessonPlaysAgainWhenItsScreenComesBack() throws Exception {
        openLesson(0);
        host.tap(R.id.play_btn);
        Fragment lesson = host.screen();
        // Leaves the lesson for another screen. Back then has to return the very same fragment
        // instance.
        navigate(LessonListFragment.class, list(0, "Focus"));
        host.activity.onBackPressed();
        AppHost.idle();
        assertSame(lesson, host.screen());
        prepared();
        host.tap(R.id.play_btn);
        // Playback starts again after coming back, and the seek bar is set up again.
        assertTrue(player(lesson, "mediaPlayer").isPlaying());
        assertEquals(1000, ((SeekBar) host.view(R.id.seekBar1)).getMax());
    }

    @Test
    public void leavingTheLessonEndsItsRecordingAndSentenceAudio() throws Exception {
        openLesson(0);
        audio("q.1.1.1.mp3").getParentFile().mkdirs();
        Files.write(audio("q.1.1.1.mp3").toPath(), new byte[64]);
        host.tap(R.id.relTab3Selector);
        host.view(R.id.flowContainer).findViewWithTag("q.1.1.1.mp3").performClick();
        Fragment lesson = host.screen();
        MediaPlayer sentence = player(lesson, "sentencePlayer");
        assertTrue(sentence.isPlaying());
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.tap(R.id.txtStartRecording);
        MediaRecorder recorder = (MediaRecorder) field(lesson, "recorder");
        host.activity.onBackPressed();
        AppHost.idle();
        // Leaving the screen releases the recorder and ends the sentence player.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sentence).getState());
    }

    @Test
    public void aRecordingThatCannotBePreparedLeavesPlayStopped() throws Exception {
        // A recording already on disk under the lesson's recording path.
        File recording = new File(host.activity.getExternalFilesDir(null), AppUtils.recordingPrefix + "1/1.c.3gp");
        Files.write(recording.toPath(), new byte[64]);
        // Preparing this file in the shadow player throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording.getPath()), new IOException("damaged"));
        openLesson(0);
        host.tap(R.id.txtPlayRecording);
        // The failed prepare leaves the play control showing "Play".
        assertEquals("Play", text(host.screen().getView(), R.id.txtPlayRecording));
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.tap(R.id.txtStartRecording);
        // The existing file still makes a new recording ask before overwriting it.
        assertEquals("Do you want to overwrite your old recording?", alert());
    }

    @Test
    public void playStreamsBeforeDownloadAndNeedsANetwork() throws Exception {
        openLesson(0);
        host.tap(R.id.play_btn);
        // Playing before any download streams the audio, and the waiting view is hidden once it
        // plays.
        assertEquals(View.INVISIBLE, host.view(R.id.relWaiting).getVisibility());
        assertTrue(player(host.screen(), "mediaPlayer").isPlaying());

        host.activity.onBackPressed();
        AppHost.idle();
        // With no active network, both downloading and playing are refused with their own alerts.
        shadowOf(host.activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        row(0).findViewById(R.id.btn_download).performClick();
        assertEquals("Network unavailable!", alert());
        click(0);
        host.tap(R.id.play_btn);
        assertEquals("No Internet Available", alert());
    }

    @Test
    public void conversationRecordingBookmarkAndDictionary() throws Exception {
        openLesson(0);
        host.tap(R.id.txtStartRecording);
        // Without the permission granted, the first tap requests RECORD_AUDIO and recording does
        // not start.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Start Recording", text(host.screen().getView(), R.id.txtStartRecording));
        recordAndPlayBack();
        host.tap(R.id.txtStartRecording);
        assertEquals("Do you want to overwrite your old recording?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        // The bookmark is stored as the string "1" for these two keys.
        assertEquals("1", AppUtils.news3Db.isBookmarked(1, 1));
        shadowOf(host.activity).clickMenuItem(R.id.action_dict);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WordMeaningDialog);
        host.drawer(R.id.nav_favorite);
        assertEquals(Arrays.asList("Welcome!"), texts(R.id.toptext));
        row(0).findViewById(R.id.toptext).performClick();
        AppHost.idle();
        assertSame(ConversationFragment.class, host.screen().getClass());
        assertEquals("Welcome!", host.title());
    }

    @Test
    public void focusTopicsLessonsAndTheFocusScreen() throws Exception {
        navigate(LessonListFragment.class, list(0, "Focus"));
        assertEquals(Arrays.asList("Daily Life", "Travel"), titles());
        // Topic rows have no download button.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.btn_download).getVisibility());
        click(0);
        assertEquals("Daily Life", host.title());
        assertEquals(Arrays.asList("Greeting a Neighbour", "Making Plans"), titles());
        click(0);
        assertSame(FocusConversationDetailFragment.class, host.screen().getClass());
        assertEquals("Greeting a Neighbour", host.title());
        assertEquals(Arrays.asList("Greeting a Neighbour", "Good morning! How are you today?", "I am fine, thank you. And you?"), texts(R.id.txt_sentence));
        // The first focus row is the lesson title, so it has no hear button.
        assertEquals(View.GONE, row(0).findViewById(R.id.btn_hear).getVisibility());

        host.tap(R.id.play_btn);
        assertEquals("Please download audio before listening.", alert());
        host.tap(R.id.download_btn);
        // The screen is left before the download completes.
        host.activity.onBackPressed();
        AppHost.idle();
        host.completeDownloads();
        click(0);
        // The file still arrives after the screen has been left and reopened.
        AppHost.waitFor(() -> new File(host.activity.getExternalFilesDir(null), "foc/1.mp3").exists());
        host.tap(R.id.download_btn);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // When the audio is already present, the download button asks before downloading again.
        assertEquals("Audio has been downloaded. Do you want to download again?", shadowOf(again).getMessage());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        host.completeDownloads();
        assertEquals("Download Complete.", alert());
        // The focus screen writes its percentage without a space, unlike the list rows' "100 %".
        AppHost.waitFor(() -> "100%".equals(text(host.screen().getView(), R.id.txtProgress)));
        host.tap(R.id.play_btn);
        // The focus screen's player field is named mp, not mediaPlayer.
        assertTrue(player(host.screen(), "mp").isPlaying());
        assertEquals(1000, ((SeekBar) host.view(R.id.seekBar1)).getMax());

        host.tap(R.id.txtStartRecording);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        recordAndPlayBack();
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        assertEquals("1", AppUtils.news3Db.isBookmarked(1, 6));
    }

    @Test
    public void aFailedFocusDownloadEndsItsPolling() throws Exception {
        openFocus();
        host.tap(R.id.download_btn);
        DownloadManager downloads = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(downloads).getRequest((Long) field(host.screen(), "downloadId"))).setStatus(DownloadManager.STATUS_FAILED);
        // startsWith covers the fragment and any nested or anonymous class, so no thread may be
        // running code from either.
        AppHost.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(FocusConversationDetailFragment.class.getName())));
    }

    @Test
    public void theFocusLessonPlaysAgainWhenItsScreenComesBackAndLeavingEndsARecording() throws Exception {
        File mp3 = new File(host.activity.getExternalFilesDir(null), "foc/1.mp3");
        mp3.getParentFile().mkdirs();
        Files.write(mp3.toPath(), new byte[64]);
        openFocus();
        host.tap(R.id.play_btn);
        Fragment focus = host.screen();
        navigate(LessonListFragment.class, list(0, "Focus"));
        host.activity.onBackPressed();
        AppHost.idle();
        assertSame(focus, host.screen());
        prepared();
        host.tap(R.id.play_btn);
        assertTrue(player(focus, "mp").isPlaying());
        assertEquals(1000, ((SeekBar) host.view(R.id.seekBar1)).getMax());

        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.tap(R.id.txtStartRecording);
        MediaRecorder recorder = (MediaRecorder) field(focus, "recorder");
        host.activity.onBackPressed();
        AppHost.idle();
        // Leaving the focus screen releases its recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void bookmarkListDispatchesByKindAndLanguageNotes() throws Exception {
        openLesson(0);
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        LessonEntry news = new LessonEntry(7, "City Parks", "Parks are green.", "7.mp3");
        // Saves a second bookmark of kind 4 after the conversation's, so it appears first in the
        // newest-first list.
        AppUtils.news3Db.saveBookmark(news, true, 4);
        navigate(LessonListFragment.class, list(9, "Bookmarks"));
        assertEquals(Arrays.asList("City Parks", "Welcome!"), titles());
        // Each row opens the screen for its kind: the conversation opens ConversationFragment and
        // the kind-4 item opens NewsDetailFragment.
        click(1);
        assertSame(ConversationFragment.class, host.screen().getClass());
        assertEquals("Welcome!", host.title());
        host.activity.onBackPressed();
        AppHost.idle();
        click(0);
        assertSame(NewsDetailFragment.class, host.screen().getClass());
        assertEquals("City Parks", host.title());

        LessonEntry everyday = new LessonEntry(1, "A Seat on the Bus");
        everyday.unit = 5;
        Bundle args = new Bundle();
        args.putSerializable("data", everyday);
        // List type 5 with unit 5 makes the second tab "Language Notes" and hides the quiz tab.
        args.putInt("list_type", 5);
        navigate(ConversationFragment.class, args);
        assertTrue(text(host.screen().getView(), R.id.txtContent).startsWith("Sam: Excuse me"));
        assertEquals("Language Notes", text(host.screen().getView(), R.id.txtTab2));
        assertTrue(text(host.screen().getView(), R.id.txtVocabList).startsWith("\"Is this seat free?\""));
        assertEquals(View.INVISIBLE, host.view(R.id.relTab3Selector).getVisibility());
    }

    /** Records (the device's part: the recorder writes its output file), finishes, plays it back and stops. */
    private void recordAndPlayBack() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.tap(R.id.txtStartRecording);
        assertEquals("Finish", text(host.screen().getView(), R.id.txtStartRecording));
        // The shadow recorder writes no audio itself.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(host.screen(), "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The test writes 64 bytes to the recorder's output path so that finishing finds a file.
        Files.write(new File(recorder.getOutputPath()).toPath(), new byte[64]);
        host.tap(R.id.txtStartRecording);
        assertEquals("Successful.", ShadowToast.getTextOfLatestToast());
        host.tap(R.id.txtPlayRecording);
        assertEquals("Playing your recording...", ShadowToast.getTextOfLatestToast());
        assertEquals("Pause", text(host.screen().getView(), R.id.txtPlayRecording));
        host.tap(R.id.txtStopPlayRecording);
        assertEquals("Stopped.", ShadowToast.getTextOfLatestToast());
        // Stopping playback turns the control back to "Play".
        assertEquals("Play", text(host.screen().getView(), R.id.txtPlayRecording));
    }

    private void openFocus() {
        navigate(LessonListFragment.class, list(0, "Focus"));
        // The first click opens the first topic and the second opens its first lesson.
        click(0);
        click(0);
        prepared();
    }

    private void openLesson(int row) {
        host.tap(R.id.relLearnEnglish1);
        click(row);
        prepared();
    }

    /** Waits until the lesson screen has unpacked any audio left on disk. */
    private static void prepared() {
        // Unlike the Favourites helper, this one does not idle first. The callers have already
        // idled through click() or navigate().
        AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static Bundle list(int type, String title) {
        Bundle args = new Bundle();
        args.putInt("list_type", type);
        args.putString("title", title);
        args.putBoolean("bold_text", false);
        args.putBoolean("one_title", false);
        // The argument keys every list screen expects. Type 0 with "Focus" gives the focus topics,
        // and type 9 gives bookmarks.
        return args;
    }

    private void navigate(Class<?> screen, Bundle args) {
        // Opens the screen with an empty tag.
        host.activity.navigateTo(screen, "", args);
        AppHost.idle();
    }

    private ListView listView() {
        ListView list = host.view(R.id.lstList);
        // If the list has no size yet, 1080 by 1920 is used so that measure and layout create its
        // child rows.
        int width = list.getWidth() > 0 ? list.getWidth() : 1080, height = list.getHeight() > 0 ? list.getHeight() : 1920;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
        return list;
    }

    private View row(int i) {
        return listView().getChildAt(i);
    }

    private void click(int i) {
        ListView list = listView();
        // Passes the position as the item id as well.
        list.performItemClick(list.getChildAt(i), i, i);
        AppHost.idle();
    }

    private List<String> texts(int id) {
        ListView list = listView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    private List<String> titles() {
        return texts(R.id.txtTitle);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private File audio(String name) {
        // Lesson audio lives under evoa in the app's external files directory.
        return new File(host.activity.getExternalFilesDir(null), "evoa/" + name);
    }

    private void search(String query) {
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        AppHost.idle();
    }

    private String alert() {
        // Only android.app dialogs are found here; the androidx confirmation is fetched separately
        // where it is used.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private List<View> quiz() {
        List<View> views = new ArrayList<>();
        // Collects every view under flowContainer in depth-first order, each parent before its
        // children. blanks(), checks() and radio() depend on this order for their indexes.
        collect(host.view(R.id.flowContainer), views);
        return views;
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    private List<TextView> blanks() {
        List<TextView> blanks = new ArrayList<>();
        for (View v : quiz()) {
            if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned
                    && ((Spanned) ((TextView) v).getText()).getSpans(0, 1000, FillBlankSpan.class).length > 0) blanks.add((TextView) v);
        }
        return blanks;
    }

    private List<CheckBox> checks() {
        List<CheckBox> boxes = new ArrayList<>();
        for (View v : quiz()) if (v instanceof CheckBox) boxes.add((CheckBox) v);
        return boxes;
    }

    private RadioButton radio(int i) {
        // Only the first RadioGroup in the quiz is used, and having none fails the test.
        for (View v : quiz()) if (v instanceof RadioGroup) return (RadioButton) ((RadioGroup) v).getChildAt(i);
        throw new AssertionError("no options");
    }

    private String label(String start) {
        for (View v : quiz()) {
            // Returns the first TextView whose text starts with the prefix, trimmed.
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return ((TextView) v).getText().toString().trim();
        }
        throw new AssertionError(start);
    }

    /** Taps a blank and types the answer into the "Fill in the blank" dialog. */
    private void answer(TextView blank, String text) {
        ((Spanned) blank.getText()).getSpans(0, 1000, FillBlankSpan.class)[0].onClick(blank);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fill in the blank", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private void submit() {
        host.tap(R.id.submit_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Submitting always asks for confirmation first, and OK then grades the quiz.
        assertEquals("Do you want to submit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static MediaPlayer player(Fragment screen, String name) throws Exception {
        return (MediaPlayer) field(screen, name);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself. A field declared in a
        // superclass is not found and throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

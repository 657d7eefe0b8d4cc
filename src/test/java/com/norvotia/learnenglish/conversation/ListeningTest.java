/*
 * Robolectric tests that drive the Listening area through an AppHost. They cover the drawer and
 * tiles, the story, person and BBC lists with their search, and the lesson screen with playback,
 * downloads and bookmarks. The static helpers read row text and dialogs and idle the main looper
 * after each click, so every assertion sees the screen that the click produced. player() and one
 * test use reflection to read the lesson fragment's private fields. @Config installs
 * AppHost.Downloads as a shadow for every test here.
 */
package com.norvotia.learnenglish.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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
import com.norvotia.learnenglish.database.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Listening: the Listening tabs, short stories, famous people, BBC series and the lesson screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Downloads.class)
public class ListeningTest {
    /**
     * JUnit creates a new test-class instance for every test method, so each test gets its own
     * AppHost and no state passes between tests through this field.
     */
    private final AppHost host = new AppHost();

    /**
     * Reads only the children the ListView has inflated (getChildCount), not the adapter's count,
     * so it returns the rows that are laid out, in on-screen order.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.toptext));
        return titles;
    }

    /**
     * If the id is missing, findViewById returns null and this fails with a NullPointerException
     * rather than returning an empty string.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Only a style of exactly BOLD counts, so BOLD_ITALIC or a null typeface reads as not bold.
     */
    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.toptext)).getTypeface();
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    /**
     * performClick runs the listener synchronously, and the idle afterwards drains posted work
     * such as fragment transactions before the caller asserts.
     */
    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Comparing the resource id a drawable was inflated from avoids comparing Drawable instances,
     * which differ on every load.
     */
    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * android.R.id.message is the message TextView of a standard alert layout. This always reads
     * the most recently shown dialog, so an older dialog can hide a newer one unless ShadowDialog
     * is reset.
     */
    private static String dialogMessage() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * The cast assumes the latest dialog is an appcompat AlertDialog, and a platform dialog would
     * throw ClassCastException.
     */
    private static void answerYes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /**
     * Passing true as the submit flag fires the query-submit callback as well as the text change.
     */
    private void search(String query) {
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        AppHost.idle();
    }

    /** Opens the search field and closes it again, as the toolbar's collapse arrow does. */
    private void closeSearch() {
        // collapseActionView acts only on an expanded item, so expanding first makes the collapse,
        // and whatever restores the full list, happen regardless of the state search() left.
        MenuItem item = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        item.collapseActionView();
        AppHost.idle();
    }

    /**
     * Idles after the back press so the previous fragment is current before the next lookup.
     */
    private void back() {
        host.activity.onBackPressed();
        AppHost.idle();
    }

    /**
     * Files live in the app-specific external directory under the AppUtils.prefsName folder, which
     * is where the download tests expect files to appear and be deleted.
     */
    private File audioFile(String name) {
        return new File(host.activity.getExternalFilesDir(null), AppUtils.prefsName + "/" + name);
    }

    /**
     * mediaPlayer is private, so it is read by reflection from the current screen, which must be a
     * LessonDetailFragment or field.get throws IllegalArgumentException.
     */
    private MediaPlayer player() {
        try {
            Field field = LessonDetailFragment.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(host.screen());
        } catch (ReflectiveOperationException e) {
            // Turns a reflective failure, such as a renamed field, into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void listeningShowsStoriesAndPeopleTabsAndKeepsTheChosenTab() {
        host.drawer(R.id.nav_listening);
        TabLayout tabs = host.view(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Short Stories", tabs.getTabAt(0).getText().toString());
        assertEquals("Famous Persons", tabs.getTabAt(1).getText().toString());
        // Both tab pages must exist to be inspected. A ViewPager keeps the page next to the
        // current one created by default, so index 0 holds stories and index 1 holds people.
        List<Fragment> pages = host.screen().getChildFragmentManager().getFragments();
        // 17 matches the All Stories count checked in the tag test.
        assertEquals(17, ((ListView) pages.get(0).getView().findViewById(R.id.lstList)).getCount());
        assertEquals("The Clever Fox", titles(pages.get(0).getView().findViewById(R.id.lstList)).get(0));
        ListView people = pages.get(1).getView().findViewById(R.id.lstList);
        assertEquals(List.of("Marie Curie", "Nelson Mandela", "Frida Kahlo"), titles(people));

        // The second tab is selected before opening a row so the return trip can check that the
        // choice survives.
        tabs.getTabAt(1).select();
        AppHost.idle();
        click(people.getChildAt(1), R.id.toptext);
        assertSame(LessonDetailFragment.class, host.screen().getClass());
        assertEquals("Nelson Mandela", host.title());
        back();
        assertSame(ConversationsFragment.class, host.screen().getClass());
        // The pager's item and the tab's selection are separate state, so both are checked.
        assertEquals(1, ((ViewPager) host.view(R.id.pager)).getCurrentItem());
        assertEquals(1, ((TabLayout) host.view(R.id.tabLayout)).getSelectedTabPosition());
    }

    @Test
    public void aLevelPastTheTabsOpensTheFirstTab() {
        // With two tabs the last index is 1, so level 2 is out of range and the screen falls back
        // to the first tab.
        Bundle args = new Bundle();
        args.putInt("Level", 2);
        host.activity.navigateTo(ConversationsFragment.class, "", args);
        AppHost.idle();
        assertEquals(0, ((TabLayout) host.view(R.id.tabLayout)).getSelectedTabPosition());
    }

    @Test
    public void eachStoryTagListsItsStoriesAndSearchFiltersThem() {
        host.tap(R.id.relShortStories);
        assertSame(StoryTagsFragment.class, host.screen().getClass());
        // Each entry holds a tile id, the expected title and the expected row count. The 16 tag
        // counts add to 34 against 17 stories, so the same story must appear in more than one
        // listing.
        Object[][] tags = {{R.id.relAllStories, "All Stories", 17}, {R.id.relAnimal, "Animal", 2},
                {R.id.relArt, "Art & Culture", 2}, {R.id.relAstronomy, "Astronomy", 2},
                {R.id.relEntertainment, "Entertainment", 2}, {R.id.relEnvironment, "Environment", 2},
                {R.id.relFinance, "Finance", 2}, {R.id.relFood, "Food And Drink", 2},
                {R.id.relFruit, "Fruit And Vegetables", 2}, {R.id.relGeography, "Geography", 2},
                {R.id.relHistory, "History", 2}, {R.id.relJob, "Work And Job", 3},
                {R.id.relLandmark, "Landmark", 2}, {R.id.relNature, "Nature", 3},
                {R.id.relScience, "Science", 2}, {R.id.relSport, "Sport", 2}, {R.id.relTechnology, "Technology", 2}};
        for (Object[] tag : tags) {
            host.tap((Integer) tag[0]);
            assertSame(ShortLessonLookupFragment2.class, host.screen().getClass());
            assertEquals(tag[1], host.title());
            // The tag name is the failure message, so a wrong count names the tag.
            assertEquals(tag[1].toString(), tag[2], ((ListView) host.view(R.id.lstList)).getCount());
            // Going back returns to the tag grid so the next tile can be tapped.
            back();
        }
        host.tap(R.id.relNature);
        assertEquals(List.of("The Clever Fox", "Clean Rivers", "The Apple Tree"), titles(host.view(R.id.lstList)));
        // The uppercase query still matches "Clean Rivers", so filtering ignores case.
        search("RIVER");
        assertEquals(List.of("Clean Rivers"), titles(host.view(R.id.lstList)));
        closeSearch();
        // Closing the search restores all three Nature rows.
        assertEquals(3, ((ListView) host.view(R.id.lstList)).getCount());
    }

    @Test
    public void famousPeopleListSearchAndOpenTheirLesson() {
        host.tap(R.id.relFamousPeople);
        assertEquals("Famous People", host.title());
        ListView list = host.view(R.id.lstList);
        // The bottom line joins the person's name and role.
        assertEquals("Marie Curie, scientist", text(list.getChildAt(0), R.id.bottomtext));
        search("kahlo");
        assertEquals(List.of("Frida Kahlo"), titles(host.view(R.id.lstList)));
        closeSearch();
        assertEquals(3, ((ListView) host.view(R.id.lstList)).getCount());
        // Searching again leaves Frida Kahlo as child 0, and clicking her bottom text, not the
        // title, still opens the lesson.
        search("kahlo");
        list = host.view(R.id.lstList);
        click(list.getChildAt(0), R.id.bottomtext);
        assertSame(LessonDetailFragment.class, host.screen().getClass());
        assertEquals("Frida Kahlo", host.title());
        assertEquals("Frida Kahlo was a painter from Mexico.\n\nShe painted many pictures of herself.",
                text(host.screen().getView(), R.id.txtContent).trim());
        host.tap(R.id.imgPlay);
        // Waits until the seek bar's maximum becomes 1000 before reading the player's source.
        AppHost.waitFor(() -> ((SeekBar) host.view(R.id.seekBar1)).getMax() == 1000);
        // Frida Kahlo, the third person, streams from a URL ending in 3, and Marie Curie, the
        // first, from 1.mp3 in the next test.
        assertEquals(DataSource.toDataSource("http://audio.example/famous/3.mp3"), shadowOf(player()).getDataSource());
    }

    @Test
    public void audioThatFailsToPrepareShowsPlayAndLoadsAgainOnTheNextTap() {
        host.tap(R.id.relFamousPeople);
        click(((ListView) host.view(R.id.lstList)).getChildAt(0), R.id.toptext);
        // Registering the exception before the tap makes preparing Marie Curie's URL throw an
        // IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://audio.example/famous/1.mp3"), new IOException("network lost"));
        host.tap(R.id.imgPlay);
        // Waits on the fragment's private audioTask reaching FINISHED so the failed load has fully
        // run before the icon is checked.
        AppHost.waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(host.screen(), "audioTask").getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, resId(((ImageButton) host.view(R.id.imgPlay)).getDrawable()));
        // ShadowMediaPlayer keeps its registered exceptions in a static map, and clearing it lets
        // the same URL prepare on the next tap.
        ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowMediaPlayer.class, "exceptions").clear();
        host.tap(R.id.imgPlay);
        // The second tap must start a new load, not reuse the failed one, for playback to begin.
        AppHost.waitFor(() -> player().isPlaying());
    }

    @Test
    public void leavingALessonUnregistersItsDownloadReceiver() {
        host.tap(R.id.relFamousPeople);
        click(((ListView) host.view(R.id.lstList)).getChildAt(0), R.id.toptext);
        back();
        // After leaving the lesson, no receiver for download-complete may be a class nested in
        // LessonDetailFragment. A top-level receiver has a null enclosing class and passes.
        for (BroadcastReceiver receiver : shadowOf(host.activity.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))) {
            assertNotSame(LessonDetailFragment.class, receiver.getClass().getEnclosingClass());
        }
    }

    @Test
    public void rowDownloadsShowAPercentThenOfferDelete() throws Exception {
        // Index 0 goes Short Stories, then All Stories, then the first row (501.mp3). Index 1 goes
        // Famous People, then the first row (1.mp3).
        int[] tiles = {R.id.relShortStories, R.id.relFamousPeople};
        String[] files = {"501.mp3", "1.mp3"};
        for (int i = 0; i < 2; i++) {
            // Each pass starts from home so the tile is on screen.
            host.drawer(R.id.nav_home);
            host.tap(tiles[i]);
            // Only the stories path goes through the tag grid, so only it needs the All Stories
            // tap.
            if (i == 0) host.tap(R.id.relAllStories);
            View row = ((ListView) host.view(R.id.lstList)).getChildAt(0);
            ImageButton button = row.findViewById(R.id.btn_download);
            button.performClick();
            // The row is captured once and then polled, so the progress text must be updated on
            // that same row view.
            AppHost.waitFor(() -> text(row, R.id.text_progress).equals("0 %"));
            host.completeDownloads();
            AppHost.waitFor(() -> text(row, R.id.text_progress).equals("100 %"));
            // The finished file must land at the path audioFile builds.
            assertTrue(audioFile(files[i]).isFile());
            assertEquals(R.drawable.delete_file, resId(button.getBackground()));

            // The same button now offers deletion, and confirming removes the file and restores
            // the cloud icon.
            button.performClick();
            AppHost.idle();
            assertEquals("Do you want to remove this lesson's audio?", dialogMessage());
            answerYes();
            assertFalse(audioFile(files[i]).exists());
            assertEquals(R.drawable.cloud_download, resId(button.getBackground()));
        }
        // The whole flow writes to the app-specific directory without asking for a runtime
        // permission.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void theLastStoryAndPersonOpenedAreHighlighted() {
        host.tap(R.id.relShortStories);
        host.tap(R.id.relNature);
        // Clicking the row's relText area also opens the lesson; row 1 of Nature is "Clean
        // Rivers".
        click(((ListView) host.view(R.id.lstList)).getChildAt(1), R.id.relText);
        assertEquals("Clean Rivers", host.title());
        back();
        ListView list = host.view(R.id.lstList);
        // The last opened row gets rgb(208, 255, 208) and the others stay white. The cast needs
        // plain ColorDrawable backgrounds.
        assertEquals(Color.rgb(208, 255, 208), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        host.drawer(R.id.nav_home);
        host.tap(R.id.relFamousPeople);
        // Row 2 is Frida Kahlo, and the people list keeps its own last-opened highlight.
        click(((ListView) host.view(R.id.lstList)).getChildAt(2), R.id.toptext);
        back();
        list = host.view(R.id.lstList);
        assertEquals(Color.rgb(208, 255, 208), ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void storyLessonShowsItsPictureStreamsThenPlaysTheDownloadedFile() throws Exception {
        host.tap(R.id.relShortStories);
        host.tap(R.id.relAllStories);
        click(((ListView) host.view(R.id.lstList)).getChildAt(0), R.id.toptext);
        assertEquals("The Clever Fox", host.title());
        assertEquals("A fox saw grapes high on a vine.\n\nHe found a long stick and reached them.",
                text(host.screen().getView(), R.id.txtContent).trim());
        // The picture shows only after it loads, so the test waits for visibility.
        AppHost.waitFor(() -> host.view(R.id.imgImage).getVisibility() == View.VISIBLE);

        host.tap(R.id.imgPlay);
        AppHost.waitFor(() -> ((SeekBar) host.view(R.id.seekBar1)).getMax() == 1000);
        // The first tap streams and plays, and the second tap pauses.
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource("http://audio.example/stories/501.mp3"), shadowOf(player()).getDataSource());
        host.tap(R.id.imgPlay);
        assertFalse(player().isPlaying());

        host.tap(R.id.imgDownload);
        host.completeDownloads();
        // The expected toast text ends with a space.
        assertEquals("Download Complete. ", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_offline_pin_black_24dp, resId(((ImageButton) host.view(R.id.imgDownload)).getDrawable()));
        host.tap(R.id.imgPlay);
        assertTrue(player().isPlaying());
        // Once downloaded, playback switches from the URL to the local file.
        assertEquals(DataSource.toDataSource(audioFile("501.mp3").getPath()), shadowOf(player()).getDataSource());

        host.tap(R.id.imgDownload);
        // Tapping download again asks before fetching the file anew.
        assertEquals("Audio was downloaded. Download it again?", dialogMessage());
    }

    @Test
    public void voaLessonTextKeptOnTheServerIsFetchedOnceAndShown() throws Exception {
        Bundle args = new Bundle();
        // LessonID 2 and LessonType 1 open this lesson directly, without the lists. Its text
        // arrives asynchronously and is stored as voa2.txt.
        args.putInt("LessonID", 2);
        args.putInt("LessonType", 1);
        host.activity.navigateTo(LessonDetailFragment.class, "SHORT_LESSON_DETAIL", args);
        AppHost.idle();
        assertEquals("A Trip to the Mountains", host.title());
        AppHost.waitFor(() -> text(host.screen().getView(), R.id.txtContent).contains("Last summer, Sam and his sister"));
        assertTrue(audioFile("voa2.txt").isFile());
        back();
        // Overwriting the stored file and reopening shows its contents, so the second open reads
        // the file instead of fetching again. The "<br />" becomes a line break.
        Files.writeString(audioFile("voa2.txt").toPath(), "Kept<br />here.");
        host.activity.navigateTo(LessonDetailFragment.class, "SHORT_LESSON_DETAIL", args);
        AppHost.idle();
        assertEquals("Kept\nhere.", text(host.screen().getView(), R.id.txtContent).trim());
    }

    @Test
    public void bookmarksToggleAndShowInFavouritesAndTheDictionaryOpens() {
        host.tap(R.id.relFamousPeople);
        click(((ListView) host.view(R.id.lstList)).getChildAt(0), R.id.toptext);
        // clickMenuItem dispatches through the activity's options-menu handling.
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        // The favorite icon means bookmarked, and infavorite means not bookmarked.
        assertEquals(R.drawable.favorite, resId(toolbar.getMenu().findItem(R.id.action_bookmark).getIcon()));
        shadowOf(host.activity).clickMenuItem(R.id.action_dict);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WordMeaningDialog);

        host.drawer(R.id.nav_home);
        host.tap(R.id.relShortStories);
        host.tap(R.id.relAllStories);
        // Row 1 of All Stories is "A Painter in Paris", which appears ahead of the person in
        // Favourites.
        click(((ListView) host.view(R.id.lstList)).getChildAt(1), R.id.toptext);
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        host.drawer(R.id.nav_favorite);
        assertEquals(List.of("A Painter in Paris", "Marie Curie"), titles(host.view(R.id.lstList)));

        host.drawer(R.id.nav_bbc);
        ListView series = host.view(R.id.lstList);
        // performItemClick goes through the list's item-click listener, not a child view's click.
        series.performItemClick(series.getChildAt(0), 0, 0);
        AppHost.idle();
        ListView lessons = host.view(R.id.lstList);
        lessons.performItemClick(lessons.getChildAt(0), 0, 0);
        AppHost.idle();
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        // The database reports one entry for "6MinuteEnglish" with the flag set after bookmarking,
        // and none after the toggle at the end.
        assertEquals(1, AppUtils.learnEnglishDb.getBbcLessons("6MinuteEnglish", true).size());
        host.activity.onBackPressed();
        AppHost.idle();
        lessons = host.view(R.id.lstList);
        // Reopening the lesson checks that the bookmark icon is restored from saved state.
        lessons.performItemClick(lessons.getChildAt(0), 0, 0);
        AppHost.idle();
        assertEquals(R.drawable.favorite, resId(toolbar.getMenu().findItem(R.id.action_bookmark).getIcon()));
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        assertEquals(R.drawable.infavorite, resId(toolbar.getMenu().findItem(R.id.action_bookmark).getIcon()));
        assertEquals(0, AppUtils.learnEnglishDb.getBbcLessons("6MinuteEnglish", true).size());
    }

    @Test
    public void aBbcSearchMarksReadOnlyTheLessonOpenedAndClosingItShowsAll() {
        host.drawer(R.id.nav_bbc);
        ListView series = host.view(R.id.lstList);
        series.performItemClick(series.getChildAt(0), 0, 0);
        AppHost.idle();
        ListView lessons = host.view(R.id.lstList);
        lessons.performItemClick(lessons.getChildAt(0), 0, 0);
        AppHost.idle();
        back();
        search("coffee");
        lessons = host.view(R.id.lstList);
        assertEquals(List.of("Coffee or tea?"), titles(lessons));
        // The search shows only the unopened lesson, and it is bold.
        assertTrue(bold(lessons.getChildAt(0)));
        closeSearch();
        lessons = host.view(R.id.lstList);
        assertEquals(List.of("Walking every day", "Coffee or tea?"), titles(lessons));
        // Row 0 is the lesson opened before searching, and it stays not bold after the full list
        // returns.
        assertFalse(bold(lessons.getChildAt(0)));
    }

    @Test
    public void bbcListsItsThirteenSeriesEachWithItsLessonsWhichOpen() {
        host.drawer(R.id.nav_bbc);
        String[] names = {"6 Minute English", "6 Minute Vocab (Lower-Inter)", "6 Minute Grammar (Lower-Inter)",
                "6 Minute Vocabulary (Inter)", "6 Minute Grammar (Inter)", "Lingohack", "Drama", "News Report",
                "The English We Speak", "English At Work", "Express English", "Talking Business", "Words In The News"};
        assertEquals(13, ((ListView) host.view(R.id.lstList)).getCount());
        for (int i = 0; i < names.length; i++) {
            ListView series = host.view(R.id.lstList);
            // The adapter builds each row directly because the inflated children may not cover all
            // 13 series.
            series.performItemClick(series.getAdapter().getView(i, null, series), i, i);
            AppHost.idle();
            assertSame(ShortLessonLookupFragment.class, host.screen().getClass());
            assertEquals(names[i], host.title());
            // Every series has two lessons in the test data.
            assertEquals(names[i], 2, ((ListView) host.view(R.id.lstList)).getCount());
            back();
        }
        ListView series = host.view(R.id.lstList);
        series.performItemClick(series.getChildAt(0), 0, 0);
        AppHost.idle();
        ListView lessons = host.view(R.id.lstList);
        assertEquals(List.of("Walking every day", "Coffee or tea?"), titles(lessons));
        // "Coffee or tea?" is row 1, and its audio streams from bbc/1.mp3.
        lessons.performItemClick(lessons.getChildAt(1), 1, 1);
        AppHost.idle();
        assertSame(LessonDetailFragment.class, host.screen().getClass());
        assertEquals("Coffee or tea?", host.title());
        assertEquals("Coffee or tea? is a short BBC lesson.\nListen and read along.", text(host.screen().getView(), R.id.txtContent).trim());
        host.tap(R.id.imgPlay);
        AppHost.waitFor(() -> player().isPlaying());
        assertEquals(DataSource.toDataSource("http://audio.example/bbc/1.mp3"), shadowOf(player()).getDataSource());
    }

    @Test
    public void downloadsNeedTheNetwork() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap(R.id.relShortStories);
        host.tap(R.id.relAllStories);
        click(((ListView) host.view(R.id.lstList)).getChildAt(0), R.id.btn_download);
        assertEquals("Network unavailable!", dialogMessage());
        click(((ListView) host.view(R.id.lstList)).getChildAt(0), R.id.toptext);
        // The reset makes the next dialogMessage read the lesson screen's dialog, not the list's.
        ShadowDialog.reset();
        host.tap(R.id.imgDownload);
        assertEquals("Network unavailable!", dialogMessage());
        // Neither attempt queued a download, and play stays enabled for streaming.
        assertEquals(0, downloads.getRequestCount());
        assertTrue(host.view(R.id.imgPlay).isEnabled());
    }
}

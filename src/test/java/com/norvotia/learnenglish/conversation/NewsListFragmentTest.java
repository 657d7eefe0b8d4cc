/*
 * Drives the level 2 and level 4 news list screens through the host on Robolectric and checks the
 * header item, both tabs, search, the refresh button, per-row audio downloads and opening an item.
 * Every list check goes through rows(), which turns each adapter position into a title|topic|icon
 * string, so expected lists are compared as plain strings. Downloads go to the download manager's
 * shadow and are watched by a background poller, and pollerRunning() finds that poller by
 * inspecting thread stacks. Steps that depend on the network wait on visible UI changes through
 * AppHost.waitFor rather than on fixed delays.
 */
package com.norvotia.learnenglish.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvotia.learnenglish.AppHost;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.database.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** News & Stories (level 2) and Ask A Teacher (level 4): lists, search, refresh, audio, opening an item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Downloads.class)
public class NewsListFragmentTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host and no
     * screen state carries over between tests.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs after every test, including a failing one, and blocks until no thread is inside
     * NewsDownloadTask, so a poller started by a download cannot keep running while the next test
     * sets up.
     */
    @After
    public void endDownloads() {
        AppHost.waitFor(() -> !pollerRunning());
    }

    @Test
    public void listsALevelWithItsHeaderTabsTopicsAndAudioState() throws Exception {
        // Writing a one-byte file at eNews2/201.mp3 before the list opens is what makes the second
        // row below show delete instead of cloud.
        File audio = new File(host.activity.getExternalFilesDir(null), "eNews2/201.mp3");
        Files.write(audio.toPath(), new byte[]{1});
        host.drawer(R.id.nav_voa);
        assertEquals("News & Stories", host.title());
        assertEquals("Scientists Find a Bright New Star", header());
        // The header image is waited for rather than checked at once, because its drawable may not
        // be set when the screen first shows.
        AppHost.waitFor(() -> headerImage().getDrawable() != null);
        assertNull(headerImage().getBackground());
        // Each expected row reads title|topic|icon, and only the row whose audio file was written
        // above shows delete.
        assertEquals(Arrays.asList("Scientists Find a Bright New Star|Science & Technology|cloud",
                "Students Grow Vegetables at School|As It Is|delete", "A New Park Opens in the City|As It Is|cloud"),
                rows(R.id.lstList));
        ViewFlipper flipper = host.view(R.id.viewflipper);
        // The second tab shows child 1 of the flipper and moves the underline from tab 1 to tab 2,
        // and its list holds the same rows in the same order as the main list.
        host.tap(R.id.relTab2Selector);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, host.view(R.id.txtTab2Line).getVisibility());
        assertEquals(View.INVISIBLE, host.view(R.id.txtTab1Line).getVisibility());
        assertEquals(rows(R.id.lstList), rows(R.id.lstLastUpdatedList));
        host.tap(R.id.relTab1Selector);
        assertEquals(0, flipper.getDisplayedChild());

        // Going home and into Ask A Teacher loads the level 4 items, and every row there carries
        // the topic Ask A Teacher.
        host.drawer(R.id.nav_home);
        host.tap(R.id.relAskTeacher);
        assertEquals("Ask A Teacher", host.title());
        assertEquals("Much or Many?", header());
        assertEquals(Arrays.asList("Much or Many?|Ask A Teacher|cloud", "How to Use Say and Tell|Ask A Teacher|cloud"),
                rows(R.id.lstList));
    }

    @Test
    public void searchFiltersTheNewsTabByTitleIgnoringCase() {
        host.drawer(R.id.nav_home);
        host.tap(R.id.relNews);
        // The upper-case query still matches Students, so the filter ignores case, and the
        // last-updated tab keeps all three rows because only the News tab is filtered.
        search("STUDENTS");
        assertEquals(Arrays.asList("Students Grow Vegetables at School|As It Is|cloud"), rows(R.id.lstList));
        assertEquals(3, rows(R.id.lstLastUpdatedList).size());
        // "new" matches New in two titles, and the rows keep their list order.
        search("new");
        assertEquals(Arrays.asList("Scientists Find a Bright New Star|Science & Technology|cloud",
                "A New Park Opens in the City|As It Is|cloud"), rows(R.id.lstList));
        search("zebra");
        assertEquals(0, rows(R.id.lstList).size());
        // Collapsing the search field drops the filter and brings back all three rows.
        searchItem().collapseActionView();
        AppHost.idle();
        assertEquals(3, rows(R.id.lstList).size());
    }

    @Test
    public void refreshStoresAndListsTheNewItemsAndKeepsTheListsOnAnErrorOrAnEmptyAnswer() {
        host.drawer(R.id.nav_voa);
        TextView refresh = host.view(R.id.btnRefresh);
        List<String> three = rows(R.id.lstList);
        // The first refresh runs with http.proxyPort set to 1, which is the error case. The
        // finally block puts the old value back even if an assertion fails, so the later refreshes
        // in this test can fetch items.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            refresh.performClick();
            // The button text changes to Running... at once on click and back to Refresh when the
            // task ends, and every wait in this test uses that change as its signal.
            assertEquals("Running...", refresh.getText().toString());
            AppHost.waitFor(() -> refresh.getText().toString().equals("Refresh"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // After the failed refresh the three stored rows are unchanged.
        assertEquals(three, rows(R.id.lstList));

        refresh.performClick();
        assertEquals("Running...", refresh.getText().toString());
        AppHost.waitFor(() -> refresh.getText().toString().equals("Refresh"));
        // The two new items come first, ahead of the three older ones.
        List<String> five = Arrays.asList("Children Paint a Wall in Their Town|Arts & Culture|cloud",
                "Walking Is Good for Your Heart|Health & Lifestyle|cloud", "Scientists Find a Bright New Star|Science & Technology|cloud",
                "Students Grow Vegetables at School|As It Is|cloud", "A New Park Opens in the City|As It Is|cloud");
        assertEquals(five, rows(R.id.lstList));
        assertEquals(five, rows(R.id.lstLastUpdatedList));
        // Once the new items are stored, the database reports 205 as the next id for level 2.
        assertEquals(205, AppUtils.news3Db.getNextNewsId(2));

        // A third refresh leaves the same five rows, with no duplicates of the items already
        // stored.
        refresh.performClick();
        AppHost.waitFor(() -> refresh.getText().toString().equals("Refresh"));
        assertEquals(five, rows(R.id.lstList));

        host.drawer(R.id.nav_home);
        host.tap(R.id.relAskTeacher);
        host.tap(R.id.btnRefresh);
        // Ask A Teacher refreshes on its own list, which grows from two to four rows with the
        // newest item first.
        AppHost.waitFor(() -> rows(R.id.lstList).size() == 4);
        assertEquals("Is It Fun or Funny?|Ask A Teacher|cloud", rows(R.id.lstList).get(0));
    }

    @Test
    public void downloadsARowsAudioShowsItsProgressAndRemovesIt() throws Exception {
        host.drawer(R.id.nav_voa);
        ListView list = host.view(R.id.lstList);
        // getChildAt(0) is the laid-out view of row 0, so the click runs that real button's
        // handler, and the resulting request targets 202.mp3 under eNews2.
        View button = list.getChildAt(0).findViewById(R.id.btn_download);
        button.performClick();
        DownloadManager.Request request = lastRequest();
        assertEquals("http://content.example/eenspeaking/news_2/202.mp3", shadowOf(request).getUri().toString());
        File file = new File(host.activity.getExternalFilesDir(null), "eNews2/202.mp3");
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());
        // The progress text is set by the poller, so the test waits until row 0 shows 0 %.
        AppHost.waitFor(() -> "0 %".equals(progress(list, 0)));

        // Tapping again while the request is pending shows this alert.
        button.performClick();
        assertEquals("This file is being downloaded.", alert());

        // Completing the downloads, then waiting for the poller thread to stop and idling the main
        // looper, lets the final status reach the row before it is checked.
        host.completeDownloads();
        AppHost.waitFor(() -> !pollerRunning());
        AppHost.idle();
        assertTrue(file.isFile());
        assertEquals("delete", rows(R.id.lstList).get(0).split("\\|")[2]);
        assertEquals("100 %", progress(list, 0));

        // With the file present the same button asks for confirmation first, and the positive
        // button deletes the file and turns the row back to cloud.
        button.performClick();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to remove this lesson's audio?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(file.exists());
        assertEquals("cloud", rows(R.id.lstList).get(0).split("\\|")[2]);

        // With no active network, tapping row 1 shows an alert and the request count stays the
        // same, so nothing is enqueued.
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        int requests = downloads().getRequestCount();
        list.getChildAt(1).findViewById(R.id.btn_download).performClick();
        assertEquals("Network unavailable!", alert());
        assertEquals(requests, downloads().getRequestCount());
    }

    @Test
    public void thePollerEndsWhenADownloadFailsOrIsRemoved() {
        host.drawer(R.id.nav_voa);
        ListView list = host.view(R.id.lstList);
        // Row 2's request points at news_1/101.mp3, and its 0 % progress shows that the poller has
        // started.
        list.getChildAt(2).findViewById(R.id.btn_download).performClick();
        DownloadManager.Request request = lastRequest();
        assertEquals("http://content.example/eenspeaking/news_1/101.mp3", shadowOf(request).getUri().toString());
        AppHost.waitFor(() -> "0 %".equals(progress(list, 2)));
        assertTrue(pollerRunning());
        // Marking the request failed in the shadow must stop the poller and leave the row on
        // cloud.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        AppHost.waitFor(() -> !pollerRunning());
        assertEquals("cloud", rows(R.id.lstList).get(2).split("\\|")[2]);

        list.getChildAt(1).findViewById(R.id.btn_download).performClick();
        AppHost.waitFor(() -> "0 %".equals(progress(list, 1)));
        assertTrue(pollerRunning());
        // Removing the request through the real service, using the id from its shadow, is the
        // second way the poller must end.
        long id = shadowOf(lastRequest()).getId();
        ((DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        AppHost.waitFor(() -> !pollerRunning());
    }

    @Test
    public void opensAnItemFromARowOrTheHeaderAndRemembersItAsTheLevelsLastRead() {
        host.drawer(R.id.nav_voa);
        // The test refreshes first so that all five rows exist, and the row indices below refer to
        // that order.
        host.tap(R.id.btnRefresh);
        AppHost.waitFor(() -> rows(R.id.lstList).size() == 5);
        ListView list = host.view(R.id.lstList);
        // Tapping row 1's title opens Walking Is Good for Your Heart, whose content, vocabulary
        // and quiz text are checked next.
        list.getChildAt(1).findViewById(R.id.txtTitle).performClick();
        AppHost.idle();
        assertSame(NewsDetailFragment.class, host.screen().getClass());
        assertEquals("Walking Is Good for Your Heart", host.title());
        assertEquals("Doctors say a short walk every day helps the heart.\nThirty minutes is enough.", text(R.id.txtContent));
        assertEquals("heart: the part of the body that moves blood\nenough: as much as you need", text(R.id.txtVocab));
        assertEquals("How long should you walk every day?", text(R.id.txtQuiz));
        host.tap(R.id.imgPlay);
        assertTrue(playing());

        // After going back, the opened item becomes the header, and its row is tinted rgb(208,
        // 255, 208) while the other rows stay white.
        back();
        assertEquals("Walking Is Good for Your Heart", header());
        list = host.view(R.id.lstList);
        assertEquals(Color.rgb(208, 255, 208), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(0, list.getFirstVisiblePosition());

        // Row 4 may not be laid out, so its view is built from the adapter and its topic text is
        // clicked, and that click still opens the item.
        list.getAdapter().getView(4, null, list).findViewById(R.id.textTopic).performClick();
        AppHost.idle();
        assertEquals("A New Park Opens in the City", host.title());
        back();
        assertEquals("A New Park Opens in the City", header());
        // After leaving and coming back through the drawer, the header still shows the last read
        // item and the list is scrolled so that its first visible position is at least 2.
        host.drawer(R.id.nav_home);
        host.drawer(R.id.nav_voa);
        assertEquals("A New Park Opens in the City", header());
        assertTrue(((ListView) host.view(R.id.lstList)).getFirstVisiblePosition() >= 2);

        host.tap(R.id.txtFirstNews);
        assertSame(NewsDetailFragment.class, host.screen().getClass());
        assertEquals("A New Park Opens in the City", host.title());
    }

    @Test
    public void withNoItemsStoredTheHeaderAsksForARefreshAndOpensTheNewestAfterIt() {
        // Deletes every level 4 row directly from news3.db in the files directory before the
        // screen opens, so the list starts empty. Try-with-resources closes the connection before
        // the app reads the file.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(host.activity.getFilesDir(), "news3.db").getPath(), null, 0)) {
            db.execSQL("DELETE FROM News WHERE Level = 4");
        }
        host.tap(R.id.relAskTeacher);
        assertEquals("Tap Refresh to get lessons", header());
        // With no items stored, tapping the header leaves the list screen in place.
        host.tap(R.id.txtFirstNews);
        assertSame(NewsListFragment.class, host.screen().getClass());

        host.tap(R.id.btnRefresh);
        AppHost.waitFor(() -> rows(R.id.lstList).size() == 4);
        assertEquals("Is It Fun or Funny?", header());
        // After the refresh, the header shows the newest item, and tapping the header image opens
        // it.
        host.tap(R.id.imgFirstNews);
        assertSame(NewsDetailFragment.class, host.screen().getClass());
        assertEquals("Is It Fun or Funny?", host.title());
    }

    private String header() {
        return ((TextView) host.view(R.id.txtFirstNews)).getText().toString();
    }

    private ImageView headerImage() {
        return host.view(R.id.imgFirstNews);
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private void back() {
        host.activity.onBackPressed();
        AppHost.idle();
    }

    private boolean playing() {
        // Reads the current screen's private mediaPlayer field by reflection, so the current
        // screen must declare that field.
        return ((MediaPlayer) ReflectionHelpers.getField(host.screen(), "mediaPlayer")).isPlaying();
    }

    /** Each row as title|topic|cloud or delete (the download button's icon). */
    private List<String> rows(int listId) {
        ListView list = host.view(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Views are built from the adapter for every position rather than taken from the
            // ListView's children, so rows outside the visible area are included without
            // scrolling.
            View row = list.getAdapter().getView(i, null, list);
            View button = row.findViewById(R.id.btn_download);
            // Drawables loaded from the same resource share a constant state, so this compares
            // constant states to tell whether the background is delete_file. Any other background
            // is reported as cloud.
            boolean delete = button.getBackground().getConstantState()
                    == host.activity.getDrawable(R.drawable.delete_file).getConstantState();
            rows.add(((TextView) row.findViewById(R.id.txtTitle)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.textTopic)).getText() + "|" + (delete ? "delete" : "cloud"));
        }
        return rows;
    }

    private static String progress(ListView list, int row) {
        // Unlike rows(), this reads a laid-out child, so the row must currently be on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_progress)).getText().toString();
    }

    private void search(String query) {
        // The action view is expanded before the query is set, and the query is submitted, because
        // the tests depend on the filtered result.
        searchItem().expandActionView();
        ((SearchView) searchItem().getActionView()).setQuery(query, true);
        AppHost.idle();
    }

    private MenuItem searchItem() {
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.menu_search);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private DownloadManager.Request lastRequest() {
        DownloadManager.Request last = null;
        // Probes ids 0 to 999 and keeps the last one found, so it returns the highest-numbered
        // request, or null when no request has been made.
        for (long id = 0; id < 1000; id++) if (downloads().getRequest(id) != null) last = downloads().getRequest(id);
        return last;
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static boolean pollerRunning() {
        // Returns true while any live thread has a frame in a class whose name ends with
        // .NewsDownloadTask, which means a download poller is still running. The @After method and
        // several tests wait for this to become false.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith(".NewsDownloadTask")) return true;
            }
        }
        return false;
    }
}

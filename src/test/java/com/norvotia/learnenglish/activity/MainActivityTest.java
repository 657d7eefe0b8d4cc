/*
 * Covers the activity shell: Home and its tiles, navigation from tiles, the options menu and the
 * drawer, outside links, Back handling and when a rating is requested. Each test builds a fresh
 * AppHost and checks which fragment and toolbar title a tap or drawer item leaves. BrokenCopy
 * replaces two native asset calls, so the first opens of two database assets fail on their second
 * read. This lets one test see a partial copy thrown away and the next start copy the database
 * whole. Rating requests are counted from the log, since the request returns nothing the test can
 * read.
 */
package com.norvotia.learnenglish.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.norvotia.learnenglish.AppHost;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.conversation.BbcListFragment;
import com.norvotia.learnenglish.conversation.ConversationsFragment;
import com.norvotia.learnenglish.conversation.FamousPeopleFragment;
import com.norvotia.learnenglish.conversation.HomeFragment;
import com.norvotia.learnenglish.conversation.IdiomCategoriesFragment;
import com.norvotia.learnenglish.conversation.IdiomListFragment;
import com.norvotia.learnenglish.conversation.IrregularVerbsFragment;
import com.norvotia.learnenglish.conversation.LessonListFragment;
import com.norvotia.learnenglish.conversation.NewsListFragment;
import com.norvotia.learnenglish.conversation.PhrasalVerbsFragment;
import com.norvotia.learnenglish.conversation.SentenceProgressFragment;
import com.norvotia.learnenglish.conversation.ShortLessonLookupFragment2;
import com.norvotia.learnenglish.conversation.SpeakingTopicsFragment;
import com.norvotia.learnenglish.conversation.StoryTagsFragment;
import com.norvotia.learnenglish.conversation.TopicsFragment;
import com.norvotia.learnenglish.conversation.VocabListFragment;
import com.norvotia.learnenglish.database.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The shell: Home, its tiles and menu, the drawer, its links, Back and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @Test
    public void startsOnHomeWithItsFifteenTiles() {
        assertSame(HomeFragment.class, host.screen().getClass());
        assertEquals("Home", host.title());
        int[] tiles = {R.id.relShortConversations, R.id.relDailySentences, R.id.relLearnEnglish1, R.id.relLearnEnglish2,
                R.id.relSpeakingEnglish, R.id.relNews, R.id.relAskTeacher, R.id.relShortStories, R.id.relFamousPeople,
                R.id.relVocab, R.id.relVerbs, R.id.relIV, R.id.relIdiomCategories, R.id.relAllIdioms, R.id.relBookmarks};
        // isShown checks that the tile and every parent view are visible.
        for (int tile : tiles) assertTrue(host.view(tile).isShown());
    }

    @Test
    @Config(shadows = BrokenCopy.class)
    public void aDatabaseCopyThatBreaksOffIsNotKeptAndTheNextStartCopiesItWhole() throws Exception {
        // Under BrokenCopy the first start's idioms.db copy breaks off, and the partial file is
        // not left in the files dir.
        File idioms = new File(host.activity.getFilesDir(), "idioms.db");
        assertFalse(idioms.exists());
        // news3.db was made anew by the start's createTables, and holds no news
        assertTrue(new File(host.activity.getFilesDir(), "news3.db").exists());
        // A second AppHost is a second start; BrokenCopy has used up its one failure per asset, so
        // this copy completes and matches the asset byte for byte.
        new AppHost();
        try (InputStream asset = host.activity.getAssets().open("database/idioms.db")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(idioms.toPath()));
        }
        // news3.db is copied whole on this start too, so the empty file the first start created
        // does not block the copy.
        assertEquals(3, AppUtils.news3Db.getNewsByLevel(2).size());
    }

    /** The first start's copies of idioms.db and news3.db break off after their first part, as when storage fills up. */
    @Implements(AssetManager.class)
    public static class BrokenCopy extends ShadowArscAssetManager14 {
        /**
         * Assets whose first open is to fail; each name is removed on that open, so later opens
         * read normally.
         */
        private static final Set<String> unread = new HashSet<>(Arrays.asList("database/idioms.db", "database/news3.db"));
        /**
         * Native asset handle to reads done on it, kept only for the handles picked to fail.
         */
        private static final Map<Long, Integer> reads = new HashMap<>();

        @Implementation
        protected static long nativeOpenAsset(long ptr, String fileName, int accessMode) throws FileNotFoundException {
            long opened = ShadowArscAssetManager14.nativeOpenAsset(ptr, fileName, accessMode);
            // Set.remove returns true only the first time, so only the first open of each listed
            // asset is tracked.
            if (unread.remove(fileName)) reads.put(opened, 0);
            return opened;
        }

        @Implementation
        protected static int nativeAssetRead(long ptr, byte[] b, int off, int len) throws IOException {
            Integer read = reads.get(ptr);
            // Second read on a tracked handle: stop tracking it and throw the out-of-space error,
            // after one buffer has gone through.
            if (read != null && read > 0) {
                reads.remove(ptr);
                throw new IOException("No space left on device");
            }
            // First read on a tracked handle: mark it so the next read fails, then read normally.
            if (read != null) reads.put(ptr, 1);
            return ShadowArscAssetManager14.nativeAssetRead(ptr, b, off, len);
        }
    }

    @Test
    public void everyHomeTileOpensItsScreen() {
        // Each row gives a tile id, the fragment class it must open and its title;
        // LessonListFragment and NewsListFragment serve two tiles each, told apart only by the
        // title.
        Object[][] tiles = {
                {R.id.relShortConversations, TopicsFragment.class, "Topics"},
                {R.id.relDailySentences, SentenceProgressFragment.class, "Sentence Building"},
                {R.id.relLearnEnglish1, LessonListFragment.class, "Let's Learn English [1]"},
                {R.id.relLearnEnglish2, LessonListFragment.class, "Let's Learn English [2]"},
                {R.id.relSpeakingEnglish, SpeakingTopicsFragment.class, "Topics"},
                {R.id.relNews, NewsListFragment.class, "News & Stories"},
                {R.id.relAskTeacher, NewsListFragment.class, "Ask A Teacher"},
                {R.id.relShortStories, StoryTagsFragment.class, "Topics"},
                {R.id.relFamousPeople, FamousPeopleFragment.class, "Famous People"},
                {R.id.relVocab, VocabListFragment.class, "Vocabulary"},
                {R.id.relVerbs, PhrasalVerbsFragment.class, "Phrasal Verbs"},
                {R.id.relIV, IrregularVerbsFragment.class, "Irregular Verbs"},
                {R.id.relIdiomCategories, IdiomCategoriesFragment.class, "Idiom Categories"},
                {R.id.relAllIdioms, IdiomListFragment.class, "All Idioms"},
                {R.id.relBookmarks, IdiomListFragment.class, "Bookmarks"}};
        for (Object[] tile : tiles) {
            // Returning Home through the drawer first makes every tap start from the Home screen.
            host.drawer(R.id.nav_home);
            host.tap((Integer) tile[0]);
            assertSame(tile[1], host.screen().getClass());
            assertEquals(tile[2], host.title());
        }
        host.drawer(R.id.nav_home);
        // The toolbar's bookmarks action opens ShortLessonLookupFragment2, while the Bookmarks
        // tile opens IdiomListFragment, though both show 'Bookmarks'.
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmarks);
        AppHost.idle();
        assertSame(ShortLessonLookupFragment2.class, host.screen().getClass());
        assertEquals("Bookmarks", host.title());
    }

    @Test
    public void everyDrawerItemOpensItsScreenAndChecksIt() {
        // The listening entry's title is left unchecked, hence null.
        Object[][] items = {
                {R.id.nav_bbc, BbcListFragment.class, "BBC - Learning English"},
                {R.id.nav_voa, NewsListFragment.class, "News & Stories"},
                {R.id.nav_conversations, TopicsFragment.class, "Topics"},
                {R.id.nav_listening, ConversationsFragment.class, null},
                {R.id.nav_favorite, ShortLessonLookupFragment2.class, "Bookmarks"},
                {R.id.nav_home, HomeFragment.class, "Home"}};
        NavigationView nav = host.activity.findViewById(R.id.nav_view);
        for (Object[] item : items) {
            host.drawer((Integer) item[0]);
            assertSame(item[1], host.screen().getClass());
            if (item[2] != null) assertEquals(item[2], host.title());
            // Each drawer navigation must also mark its own menu item as checked.
            assertTrue(nav.getMenu().findItem((Integer) item[0]).isChecked());
        }
    }

    @Test
    public void drawerLinksOpenTheirPagesAndLeaveTheScreen() {
        Fragment home = host.screen();
        // Ids are kept as strings only so they share a String[][] with the expected URIs.
        String[][] links = {
                {String.valueOf(R.id.nav_more_apps), "market://search?q=pub:Example Apps"},
                {String.valueOf(R.id.nav_privacy_policy), "http://privacy.example/privacy.html"},
                {String.valueOf(R.id.nav_rate_us), "market://details?id=com.norvotia.learnenglish"}};
        for (String[] link : links) {
            host.drawer(Integer.parseInt(link[0]));
            Intent intent = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getData().toString());
            // A link starts a VIEW intent and leaves the very same fragment instance on screen.
            assertSame(home, host.screen());
        }
    }

    @Test
    public void backGoesHomeThenExitsOnASecondBackWithinTwoSeconds() {
        host.drawer(R.id.nav_bbc);
        // Back from any other screen returns to Home instead of exiting.
        host.activity.onBackPressed();
        AppHost.idle();
        assertSame(HomeFragment.class, host.screen().getClass());

        // The first Back on Home only shows the warning toast.
        host.activity.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
        // Waiting 2001 ms, just past two seconds, lets the warning expire, so the next Back warns
        // again and only a Back right after a warning finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        // Clearing the toasts makes sure the next check sees a new toast.
        ShadowToast.reset();
        host.activity.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void asksForARatingFromTheSixthLaunch() {
        // The test's own host is launch 1; launches 2 to 5 make no request, the sixth makes one
        // and the seventh another.
        for (int launch = 2; launch <= 5; launch++) {
            new AppHost();
            assertEquals("launch " + launch, 0, reviewRequests());
        }
        new AppHost();
        assertEquals(1, reviewRequests());
        new AppHost();
        assertEquals(2, reviewRequests());
    }

    /** Play's review library logs each request for the review flow. */
    private static long reviewRequests() {
        // The log is not cleared between launches within a test, so this count grows over them.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains("requestInAppReview")).count();
    }
}

/*
 * Robolectric tests that bookmark one item on each of six screens and check that Favourites lists
 * them newest first, filters on a submitted search, reopens each item on the screen that made it,
 * and drops items whose bookmark is removed there. Every step goes through the per-test AppHost.
 * Helpers toggle the toolbar bookmark action and read rows from a ListView that is forced through
 * layout. open() reaches a row by its title rather than a fixed index, so it assumes titles()
 * lists every bookmark. Most helpers call AppHost.idle after a click so the screen change has
 * happened before anything is checked.
 */
package com.norvotia.learnenglish.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvotia.learnenglish.AppHost;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.LearningItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Favourites: the bookmarks of every screen that makes them, listed together and opened on their own screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Downloads.class)
public class FavouritesTest {
    /**
     * Expected Favourites order. It is bookmarkOneOfEach's order reversed: "At the Doctor" is
     * bookmarked first and ends last, and "Much or Many?" is bookmarked last and comes first.
     */
    private static final List<String> ALL = List.of("Much or Many?", "Scientists Find a Bright New Star", "A New Job",
            "Frida Kahlo", "A Painter in Paris", "At the Doctor");
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    private static ListView layout(ListView list) {
        // ListView creates child rows only after measure and layout. titles() and tapRow() read
        // getChildAt, so only the rows that fit in this exact 480 by 1600 box are seen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private ListView list() {
        return layout(host.view(R.id.lstList));
    }

    private List<String> titles() {
        ListView list = list();
        List<String> titles = new ArrayList<>();
        // Takes one trimmed toptext per laid-out row, in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.toptext));
        return titles;
    }

    private static String text(View parent, int id) {
        // The text is trimmed so surrounding whitespace never affects an equality check.
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    private String text(int id) {
        // Reads from the view of the fragment that AppHost reports as the current screen.
        return text(host.screen().getView(), id);
    }

    private void tapRow(int row, int id) {
        // Clicks the given view inside the row, not the row itself, because the two views used
        // here (toptext, relText) may carry their own click handlers. It then idles so the
        // resulting navigation has run.
        list().getChildAt(row).findViewById(id).performClick();
        AppHost.idle();
    }

    private void bookmark() {
        // The same menu action both adds and removes the shown screen's bookmark;
        // removingTheBookmark... relies on this toggle.
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmark);
        AppHost.idle();
    }

    private int bookmarkIcon() {
        Drawable icon = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bookmark).getIcon();
        // The resource the icon was inflated from: favorite while the item is bookmarked,
        // infavorite once it is removed.
        return shadowOf(icon).getCreatedFromResId();
    }

    /** Bookmarks a conversation, a story, a famous person, a Let's Learn English lesson and two news items, in that order. */
    private void bookmarkOneOfEach() {
        Bundle args = new Bundle();
        // This conversation is opened directly by navigateTo with LessonID 2. It becomes the "At
        // the Doctor" bookmark, which later opens in ConversationDetailFragment.
        args.putInt("LessonID", 2);
        host.activity.navigateTo(ConversationDetailFragment.class, "SHORT_LESSON_LOOKUP", args);
        AppHost.idle();
        bookmark();
        // Each section returns home through the drawer first, so the next home tile is on screen
        // to tap.
        host.drawer(R.id.nav_home);
        host.tap(R.id.relShortStories);
        host.tap(R.id.relAllStories);
        tapRow(1, R.id.toptext);
        bookmark();
        host.drawer(R.id.nav_home);
        host.tap(R.id.relFamousPeople);
        tapRow(2, R.id.toptext);
        bookmark();
        host.drawer(R.id.nav_home);
        host.tap(R.id.relLearnEnglish2);
        // Opens the first lesson through the list's item click. prepared() then waits for its
        // dialog to close before the bookmark is set.
        list().performItemClick(list().getChildAt(0), 0, 0);
        prepared();
        bookmark();
        host.drawer(R.id.nav_voa);
        // News is reached from the drawer and Ask the Teacher from a home tile. Both lists put the
        // title in txtTitle instead of toptext.
        tapRow(0, R.id.txtTitle);
        bookmark();
        host.drawer(R.id.nav_home);
        host.tap(R.id.relAskTeacher);
        tapRow(0, R.id.txtTitle);
        bookmark();
    }

    /** Waits until a Let's Learn English lesson has unpacked any audio left on disk. */
    private static void prepared() {
        AppHost.idle();
        // Ends once the latest dialog is no longer showing.
        AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens Favourites from the drawer and the row with that title. */
    private void open(String title) {
        host.drawer(R.id.nav_favorite);
        // The title must be among the laid-out rows. Otherwise indexOf gives -1 and getChildAt(-1)
        // has no row to click. The click goes to relText.
        tapRow(titles().indexOf(title), R.id.relText);
    }

    private DataSource audioPlayed() {
        host.tap(R.id.imgPlay);
        // Reads the screen's private mediaPlayer field by reflection. It waits until that player
        // is playing and returns its data source, which callers compare with the expected URL.
        MediaPlayer player = ReflectionHelpers.getField(host.screen(), "mediaPlayer");
        AppHost.waitFor(player::isPlaying);
        return shadowOf(player).getDataSource();
    }

    @Test
    public void drawerAndHomeMenuListEveryKindNewestFirstAndSearchFilters() {
        host.drawer(R.id.nav_favorite);
        assertSame(ShortLessonLookupFragment2.class, host.screen().getClass());
        assertEquals("Bookmarks", host.title());
        // Before any bookmark exists, the drawer entry still opens the screen and the list is
        // empty.
        assertEquals(0, list().getChildCount());

        bookmarkOneOfEach();
        host.drawer(R.id.nav_home);
        // The home toolbar's bookmarks action is a second way in and must open the same screen.
        shadowOf(host.activity).clickMenuItem(R.id.action_bookmarks);
        AppHost.idle();
        assertSame(ShortLessonLookupFragment2.class, host.screen().getClass());
        assertEquals("Bookmarks", host.title());
        assertEquals(ALL, titles());
        assertEquals(View.INVISIBLE, list().getChildAt(0).findViewById(R.id.relButtons).getVisibility());
        SearchView search = (SearchView) ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // Only a submitted query filters. With submit false, all 6 rows stay.
        search.setQuery("IN", false);
        assertEquals(6, list().getChildCount());
        search.setQuery("IN", true);
        AppHost.idle();
        // "IN" matches regardless of case. It matches "Find" and "in Paris"; no other title
        // contains those letters.
        assertEquals(List.of("Scientists Find a Bright New Star", "A Painter in Paris"), titles());
        search.setQuery("zebra", true);
        AppHost.idle();
        assertEquals(0, list().getChildCount());

        host.drawer(R.id.nav_favorite);
        // Reopening from the drawer shows all six again, so a filter does not outlive the screen.
        assertEquals(ALL, titles());
    }

    @Test
    public void eachBookmarkOpensTheScreenItWasMadeOnWithThatItem() {
        bookmarkOneOfEach();
        // The Ask the Teacher item reopens as a news detail, with its content and vocabulary
        // shown.
        open("Much or Many?");
        assertSame(NewsDetailFragment.class, host.screen().getClass());
        assertEquals("Much or Many?", host.title());
        assertEquals("Use many with things you can count and much with things you cannot count.", text(R.id.txtContent));
        assertEquals("count: to find the number of things", text(R.id.txtVocab));

        open("Scientists Find a Bright New Star");
        assertSame(NewsDetailFragment.class, host.screen().getClass());
        assertEquals("Scientists saw a very bright star far away.\nThey want to learn how old it is.", text(R.id.txtContent));
        assertEquals("What do the scientists want to learn?", text(R.id.txtQuiz));

        open("A New Job");
        prepared();
        assertSame(ConversationFragment.class, host.screen().getClass());
        assertEquals("A New Job", host.title());
        // The lesson opens with its bookmark already marked.
        assertEquals(R.drawable.favorite, bookmarkIcon());

        open("Frida Kahlo");
        assertSame(LessonDetailFragment.class, host.screen().getClass());
        assertEquals("Frida Kahlo", host.title());
        assertEquals("Frida Kahlo was a painter from Mexico.\n\nShe painted many pictures of herself.", text(R.id.txtContent));
        // A famous-person item plays its own audio from its URL.
        assertEquals(DataSource.toDataSource("http://audio.example/famous/3.mp3"), audioPlayed());

        open("A Painter in Paris");
        assertSame(LessonDetailFragment.class, host.screen().getClass());
        assertEquals("A Painter in Paris", host.title());
        assertEquals("Marc painted the river in Paris.\n\nPeople stopped to look at his picture.", text(R.id.txtContent));
        assertEquals(DataSource.toDataSource("http://audio.example/stories/502.mp3"), audioPlayed());

        open("At the Doctor");
        assertSame(ConversationDetailFragment.class, host.screen().getClass());
        assertEquals("At the Doctor", host.title());
    }

    @Test
    public void removingTheBookmarkOnItsScreenTakesItOutOfFavourites() {
        bookmarkOneOfEach();
        open("Much or Many?");
        // The toggle on the item's own screen removes it, and the icon switches straight away.
        bookmark();
        assertEquals(R.drawable.infavorite, bookmarkIcon());
        open("A New Job");
        prepared();
        bookmark();
        host.drawer(R.id.nav_favorite);
        // The remaining items keep their newest-first order after removals.
        assertEquals(List.of("Scientists Find a Bright New Star", "Frida Kahlo", "A Painter in Paris", "At the Doctor"), titles());

        // The lesson screen opens with its bookmark shown, and one tap removes it.
        for (String title : new String[]{"Frida Kahlo", "A Painter in Paris"}) {
            open(title);
            assertEquals(R.drawable.favorite, bookmarkIcon());
            bookmark();
            assertEquals(R.drawable.infavorite, bookmarkIcon());
        }
        // Rechecked from the drawer so the list is rebuilt after both removals.
        host.drawer(R.id.nav_favorite);
        assertEquals(List.of("Scientists Find a Bright New Star", "At the Doctor"), titles());
    }

    @Test
    public void aBookmarkedLevelOneNewsItemOpensWithItsLevelOneAudio() {
        host.tap(R.id.relNews);
        List<String> news = new ArrayList<>();
        // The row is found by title because a fixed position would tie the test to the news list's
        // order.
        for (int i = 0; i < list().getChildCount(); i++) news.add(text(list().getChildAt(i), R.id.txtTitle));
        tapRow(news.indexOf("A New Park Opens in the City"), R.id.txtTitle);
        bookmark();

        // The only bookmark, reopened from Favourites.
        open("A New Park Opens in the City");
        assertSame(NewsDetailFragment.class, host.screen().getClass());
        assertEquals("A New Park Opens in the City", host.title());
        assertEquals("The city opened a new park on Saturday.\nFamilies came to walk, play and have picnics.", text(R.id.txtContent));
        assertEquals(R.drawable.favorite, bookmarkIcon());
        // The audio URL checked is the level-one file for this news item.
        assertEquals(DataSource.toDataSource("http://content.example/eenspeaking/news_1/101.mp3"), audioPlayed());
    }
}

/*
 * Robolectric tests of the idiom screens: the category list, each category's idiom list, All
 * Idioms and Bookmarks. They cover search filtering, toggled stars and one remembered position per
 * list. Rows are built through the adapter's getView, so every position is reachable whether or
 * not it is laid out. Lists are read as adapter items: Idiom in idiom lists, IndexedText in the
 * category list. reopen() goes back and taps the home tile again, so each check after it sees a
 * freshly built screen that must restore stars and positions. Button state is read from the
 * resource id of the background drawable.
 */
package com.norvotia.learnenglish.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvotia.learnenglish.AppHost;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.Idiom;
import com.norvotia.learnenglish.entities.IndexedText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Idioms: categories, the lists they open, stars, bookmarks and the remembered position. */
@RunWith(RobolectricTestRunner.class)
public class IdiomsTest {
    private final AppHost host = new AppHost();

    @Test
    public void categoriesListSearchAndOpenOne() {
        host.tap(R.id.relIdiomCategories);
        assertSame(IdiomCategoriesFragment.class, host.screen().getClass());
        assertEquals("[Animals, Food, Weather]", texts().toString());
        // "FO" keeps only "Food", so the match ignores case.
        search("FO");
        assertEquals("[Food]", texts().toString());
        // Position 0 here is a position in the filtered list. It opens Food, not Animals.
        click(0);
        assertSame(IdiomListFragment.class, host.screen().getClass());
        assertEquals("Food", host.title());
        assertEquals("[a piece of cake, spill the beans]", texts().toString());
    }

    @Test
    public void aSubmittedSearchShowsEveryRowAgainOnceTheFieldCollapses() {
        host.tap(R.id.relIdiomCategories);
        searchItem().expandActionView();
        search("FO");
        assertEquals("[Food]", texts().toString());
        // Collapsing the search field brings every row back, even after a submitted query.
        searchItem().collapseActionView();
        assertEquals("[Animals, Food, Weather]", texts().toString());

        reopen(R.id.relAllIdioms);
        searchItem().expandActionView();
        search("THE");
        searchItem().collapseActionView();
        // Seven is the full All Idioms count, the same as with no search.
        assertEquals(7, list().getCount());
    }

    @Test
    public void allIdiomsShowEachWithMeaningAndExampleAndSearchFilters() {
        host.tap(R.id.relAllIdioms);
        assertEquals("All Idioms", host.title());
        assertEquals(7, list().getCount());
        // Row 3 of All Idioms shows the title, meaning and example of "a piece of cake".
        View row = row(3);
        assertEquals("a piece of cake", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("something very easy", ((TextView) row.findViewById(R.id.txtDefinition)).getText().toString());
        assertEquals("The test was a piece of cake.", ((TextView) row.findViewById(R.id.txtExample)).getText().toString());
        search("THE");
        assertEquals("[let the cat out of the bag, the elephant in the room, spill the beans, under the weather]",
                texts().toString());
    }

    @Test
    public void starTogglesAndBookmarksListExactlyTheStarred() {
        host.tap(R.id.relAllIdioms);
        // Row 6 is tapped twice, so its star is set and then cleared. Only rows 1 and 4 stay
        // starred, and they become the two Bookmarks rows.
        for (int i : new int[]{1, 4, 6, 6}) row(i).findViewById(R.id.btn_bookmark).performClick();
        reopen(R.id.relBookmarks);
        assertEquals("Bookmarks", host.title());
        assertEquals("[the elephant in the room, spill the beans]", texts().toString());
        // In Bookmarks, row 1 is "spill the beans".
        View star = row(1).findViewById(R.id.btn_bookmark);
        assertEquals(R.drawable.favorite, icon(star));
        star.performClick();
        assertEquals(R.drawable.infavorite, icon(star));
        // Unstarring changes the icon at once, but the row only leaves Bookmarks when the screen
        // is rebuilt.
        reopen(R.id.relBookmarks);
        assertEquals("[the elephant in the room]", texts().toString());
    }

    @Test
    public void rememberedPositionIsScrolledToOnReopenAndCanBeRemoved() {
        host.tap(R.id.relAllIdioms);
        row(5).findViewById(R.id.btn_remember).performClick();
        assertEquals("Position Remembered", ShadowToast.getTextOfLatestToast());
        reopen(R.id.relAllIdioms);
        // After reopening, the remembered row is selected and the list is scrolled past its top.
        assertEquals(5, list().getSelectedItemPosition());
        assertTrue(list().getFirstVisiblePosition() > 0);
        View remember = row(5).findViewById(R.id.btn_remember);
        assertEquals(R.drawable.rememberpos_enabled, icon(remember));
        remember.performClick();
        assertEquals("Position Removed", ShadowToast.getTextOfLatestToast());
        reopen(R.id.relAllIdioms);
        // Once the position is removed, reopening selects row 0.
        assertEquals(0, list().getSelectedItemPosition());
    }

    @Test
    public void oneRememberedIdiomPerListAndGoToTopTogglesBackToItInTheRowsShown() {
        host.tap(R.id.relAllIdioms);
        row(2).findViewById(R.id.btn_remember).performClick();
        // Remembering row 4 replaces row 2, so row 2's button goes back to the plain rememberpos
        // icon.
        row(4).findViewById(R.id.btn_remember).performClick();
        assertEquals(R.drawable.rememberpos, icon(row(2).findViewById(R.id.btn_remember)));
        reopen(R.id.relAllIdioms);
        assertEquals(4, list().getSelectedItemPosition());

        search("s");
        assertEquals("[hold your horses, spill the beans, it never rains but it pours]", texts().toString());
        // The first go-to-top tap selects row 0.
        shadowOf(host.activity).clickMenuItem(R.id.menu_gototop);
        AppHost.idle();
        assertEquals(0, list().getSelectedItemPosition());
        // The second tap goes back to the remembered idiom. In the filtered rows "spill the beans"
        // is at position 1, not its full-list position 4.
        shadowOf(host.activity).clickMenuItem(R.id.menu_gototop);
        AppHost.idle();
        assertEquals("spill the beans", ((Idiom) list().getSelectedItem()).getTitle());

        reopen(R.id.relIdiomCategories);
        click(1);
        assertEquals("[a piece of cake, spill the beans]", texts().toString());
        // The Food list has its own remembered position. Even though it contains "spill the
        // beans", it opens at row 0.
        assertEquals(0, list().getSelectedItemPosition());
    }

    private static int icon(View view) {
        // Stars and remember buttons show their state through the background drawable, not a src
        // image.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private void reopen(int tile) {
        // Going back and tapping the tile again rebuilds the list screen from stored data.
        host.activity.onBackPressed();
        AppHost.idle();
        host.tap(tile);
    }

    private ListView list() {
        return host.view(R.id.lstList);
    }

    private View row(int i) {
        ListView list = list();
        // A null convertView makes the adapter build a new view for any position, including rows
        // that are not laid out. Clicks on its buttons still act on that item.
        return list.getAdapter().getView(i, null, list);
    }

    private void click(int i) {
        ListView list = list();
        // Clicks the row with the adapter's own id for that position.
        list.performItemClick(row(i), i, list.getItemIdAtPosition(i));
        AppHost.idle();
    }

    private List<String> texts() {
        ListView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Any item that is neither Idiom nor IndexedText makes the cast throw.
            texts.add(item instanceof Idiom ? ((Idiom) item).getTitle() : ((IndexedText) item).text);
        }
        return texts;
    }

    private MenuItem searchItem() {
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.menu_search);
    }

    private void search(String query) {
        ((SearchView) searchItem().getActionView()).setQuery(query, true);
        AppHost.idle();
    }
}

/*
 * Shows a scrollable list of idioms for one category, for the bookmarks, or for the whole set,
 * depending on the fragment's arguments, and lets the user bookmark idioms and mark one as a
 * remembered reading position. onCreateView opens the idioms database through AppUtils, loads the
 * full list, wraps it in an IdiomAdapter, then reads the saved position and scrolls to it. Each
 * row's buttons share two click listeners that write bookmark and position changes straight to the
 * database, with rememberedIdiomId deciding which row shows the remembered icon. A search view
 * swaps in an adapter over a filtered list, and a menu item toggles between the list's start and
 * the remembered row.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.Idiom;

import java.util.ArrayList;

/**
 * The hosting context must be a FragmentActivity, and several calls cast it further to
 * MainActivity for the action bar and its title.
 */
public class IdiomListFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and used as the Context for toasts, adapters, the inflater and the ad view.
     */
    private androidx.fragment.app.FragmentActivity activity;
    private com.google.android.gms.ads.AdView adView;
    private IdiomListCallback callback;
    private ListView listView;
    /**
     * Full list for the current arguments, loaded once per onCreateView; filtered lists are built
     * from it and never replace it.
     */
    private ArrayList<Idiom> idioms;
    /**
     * Replaced on every populateList call; scrollToRemembered and the list both use whichever
     * adapter was set last.
     */
    private IdiomAdapter adapter;
    // id of the idiom whose position is remembered, -1 if none
    private int rememberedIdiomId = -1;
    private Toast toast;
    private Menu menu;
    /**
     * While true, the go-to-top item scrolls to the first row; while false, it returns to the
     * remembered row.
     */
    private boolean atTop;

    /**
     * Toggles the favorite flag in memory and in the database and swaps the icon on the tapped
     * button only. Any value other than "1" counts as not bookmarked, so it becomes "1".
     */
    private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Idiom idiom = (Idiom) view.getTag();
            if (idiom.favorite.equalsIgnoreCase("1")) {
                idiom.favorite = "0";
                AppUtils.idiomsDb.setIdiomFavorite(idiom.id, false);
                view.setBackgroundResource(com.norvotia.learnenglish.R.drawable.infavorite);
            } else {
                idiom.favorite = "1";
                AppUtils.idiomsDb.setIdiomFavorite(idiom.id, true);
                view.setBackgroundResource(com.norvotia.learnenglish.R.drawable.favorite);
            }
        }
    };

    /**
     * The database key is "IDIOM_" plus the category_id argument, so each category keeps its own
     * saved position; category 7, for example, stores under "IDIOM_7".
     */
    private View.OnClickListener rememberClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Idiom idiom = (Idiom) view.getTag();
            // The remembered flag read here is the one getView last wrote onto this Idiom.
            if (!idiom.remembered) {
                idiom.remembered = true;
                AppUtils.idiomsDb.saveLastVisit("IDIOM_" + IdiomListFragment.this.getArguments().getInt("category_id"), idiom.id);
                view.setBackgroundResource(com.norvotia.learnenglish.R.drawable.rememberpos_enabled);
                // Another row that showed the enabled icon keeps it until the notifyDataSetChanged
                // call below redraws the rows.
                rememberedIdiomId = idiom.id;
                if (toast != null) {
                    toast.cancel();
                }
                // The earlier toast is cancelled so repeated taps do not queue messages.
                toast = Toast.makeText(activity, "Position Remembered", Toast.LENGTH_LONG);
                toast.show();
            } else {
                idiom.remembered = false;
                AppUtils.idiomsDb.deleteLastVisit("IDIOM_" + IdiomListFragment.this.getArguments().getInt("category_id"), idiom.id);
                view.setBackgroundResource(com.norvotia.learnenglish.R.drawable.rememberpos);
                rememberedIdiomId = -1;
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(activity, "Position Removed", Toast.LENGTH_LONG);
                toast.show();
            }
            // Redraws the visible rows so getView marks only the row matching rememberedIdiomId
            // and clears the icon on any earlier one.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not a FragmentActivity makes this cast throw a ClassCastException.
        activity = (androidx.fragment.app.FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.norvotia.learnenglish.R.menu.menu_lessonlookup_idiom, menu);
        // Kept so onOptionsItemSelected can change the icon of the menu item at index 1.
        this.menu = menu;

        MenuItem searchItem = menu.findItem(com.norvotia.learnenglish.R.id.menu_search);
        // Built with the action bar's themed context so its text and icons match the bar.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());

        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);

        // Only onQueryTextSubmit rebuilds the list from the query; onQueryTextChange shows the
        // whole list again once a search's text is cleared, as on collapsing the field.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                IdiomListFragment.this.populateList(true, query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            public boolean onQueryTextChange(String query) {
                // The count check skips the rebuild when the full list already shows; if 120
                // idioms were filtered down to 3 rows, clearing the text brings back all 120.
                if (query.isEmpty() && listView.getCount() < idioms.size()) {
                    IdiomListFragment.this.populateList(false, "");
                }
                return false;
            }
        });

        // Keeps the search field expanded inside the action view instead of showing only an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Returning true from both callbacks lets the search item expand and collapse.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.norvotia.learnenglish.R.layout.fragment_idiom_list, container, false);
        // Reset on each view creation, so the first press of the go-to-top item scrolls to the
        // first row.
        atTop = true;
        // The bookmarks flag is checked first, so it wins over any category id; 99990 selects the
        // "All Idioms" title.
        if (getArguments().getInt("bookmarks") == 1) {
            ((MainActivity) activity).setActionBarTitle("Bookmarks");
        } else if (getArguments().getInt("category_id") == 99990) {
            ((MainActivity) activity).setActionBarTitle("All Idioms");
        } else {
            ((MainActivity) activity).setActionBarTitle(getArguments().getString("cat_name"));
        }
        // Must run before loadIdioms and loadRememberedPosition, which read AppUtils.idiomsDb.
        AppUtils.openIdiomsDb(this.activity);
        this.listView = rootView.findViewById(com.norvotia.learnenglish.R.id.lstList);
        // Any touch on the list hides the soft keyboard left open by the search field. Exceptions
        // from that lookup are ignored, and returning false lets the list still scroll and handle
        // the touch.
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception e) {
                }

                return false;
            }
        });
        // Order matters: the list must load before populateList builds the adapter, and both the
        // adapter and the saved id must exist before scrollToRemembered searches them.
        loadIdioms();
        populateList(false, "");
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        loadRememberedPosition();
        scrollToRemembered();
        loadAd(rootView);
        return rootView;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.norvotia.learnenglish.R.id.menu_gototop) {
            if (atTop) {
                atTop = false;
                // The icon shows what the next press does: after jumping to the start, it offers
                // the return to the remembered row.
                this.menu.getItem(1).setIcon(com.norvotia.learnenglish.R.drawable.rememberpos_white);
                // Scrolls to the first row after any header views.
                this.listView.setSelectionAfterHeaderView();
            } else {
                atTop = true;
                this.menu.getItem(1).setIcon(com.norvotia.learnenglish.R.drawable.arrowup);
                scrollToRemembered();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Positions are indexes into the list shown, filtered or not. Nothing scrolls when no
     * position is remembered (-1) or the id is not in the list.
     */
    private void scrollToRemembered() {
        // Linear search through the current adapter, so the remembered row is found within a
        // filtered list too.
        if (rememberedIdiomId >= 0) {
            int position = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                Idiom idiom = adapter.getItem(i);
                if (idiom.id == rememberedIdiomId) {
                    if (i > 0) {
                        position = i;
                    } else {
                        position = 0;
                    }
                    listView.setSelection(position);
                    return;
                }
            }
        }
    }

    private void loadRememberedPosition() {
        // Reads the id saved under this category's key; scrollToRemembered treats a negative value
        // as no saved position.
        rememberedIdiomId = AppUtils.idiomsDb.getLastVisitLessonId("IDIOM_" + getArguments().getInt("category_id"));
    }

    private void loadIdioms() {
        if (getArguments().getInt("bookmarks") == 1) {
            // The bookmarks view passes 99999 to getIdioms in place of a category id.
            idioms = AppUtils.idiomsDb.getIdioms(99999);
        } else {
            int categoryId = getArguments().getInt("category_id");
            idioms = AppUtils.idiomsDb.getIdioms(categoryId);
        }
    }

    private void loadAd(View rootView) {
        try {
            LinearLayout adContainer = rootView.findViewById(com.norvotia.learnenglish.R.id.adViewContainer);
            // A new ad view is created each time the fragment's view is built.
            this.adView = new com.google.android.gms.ads.AdView(this.activity);
            this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            // onAdFailedToLoad hides the banner and onAdLoaded shows it again.
            this.adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                    IdiomListFragment.this.adView.setVisibility(View.GONE);
                }

                public void onAdLoaded() {
                    IdiomListFragment.this.adView.setVisibility(View.VISIBLE);
                }
            });
            // Shown before loading; the listener hides it again if the load fails.
            this.adView.setVisibility(View.VISIBLE);
            adContainer.addView(this.adView);
            com.google.android.gms.ads.AdRequest adRequest = (new com.google.android.gms.ads.AdRequest.Builder()).build();
            // The ad size is set before the request is passed to loadAd.
            com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(this.activity);
            this.adView.setAdSize(adSize);
            this.adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (this.adView == null) {
                return;
            }

            this.adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (this.adView == null) {
                return;
            }

            this.adView.setVisibility(View.GONE);
        }

    }

    private void populateList(boolean filter, String query) {
        if (filter) {
            // filterIdioms returns the full list for a blank query, so a submitted blank search
            // shows every idiom.
            ArrayList<Idiom> filteredIdioms = filterIdioms(query);
            this.adapter = new IdiomAdapter(activity, com.norvotia.learnenglish.R.layout.row_idiom, filteredIdioms);
            this.listView.setAdapter(this.adapter);
        } else {
            this.adapter = new IdiomAdapter(activity, com.norvotia.learnenglish.R.layout.row_idiom, idioms);
            this.listView.setAdapter(this.adapter);
        }
    }

    private ArrayList<Idiom> filterIdioms(String query) {
        // Returns the field itself, not a copy, so the new adapter shares the full list.
        if (query.trim().isEmpty())
            return idioms;

        ArrayList<Idiom> filteredIdioms = new ArrayList<Idiom>();
        for (Idiom idiom : idioms) {
            // Case-insensitive substring match on the title alone; the query "Rain" matches "It's
            // raining cats and dogs", while definitions and examples are not searched.
            if (idiom.getTitle().toLowerCase().contains(query.toLowerCase())) {
                filteredIdioms.add(idiom);
            }
        }

        return filteredIdioms;
    }

    /**
     * Caches a row's two buttons so their lookup and listener setup happen once per inflated row,
     * not on every rebind.
     */
    private static class ViewHolder {
        public ImageButton bookmarkButton;
        public ImageButton rememberButton;
    }

    private class IdiomAdapter extends ArrayAdapter<Idiom> {
        /**
         * Shadows the fragment's field: a filtered adapter holds only the filtered list, and
         * getView indexes into it.
         */
        private ArrayList<Idiom> idioms;

        public IdiomAdapter(Context context, int textViewResourceId, ArrayList<Idiom> idioms) {
            super(context, textViewResourceId, idioms);
            this.idioms = idioms;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            View vi = convertView;
            // A recycled row already has its holder and listeners; only a new row is inflated and
            // wired.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(com.norvotia.learnenglish.R.layout.row_idiom, null);

                holder = new ViewHolder();
                holder.bookmarkButton = vi.findViewById(com.norvotia.learnenglish.R.id.btn_bookmark);
                holder.bookmarkButton.setOnClickListener(bookmarkClickListener);
                holder.rememberButton = vi.findViewById(com.norvotia.learnenglish.R.id.btn_remember);
                holder.rememberButton.setOnClickListener(rememberClickListener);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            Idiom idiom = idioms.get(position);
            if (idiom != null) {
                // Tags are rebound on every call because a recycled row's buttons still point at
                // the idiom they last showed, and the shared listeners act on the tagged idiom.
                holder.bookmarkButton.setTag(idiom);
                holder.rememberButton.setTag(idiom);

                TextView txtTitle = vi.findViewById(com.norvotia.learnenglish.R.id.txtTitle);
                txtTitle.setText(idiom.getTitle());

                TextView txtDefinition = vi.findViewById(com.norvotia.learnenglish.R.id.txtDefinition);
                // Definition and example are parsed as HTML markup; the title is set as plain
                // text.
                txtDefinition.setText(Html.fromHtml(idiom.getDefinition()));

                TextView txtExample = vi.findViewById(com.norvotia.learnenglish.R.id.txtExample);
                txtExample.setText(Html.fromHtml(idiom.getExample()));

                // Reset to the unbookmarked icon first so a recycled row does not keep the
                // previous idiom's state.
                holder.bookmarkButton.setBackgroundResource(com.norvotia.learnenglish.R.drawable.infavorite);
                if (idiom.favorite.equalsIgnoreCase("1"))
                    holder.bookmarkButton.setBackgroundResource(com.norvotia.learnenglish.R.drawable.favorite);

                // Only the idiom whose id matches rememberedIdiomId is marked, so at most one row
                // shows the enabled icon. The flag is also written back onto the Idiom, because
                // rememberClickListener reads it to decide which way to toggle.
                boolean remembered = idiom.id == rememberedIdiomId;

                holder.rememberButton
                        .setBackgroundResource(com.norvotia.learnenglish.R.drawable.rememberpos);
                ((Idiom) holder.rememberButton.getTag()).remembered = false;
                if (remembered) {
                    holder.rememberButton.setBackgroundResource(com.norvotia.learnenglish.R.drawable.rememberpos_enabled);
                    ((Idiom) holder.rememberButton.getTag()).remembered = true;
                }
            }

            return vi;
        }
    }

    public interface IdiomListCallback {
    }
}

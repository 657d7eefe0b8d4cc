/*
 * Shows the idiom categories from the idioms database as a list, with a search field in the action
 * bar, and adds a banner ad below the list. Search narrows the list by a case-insensitive
 * substring match only when a query is submitted, and clearing the text restores the full list.
 * Tapping a row stores that category in selectedCategory, then asks MainActivity to open
 * IdiomListFragment with the category's index and text. onAttach must run first, because it sets
 * the activity field that the view, menu, adapter and ad code all use.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.IndexedText;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class IdiomCategoriesFragment extends Fragment implements
		View.OnClickListener {

	public interface Listener {
	}

	private Listener listener;
	/**
	 * Set in onAttach and cast to MainActivity for the title, the action bar and navigation, so
	 * the host must be a MainActivity.
	 */
	private FragmentActivity activity;

	private ListView listView;

	/**
	 * Full list as loaded from the database. For a blank query the filter hands back this same
	 * object, so an adapter may share it.
	 */
	private ArrayList<IndexedText> categories;
	/**
	 * Written by the row click handler just before openCategoryIdioms reads it.
	 */
	private IndexedText selectedCategory;
	private CategoryAdapter adapter;

	private AdView adView;

	/**
	 * Keeps database order and builds a new list of the categories whose lower-cased text contains
	 * the lower-cased query. For example, "ANI" becomes "ani" and matches a category text
	 * "Animals". A blank or whitespace-only query returns the full list itself, and a null query
	 * throws on trim.
	 */
	private ArrayList<IndexedText> filterCategories(String text) {
		if (text.trim().isEmpty())
			return categories;
		ArrayList<IndexedText> selected = new ArrayList<IndexedText>();
		for (IndexedText cat : categories) {
			if (cat.text.toLowerCase().contains(text.toLowerCase())) {
				selected.add(cat);
			}
		}
		return selected;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Relies on AppUtils.idiomsDb being open already, which onCreateView does before calling this.
	 */
	private void loadCategories() {
		categories = AppUtils.idiomsDb.getCategories();
	}

	/**
	 * Creates the banner in code inside the adViewContainer layout and hides it if loading fails.
	 * NoClassDefFoundError is an Error rather than an Exception, so it needs its own catch to keep
	 * a missing ads class from crashing view creation. The null checks cover a failure thrown
	 * before adView is assigned.
	 */
	private void loadBannerAd(View v) {
		try {
			LinearLayout adContainer = v
					.findViewById(R.id.adViewContainer);
			adView = new AdView(activity);
			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					adView.setVisibility(View.GONE);
				}
			});

			// Visible from the start; the listener hides it again if the load fails.
			adView.setVisibility(View.VISIBLE);
			adContainer.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			// The size is set before loadAd, since the ads library requires an AdView to have a
			// size before it loads.
			AdSize adSize = AppUtils.getAdSize(activity);
			adView.setAdSize(adSize);
			adView.loadAd(adRequest);
		} catch (NoClassDefFoundError e) {
			if (adView != null)
				adView.setVisibility(View.GONE);
		} catch (Exception ex) {
			if (adView != null)
				adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the adapter field with a new adapter each time. When filter is false, query is
	 * ignored.
	 */
	private void updateCategoryList(boolean filter, String query) {
		// Each branch sets a new adapter, which resets the list's scroll position.
		if (filter) {
			ArrayList<IndexedText> selectedCategories = filterCategories(query);

			adapter = new CategoryAdapter(activity,
					R.layout.row_idiom_category, selectedCategories);
			listView.setAdapter(adapter);
		} else {
			adapter = new CategoryAdapter(activity,
					R.layout.row_idiom_category, categories);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Needs selectedCategory to be non-null. It sets the shared forceRefresh flag, then passes the
	 * category index and text under the keys category_id and cat_name.
	 */
	private void openCategoryIdioms() {
		AppUtils.forceRefresh = true;
		Bundle args = new Bundle();
		args.putInt("category_id", selectedCategory.index);
		args.putString("cat_name", selectedCategory.text);
		((MainActivity) activity).navigateTo(IdiomListFragment.class, "", args);
	}

	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		activity = (FragmentActivity) c;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment would not receive onCreateOptionsMenu and no search item
		// would appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_lessonlookup, menu);
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		// Built from the action bar's themed context so the field matches the bar's styling. This
		// needs getSupportActionBar to be non-null.
		SearchView searchView = new SearchView(((MainActivity) activity)
				.getSupportActionBar().getThemedContext());

		searchItem
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		searchItem.setActionView(searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				updateCategoryList(true, query);
				// The list is filtered only on submit; text cleared after a search (also on collapse)
				// shows it all again.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// A count below the full size means a filtered list is on screen, so only then is
				// the full list restored. For example, with 40 categories filtered to 3, clearing
				// the text gives 3 < 40 and a rebuild, while clearing an unfiltered list does
				// nothing.
				if (newText.isEmpty() && listView.getCount() < categories.size())
					updateCategoryList(false, "");
				return false;
			}
		});
		// Shows the field expanded instead of as a search icon.
		searchView.setIconifiedByDefault(false);
		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}

		});
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			// Returning true from both callbacks lets the item collapse and expand.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_idiom_categories,
				container, false);
		((MainActivity) activity).setActionBarTitle("Idiom Categories");

		AppUtils.openIdiomsDb(activity);

		listView = v.findViewById(R.id.lstList);
		// Hides the soft keyboard on any touch of the list. Returning false lets the list still
		// scroll and handle clicks, and errors such as getContext returning null are ignored.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				try {
					InputMethodManager inputManager = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Hide soft keyboard first
				} catch (Exception ex) {
				}
				return false;
			}
		});
		loadCategories();

		updateCategoryList(false, "");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				// Reads from the current adapter, so the position refers to the filtered list when
				// one is shown.
				selectedCategory = (IndexedText) listView
						.getItemAtPosition(i);
				openCategoryIdioms();
			}
		});
		loadBannerAd(v);
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the list it was built with, whether that is the full list or a filtered one.
	 */
	private class CategoryAdapter extends ArrayAdapter<IndexedText> {
		private ArrayList<IndexedText> categories;

		public CategoryAdapter(Context context, int textViewResourceId,
				ArrayList<IndexedText> categories) {
			super(context, textViewResourceId, categories);

			this.categories = categories;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new row_idiom_category row and puts the category text into
			// txtTitle. A null entry leaves the row as inflated.
			View v = vi.inflate(R.layout.row_idiom_category, null);
			IndexedText category = categories.get(position);
			if (category != null) {
				TextView catName = v.findViewById(R.id.txtTitle);

				catName.setText(category.text);
			}
			return v;
		}
	}

}

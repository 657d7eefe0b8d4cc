/*
 * Shows the irregular verbs from the words database in a searchable list. Each row has the base
 * form plus an HTML block with the other forms. Search filters on base form when a query is
 * submitted and restores the full list when the text is cleared. Tapping a verb first shows an
 * interstitial ad if one is loaded, then opens VerbDetailFragment with the verb id once the ad is
 * dismissed or fails to show; with no ad loaded, the details open at once. One interstitial is
 * requested each time the view is created, and the banner is destroyed with the view.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.IrregularVerb;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

public class IrregularVerbsFragment extends Fragment {
	
	public interface Listener {
	}
	
	private Listener listener;
	/**
	 * Set in onAttach and cast to MainActivity wherever the title, the action bar or navigation is
	 * needed.
	 */
	private FragmentActivity activity;
	
	private ListView listView;
	
	/**
	 * Filled in onCreateView after the words database is opened.
	 */
	private ArrayList<IrregularVerb> verbs;
	/**
	 * Set on a row click and read by openVerbDetails, which may run only later, when the
	 * interstitial is dismissed.
	 */
	private IrregularVerb selectedVerb;
	
	private AdView adView;
	/**
	 * Holds a loaded ad, or null before loading, after a failed load, or once an ad has shown; the
	 * row click handler checks it.
	 */
	private InterstitialAd interstitialAd;
	
		/**
		 * Reuses convertView when one is given and inflates row_iv only when it is null.
		 */
		private class VerbAdapter extends ArrayAdapter<IrregularVerb> {
		    private ArrayList<IrregularVerb> verbs;

			public VerbAdapter(Context context,
		            int textViewResourceId, ArrayList<IrregularVerb> verbs) {
		        super(context, textViewResourceId, verbs);
		        
		        this.verbs = verbs;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View v = convertView;
		        if (v == null) {
		            LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.row_iv, null);
		        }
		        IrregularVerb verb = verbs.get(position);
		        if (verb != null) {
		                TextView infinitive = v.findViewById(R.id.toptext);
		                TextView verbDetails = v.findViewById(R.id.bottomtext);
		               
		                infinitive.setText(verb.baseForm);
		                // Html.fromHtml turns the font color tags and line breaks into styled
		                // text.
		                verbDetails.setText(Html.fromHtml(formatVerbDetails(verb)));
		        }
		        return v;
		    }
		}
	/**
	 * Builds four labelled lines, each form wrapped in a blue font tag, and ends with "...". For
	 * example, a past simple of "went" gives "Past Simple: <font color='Blue'>went</font><br />".
	 */
	private String formatVerbDetails(IrregularVerb verb)
	{
		String html;
		html = "Past Simple: <font color='Blue'>" + verb.pastSimple + "</font><br />";
		html += "Past Participle: <font color='Blue'>" + verb.pastParticiple + "</font><br />";
		html += "3rd Person Singular: <font color='Blue'>" + verb.thirdPerson + "</font><br />";
		html += "Present Participle: <font color='Blue'>" + verb.presentParticiple + "</font><br>";
		html += "...";
		return html;
	}
	/**
	 * Matches the base form only, as a case-insensitive substring, in database order. For example,
	 * "RI" becomes "ri" and matches "ride". A blank query returns the full list object itself.
	 */
	private ArrayList<IrregularVerb> filterVerbs(String text) {
		if (text.trim().isEmpty())
			return verbs;
		ArrayList<IrregularVerb> selected = new ArrayList<IrregularVerb>();
		for (IrregularVerb v : verbs) {
			if (v.baseForm.toLowerCase().contains(text.toLowerCase())) {
				selected.add(v);
			}
		}
		return selected;
	}
	/**
	 * The load runs asynchronously; its callback stores the ad or clears the field. Exceptions are
	 * swallowed so that an ad problem does not stop the list from showing.
	 */
	private void loadInterstitialAd() {
		try 
		{
		   AdRequest adRequest = new AdRequest.Builder().build();
		   InterstitialAd.load(this.activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
		       @Override
		       public void onAdFailedToLoad (LoadAdError error)
		       {
		            interstitialAd = null;
		       }
		       @Override
		       public void onAdLoaded (InterstitialAd ad)
		       {
		            interstitialAd = ad;
		       }
		   });
		} 
		catch (Exception ex) 
		{
		}
	}
	/**
	 * Creates the banner in code inside adViewContainer and hides it on a failed load or on any
	 * throwable caught here, including NoClassDefFoundError.
	 */
	private void loadBannerAd(View v) {
		try {
			LinearLayout adContainer = v.findViewById(R.id.adViewContainer);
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

		    adView.setVisibility(View.VISIBLE);
		    adContainer.addView(adView); 
		    AdRequest adRequest = new AdRequest.Builder().build();
		    AdSize adSize = AppUtils.getAdSize(activity);
		    adView.setAdSize(adSize);
		    adView.loadAd(adRequest);
		} catch (NoClassDefFoundError e) {
		    if (adView != null) adView.setVisibility(View.GONE);
		} catch (Exception ex) {
			if (adView != null) adView.setVisibility(View.GONE);
		}
	}
	/**
	 * Creates a new adapter on every call. When filter is false, query is ignored and the full
	 * list is shown.
	 */
	private void updateVerbList(boolean filter, String query) {
		// Any exception is swallowed, which leaves the previous adapter in place.
		try 
		{
			if (filter) 
			{
				ArrayList<IrregularVerb> selectedVerbs = filterVerbs(query);
			    VerbAdapter adapter = new VerbAdapter(activity,
						R.layout.row_iv, selectedVerbs);
				listView.setAdapter(adapter);
			} 
			else 
			{	
				VerbAdapter adapter = new VerbAdapter(activity,
						R.layout.row_iv, verbs);
				listView.setAdapter(adapter);
			}
		} 
		catch (Exception ex) { }
	}
	
	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		activity = (FragmentActivity) c;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater){
	    inflater.inflate(R.menu.menu_lessonlookup, menu);
	    MenuItem searchItem = menu.findItem(R.id.menu_search);
	    SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());
	   
	    // MenuItemCompat's static helpers set the show flags and the action view on the item.
	    MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	   
	    MenuItemCompat.setActionView(searchItem, searchView);
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

	    	  @Override
	    	  public boolean onQueryTextSubmit(String query) {
	    		  // The list is filtered only on submit; text cleared after a search (also on
	    		  // collapse) shows it all again. Returning false leaves the default submit
	    		  // handling to SearchView.
	    		  updateVerbList(true, query);
	    		  return false;
	    	  }

	    	  @Override
	    	  public boolean onQueryTextChange(String newText) {
	    	    // A count below the full size means a filter is showing; only then is the full
	    	    // list rebuilt.
	    	    if (newText.isEmpty() && listView.getCount() < verbs.size())
	    	      updateVerbList(false, "");
	    	    return false;
	    	  }
	    	});
	    searchView.setIconifiedByDefault(false);
	    searchView.setOnSearchClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View view) 
			{
			}
	    	
	    });
	    // Returning true lets the search item collapse and expand.
	    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener()
	    {
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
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
		View v = inflater.inflate(R.layout.fragment_iv, container, false);
		((MainActivity) activity).setActionBarTitle("Irregular Verbs");
		
		listView = v.findViewById(R.id.lstList);
		// Hides the keyboard on any touch, and returns false so scrolling and clicks still work.
		listView.setOnTouchListener(new View.OnTouchListener()
			{

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				try {
		    		InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			   		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			   		//Hide soft keyboard first
			   	} catch (Exception ex) {}
			    return false;
			}
		});
		// The database must be open before getIrregularVerbs is called; it is opened with the
		// application context.
		AppUtils.openWords2Db(activity.getApplicationContext());
		verbs = AppUtils.words2Db.getIrregularVerbs();
		
		updateVerbList(false, "");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
		    	// The position refers to the current adapter, so it points into the filtered list
		    	// when one is shown.
		    	selectedVerb = (IrregularVerb) listView.getItemAtPosition(i);
		    	// Show the interstitial first if one is loaded
		    	if (interstitialAd != null)
		    	{
		    		showInterstitialAd();
		    	}
		    	else 
		    	{
		    		openVerbDetails();
		    	}
		    }
		  });
		// Until this load finishes, or if it fails, clicks go straight to the details screen.
		loadInterstitialAd();
		loadBannerAd(v);
		return v;
	}
	/**
	 * The callback is registered before show so that every outcome reaches it. Both dismissal and
	 * a failure to show lead to openVerbDetails.
	 */
	private void showInterstitialAd()
	{
		if (interstitialAd != null)
		{
			// The field is cleared once the ad shows, since an interstitial is shown only once;
			// the dismiss callback still runs because the ad object holds it. Dismissal, or a
			// failure to show, opens the details.
			interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
			{
				 @Override
			     public void onAdDismissedFullScreenContent () 
			     {
			          interstitialAd = null;
			          openVerbDetails();
			     }
			     @Override
			     public void onAdFailedToShowFullScreenContent (AdError error) 
			     {
			          interstitialAd = null;
			          openVerbDetails();
			     }
			     @Override
			     public void onAdShowedFullScreenContent () 
			     {
			          interstitialAd = null;
			     }
			});
			interstitialAd.show(activity);
			
		}
	}
	/**
	 * Needs selectedVerb to be set. It passes the verb id under the key ROWID and sets the shared
	 * forceRefresh flag before navigating.
	 */
	private void openVerbDetails()
	{
		Bundle args = new Bundle();
		args.putInt("ROWID", selectedVerb.id);
		
		AppUtils.forceRefresh =true;
		((MainActivity) activity).navigateTo(VerbDetailFragment.class, "", args);
	}
	/**
	 * adView stays null when loadBannerAd throws before creating it, so the destroy call is
	 * guarded.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each new view builds its own banner.
		if (adView != null) adView.destroy();
	}
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
}

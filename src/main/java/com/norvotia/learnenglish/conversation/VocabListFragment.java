/*
 * Shows vocabulary word lists in four swipeable tabs, with a banner ad and a microphone permission
 * request. onCreateView reads the Level argument into the static AppUtils.currentIndex, builds a
 * ViewPager whose VocabPagerAdapter creates one WordListFragment per tab, and posts the tab setup
 * so it runs after onCreateView returns. The posted task selects the requested tab only the first
 * time and otherwise restores AppUtils.selectedTab, which the tab listener updates on every
 * selection. The host must be MainActivity, stored by onAttach before the view is built.
 */
package com.norvotia.learnenglish.conversation;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.tabs.TabLayout;

public class VocabListFragment extends Fragment implements View.OnClickListener {
    
    /**
     * Makes the jump to the tab from the Level argument happen only once. After that, the tab
     * stored in AppUtils.selectedTab is restored.
     */
    private boolean tabSelected = false;

    private FragmentActivity activity;
    private ViewPager viewPager;
    private VocabCallback callback;
    private AdView adView;

    /**
     * The order fixes page positions: the adapter uses the index both for the title and as the
     * wordset number, so Daily Life is set 0 and TOEFL set 3.
     */
    private String[] tabTitles = {
            "Daily Life",
            "IELTS",
            "TOEIC",
            "TOEFL"
    };

    public VocabListFragment() {
        // Required empty public constructor
    }

    /**
     * Asks for RECORD_AUDIO with request code 1 only while AppUtils.hasPermissions reports it
     * missing; ActivityCompat delivers the answer to the activity's onRequestPermissionsResult.
     */
    private void requestAudioPermission() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};

        if (!AppUtils.hasPermissions(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_vocablist, container, false);

        // Set the action bar title
        ((MainActivity) activity).setActionBarTitle("Vocabulary");

        // Tab to preselect, taken from the "Level" argument (100 maps to the first tab)
        AppUtils.currentIndex = -1;
        // getArguments must not be null, so callers have to pass a Bundle; a negative Level leaves
        // currentIndex at -1, which sends the posted task to the saved tab.
        if (getArguments().getInt("Level") >= 0)
            AppUtils.currentIndex = getArguments().getInt("Level");

        // Level 100 becomes index 0 (Daily Life), while for example Level 2 stays 2 (TOEIC).
        if (AppUtils.currentIndex == 100) {
            AppUtils.currentIndex = 0;
        }

        viewPager =  v.findViewById(R.id.pager);
        final TabLayout tabLayout =  v.findViewById(R.id.tabLayout);

        // The child fragment manager ties the page fragments to this fragment; the page count
        // equals the number of titles.
        VocabPagerAdapter adapter = new VocabPagerAdapter(getChildFragmentManager(), tabTitles.length);
        viewPager.setAdapter(adapter);

        // Posting defers setupWithViewPager and the tab selection to the tab layout's message
        // queue, after onCreateView has returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                // Select the requested tab once, afterwards the last selected one
                if (AppUtils.currentIndex >= 0 && !tabSelected) {
                    // tabSelected lives on the fragment instance, so when the same fragment
                    // rebuilds its view the Level tab is not forced again and the saved tab is
                    // restored.
                    tabSelected = true;
                    // The index must be below the tab count, otherwise getTabAt returns null;
                    // Levels 0 to 3 and 100 are in range.
                    tabLayout.getTabAt(AppUtils.currentIndex).select();
                } else {
                    // AppUtils.selectedTab is static and written by the selection listener, so
                    // it keeps the last tab across visits to this screen.
                    tabLayout.getTabAt(AppUtils.selectedTab).select();
                }
            }
        });

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Remember the chosen tab and show its page
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Written on every selection, including the one made by the posted task, so a
                // later visit can restore this tab.
                AppUtils.selectedTab = tab.getPosition();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        loadAdBanner(v);

        // Checked here and again inside requestAudioPermission, so the request is made only while
        // the permission is missing.
        if (!AppUtils.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            requestAudioPermission();
        }
        return v;
    }

    /**
     * A new AdView in adViewContainer, visible at once, sized by AppUtils.getAdSize before loadAd,
     * and hidden by the listener or the catch blocks when no ad can load.
     */
    private void loadAdBanner(@NonNull View v) {
    try {
        LinearLayout container =  v.findViewById(R.id.adViewContainer);
        adView = new AdView(activity);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        adView.setVisibility(View.VISIBLE);

        container.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = AppUtils.getAdSize(activity);
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        } catch (NoClassDefFoundError err) {
            if (adView != null) adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView != null) adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    // Each new view builds its own banner
    @Override
    public void onDestroyView() {
        // Releases the AdView after the base class tears down the view; adView keeps the destroyed
        // instance until loadAdBanner replaces it.
        super.onDestroyView();
        if (adView != null) adView.destroy();
    }

    // Drops the callback reference
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onClick(View v) {
    }

    public interface VocabCallback {
    }

    /**
     * A non-static inner class, so getPageTitle can read the enclosing fragment's tabTitles.
     */
    public class VocabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Set from tabTitles.length and must not exceed it, since getPageTitle indexes that array
         * by position.
         */
        int pageCount;

        public VocabPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        // Number of pages
        @Override
        public int getCount() {
            return pageCount;
        }

        // Title of the page at the given position
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        // Word list fragment for the page at the given position
        @Override
        public Fragment getItem(int position) {
            // Cases 0 to 4 all build a WordListFragment whose wordset equals the position, for
            // example the TOEIC page at position 2 gets wordset 2; any other position returns null
            // with no arguments set.
            Fragment fragment = null;
            int setId = 0;
            Bundle bundle = new Bundle();

            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                {
                    fragment = new WordListFragment();
                    setId = position;
                }
                break;
            }

            if (fragment != null) {
                bundle.putInt("wordset", setId);
                fragment.setArguments(bundle);
            }
            return fragment;
        }
    }
}

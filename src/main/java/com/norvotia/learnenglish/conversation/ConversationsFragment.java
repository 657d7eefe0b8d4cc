/*
 * Shows a two-page tabbed ViewPager for listening practice, plus a banner ad. The nested adapter
 * builds each page fragment with its arguments. On first display onCreateView picks the starting
 * tab from the "Level" argument, and afterwards from AppUtils.selectedTab. The static fields
 * AppUtils.currentIndex and AppUtils.selectedTab are shared state: onCreateView writes the first,
 * the tab listener writes the second, and the posted runnable reads both. The view must be
 * inflated before loadAd runs, and onDestroyView destroys the ad view that loadAd created.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.google.android.material.tabs.TabLayout;

public class ConversationsFragment extends Fragment implements View.OnClickListener {
    private FragmentActivity activity;
    private Listener listener;
    private ViewPager viewPager;

    public interface Listener {
    }

    /**
     * Not reset in onCreateView, so while this fragment instance lives, a recreated view restores
     * AppUtils.selectedTab rather than applying the "Level" argument again.
     */
    private boolean levelApplied = false;

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no fragment yet in the child
     * fragment manager, so each page is built once and then reused while that manager holds it.
     */
    public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        int pageCount;

        public TabPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.pageCount = tabCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes tabTitles directly; positions stay in range because pageCount is given
            // tabTitles.length.
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            // Position 0 is the "Short Stories" page (LessonType 0, Category "0", every story) and
            // position 1 is "Famous Persons" (LessonType 8, with no Category).
            switch (position) {
                case 0: {
                    fragment = new ShortLessonLookupFragment2();
                    args.putInt("LessonType", 0);
                    args.putString("Category", "0");
                    args.putString("Topic", "");
                    args.putString("Title", tabTitles[position]);
                    break;
                }
                case 1: {
                    fragment = new FamousPeopleFragment();
                    args.putInt("LessonType", 8);
                    break;
                }
                default:
                    // With pageCount 2, only positions 0 and 1 are requested; any other position
                    // returns null before arguments are set.
                    return null;
            }
            args.putInt("Favorite", 0);
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; onCreateView further casts it to MainActivity.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private String[] tabTitles = new String[]{"Short Stories", "Famous Persons"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_conversations, container, false);

        ((MainActivity) activity).setActionBarTitle("Listening Practice");

        // Reset to -1 first, so a negative "Level" leaves no tab preselected. A level of 100, or
        // any other level past the last tab, maps to the first tab.
        AppUtils.currentIndex = -1;
        // getArguments() must not be null here, and a missing "Level" reads as 0. Example: Level 1
        // gives tab 1, Level -1 leaves -1, and Level 5 becomes 0 below.
        if (getArguments().getInt("Level") >= 0)
            AppUtils.currentIndex = getArguments().getInt("Level");
        if (AppUtils.currentIndex >= tabTitles.length)
            AppUtils.currentIndex = 0;

        viewPager = view.findViewById(R.id.pager);
        final TabLayout tabLayout = view.findViewById(R.id.tabLayout);

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), tabTitles.length);
        viewPager.setAdapter(adapter);

        // Posted so it runs after the view is attached; setupWithViewPager creates one tab per
        // adapter page, and only then can getTabAt return a tab to select.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                // The requested level is selected only once, afterwards the last selected tab
                if (AppUtils.currentIndex < 0 || levelApplied)
                    tabLayout.getTabAt(AppUtils.selectedTab).select();
                else {
                    levelApplied = true;
                    tabLayout.getTabAt(AppUtils.currentIndex).select();
                }
            }
        });

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Swiping moves the tab indicator through this listener, while the tab listener below
        // moves the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stores the chosen tab in AppUtils.selectedTab. A later visit reopens this tab
                // once the requested level has already been applied.
                AppUtils.selectedTab = tab.getPosition();
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        loadAd(view);

        return view;
    }
    private com.google.android.gms.ads.AdView adView;

    /**
     * Creates the banner in code and adds it, visible, to adViewContainer. It then sets the size
     * from AppUtils.getAdSize and requests an ad; the listener hides the banner on failure and
     * shows it once loaded.
     */
    private void loadAd(View view) {
        try {
            LinearLayout layout = view.findViewById(R.id.adViewContainer);

            adView = new com.google.android.gms.ads.AdView(activity);

            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {

                    adView.setVisibility(View.GONE);
                    // Code to be executed when an ad request fails.
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    // Code to be executed when an ad finishes loading.
                }
            });

            adView.setVisibility(View.VISIBLE);
            layout.addView(adView);

            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

            com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(activity);
            // Set the adSize for the publisher ad view.
            adView.setAdSize(adSize);

            // The size is set before loadAd, as the Mobile Ads SDK requires.
            adView.loadAd(adRequest);

        } catch (NoClassDefFoundError ex) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch;
            // either way a created adView is hidden.
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception exception) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroyView() {
        // adView stays null if loadAd failed before creating it.
        if (adView != null)
            adView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}

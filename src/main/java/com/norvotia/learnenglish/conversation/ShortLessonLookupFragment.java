/*
 * Lists lessons from AppUtils.learnEnglishDb, picked by the LessonType argument, lets the user
 * filter them from a search box in the action bar, and opens the tapped lesson in a detail screen.
 * onCreateView loads the list and attaches a LessonAdapter through populateList, which the search
 * listeners call again to swap between a filtered list and the full one. A tap stores the lesson
 * in selectedLesson and selectedLessonNumber and redraws the rows so the adapter marks it read. It
 * then shows the interstitial if one has loaded, whose callbacks later call openSelectedLesson, or
 * calls openSelectedLesson at once. A banner ad and one interstitial load start when the view is
 * built.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.graphics.Typeface;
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
import com.norvotia.learnenglish.entities.LearningItem;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

public class ShortLessonLookupFragment extends Fragment {
    private ListView listView;
    private ArrayList<LearningItem> lessons;
    private LessonAdapter adapter;
    private FragmentActivity activity;
    private LessonCallback callback;
    private boolean favoritesOnly;
    /**
     * Holds a loaded interstitial until it is shown; null while none is ready.
     */
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    private LearningItem selectedLesson;
    /**
     * -1 means no lesson has been tapped yet; only lessons numbered above 0 open.
     */
    private int selectedLessonNumber = -1;

    /**
     * Matches case-insensitively on the whole lesson text, which can include the "|" read suffix
     * that LessonAdapter adds. A blank or all-space query returns the lessons list itself, not a
     * copy. Example: "tea" matches both "Tea Time" and "Green TEA|1".
     */
    private ArrayList<LearningItem> filterLessons(String query) {
        if (query.trim().isEmpty()) {
            return lessons;
        }

        ArrayList<LearningItem> filtered = new ArrayList<>();
        for (LearningItem lesson : lessons) {
            if (lesson.text.toLowerCase().contains(query.toLowerCase())) {
                filtered.add(lesson);
            }
        }
        return filtered;
    }

    /**
     * Compares case-insensitively, so "newsreport" also gives "News Report"; a category with no
     * match comes back unchanged.
     */
    private String toDisplayName(String category) {
        if (category.equalsIgnoreCase("6MinuteEnglish")) {
            return "6 Minute English";
        }
        if (category.equalsIgnoreCase("6MinuteVocabulary1")) {
            return "6 Minute Vocab (Lower-Inter)";
        }
        if (category.equalsIgnoreCase("6MinuteGrammar1")) {
            return "6 Minute Grammar (Lower-Inter)";
        }
        if (category.equalsIgnoreCase("6MinuteVocabulary2")) {
            return "6 Minute Vocabulary (Inter)";
        }
        if (category.equalsIgnoreCase("6MinuteGrammar2")) {
            return "6 Minute Grammar (Inter)";
        }
        if (category.equalsIgnoreCase("NewsReport")) {
            return "News Report";
        }
        if (category.equalsIgnoreCase("TheEnglishWeSpeak")) {
            return "The English We Speak";
        }
        if (category.equalsIgnoreCase("EnglishAtWork")) {
            return "English At Work";
        }
        if (category.equalsIgnoreCase("ExpressEnglish")) {
            return "Express English";
        }
        if (category.equalsIgnoreCase("TalkingBusiness")) {
            return "Talking Business";
        }
        if (category.equalsIgnoreCase("wordsinthenews")) {
            return "Words In The News";
        }
        return category;
    }

    /**
     * Loading runs in the background, and interstitialAd is set only once an ad arrives, so taps
     * made before then open lessons directly. The load is started once, from onCreateView.
     */
    private void loadInterstitialAd() {
        try {
            AdRequest request = new AdRequest.Builder().build();
            InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", request, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Builds the banner in code inside adViewContainer, sizes it with AppUtils.getAdSize and hides
     * it when loading fails. NoClassDefFoundError needs its own catch because it is an Error, not
     * an Exception.
     */
    private void setupBannerAd(View view) {
        try {
            LinearLayout bannerLayout = view.findViewById(R.id.adViewContainer);
            bannerAd = new AdView(activity);
            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    bannerAd.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    bannerAd.setVisibility(View.VISIBLE);
                }
            });
            bannerAd.setVisibility(View.VISIBLE);
            bannerLayout.addView(bannerAd);
            AdRequest request = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getAdSize(activity);
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(request);
        } catch (NoClassDefFoundError e) {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new adapter on each call. A search shows a new filtered list, so row positions then
     * refer to that list; a non-search call, made at start and when the search closes, shows the
     * full lessons list again. Exceptions are dropped.
     */
    private void populateList(boolean isSearching, String query) {
        try {
            if (isSearching) {
                ArrayList<LearningItem> filtered = filterLessons(query);
                adapter = new LessonAdapter(activity, R.layout.row_shortlesson_2, filtered);
                listView.setAdapter(adapter);
            } else {
                adapter = new LessonAdapter(activity, R.layout.row_shortlesson_2, lessons);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The lesson opens from the dismiss and the failure callbacks. Each path clears the field, so a
     * loaded ad is shown at most once and later taps skip the ad.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    openSelectedLesson();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    interstitialAd = null;
                    openSelectedLesson();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
            // The callback is set before show so the ad's dismiss and failure events reach it.
            interstitialAd.show(activity);
        }
    }

    /**
     * Opens nothing unless the lesson number is positive. For any LessonType but 99 it forwards
     * that type and the read flag that getView last set. For favorites (99), the lesson's position
     * picks the target: 1 opens ConversationDetailFragment, and 2, 3, 4 and 5 open
     * LessonDetailFragment with type 0, 8, 1 and 2; other positions do nothing. Example: a
     * favorite with position 3 and number 12 opens lesson 12 as type 8. Any exception is dropped
     * and the list stays shown.
     */
    private void openSelectedLesson() {
        try {
            if (selectedLesson.number > 0) {
                Bundle bundle;
                if (getArguments().getInt("LessonType") != 99) {
                    bundle = new Bundle();
                    bundle.putInt("LessonID", selectedLesson.number);
                    bundle.putInt("LessonType", getArguments().getInt("LessonType"));
                    bundle.putBoolean("Read", selectedLesson.flagged);
                    AppUtils.forceRefresh = true;
                    ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_DETAIL", bundle);
                } else if (selectedLesson.position == 1) {
                    bundle = new Bundle();
                    bundle.putInt("LessonID", selectedLesson.number);
                    AppUtils.forceRefresh = true;
                    ((MainActivity) activity).navigateTo(ConversationDetailFragment.class, "SHORT_LESSON_DETAIL", bundle);
                } else if (selectedLesson.position == 2) {
                    bundle = new Bundle();
                    bundle.putInt("LessonID", selectedLesson.number);
                    bundle.putInt("LessonType", 0);
                    AppUtils.forceRefresh = true;
                    ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_DETAIL", bundle);
                } else if (selectedLesson.position == 3) {
                    bundle = new Bundle();
                    bundle.putInt("LessonID", selectedLesson.number);
                    bundle.putInt("LessonType", 8);
                    AppUtils.forceRefresh = true;
                    ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_DETAIL", bundle);
                } else if (selectedLesson.position == 4) {
                    bundle = new Bundle();
                    bundle.putInt("LessonID", selectedLesson.number);
                    bundle.putInt("LessonType", 1);
                    AppUtils.forceRefresh = true;
                    ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_DETAIL", bundle);
                } else if (selectedLesson.position == 5) {
                    bundle = new Bundle();
                    bundle.putInt("LessonID", selectedLesson.number);
                    bundle.putInt("LessonType", 2);
                    AppUtils.forceRefresh = true;
                    ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_DETAIL", bundle);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The SearchView is built on the action bar's themed context so it follows the bar's
        // styling, and it becomes the search item's action view.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                populateList(true, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        
        // Shows the search field open rather than as an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                populateList(false, "");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shortlessonlookupfooter, container, false);
        
        // The arguments bundle must be set before this runs. Type 0 keeps the current title; other
        // types show the category's display name.
        if (getArguments().getInt("LessonType") != 0) {
            ((MainActivity) activity).setActionBarTitle(toDisplayName(getArguments().getString("Category")));
        }
        
        listView = view.findViewById(R.id.lstList);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) 
                        getActivity().getSystemService(FragmentActivity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                }
                return false;
            }
        });

        favoritesOnly = false;
        if (getArguments().getInt("Favorite") == 1) {
            favoritesOnly = true;
        }
        // Set after the category title, so in favorites mode Favorite is the title shown.
        if (favoritesOnly) {
            ((MainActivity) activity).setActionBarTitle("Favorite");
        }

        // Opened before the queries below, which read through AppUtils.learnEnglishDb.
        AppUtils.openLearnEnglishDb(activity.getApplicationContext());
        
        // Type 99 loads favorites whatever the Favorite flag says; types 0, 1 and 2 pass
        // favoritesOnly, and 1 and 2 also pass the category. Any other type does not assign
        // lessons.
        if (getArguments().getInt("LessonType") == 99) {
            lessons = AppUtils.learnEnglishDb.getFavorites();
        } else if (getArguments().getInt("LessonType") == 0) {
            lessons = AppUtils.learnEnglishDb.getListening1Lessons(favoritesOnly);
        } else if (getArguments().getInt("LessonType") == 1) {
            lessons = AppUtils.learnEnglishDb.getVoaLessons(getArguments().getString("Category"), favoritesOnly);
        } else if (getArguments().getInt("LessonType") == 2) {
            lessons = AppUtils.learnEnglishDb.getBbcLessons(getArguments().getString("Category"), favoritesOnly);
        }

        populateList(false, "");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the current adapter, so after a search the position refers to the
                // filtered list.
                LearningItem lesson = (LearningItem) listView.getItemAtPosition(position);
                selectedLesson = lesson;
                // The lesson number, not the row, so a new search or list marks the same lesson.
                selectedLessonNumber = lesson.number;
                // Redraws the rows so getView marks the tapped lesson read.
                adapter.notifyDataSetChanged();
                
                if (interstitialAd != null) {
                    showInterstitialAd();
                } else {
                    openSelectedLesson();
                }
            }
        });

        loadInterstitialAd();
        setupBannerAd(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    public interface LessonCallback {
    }

    private class LessonAdapter extends ArrayAdapter<LearningItem> {
        private ArrayList<LearningItem> items;

        public LessonAdapter(Context context, int resourceId, ArrayList<LearningItem> items) {
            super(context, resourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled without a holder, so the text view is looked up on every bind.
            View view = convertView;
            
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                        FragmentActivity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_shortlesson_2, null);
            }
            
            LearningItem lesson = items.get(position);
            if (lesson != null) {
                TextView text = view.findViewById(R.id.toptext);
                // A second "|" field marks the lesson read. Read rows are normal and unread rows
                // bold.
                String[] fields = lesson.text.split("\\|");
                text.setText(fields[0]);

                if (lesson.text.split("\\|").length > 1) {
                    text.setTypeface(null, Typeface.NORMAL);
                    // openSelectedLesson sends this flag as Read.
                    lesson.flagged = true;
                } else {
                    text.setTypeface(null, Typeface.BOLD);
                    lesson.flagged = false;
                }

                // Mark the tapped row as read
                if (selectedLessonNumber >= 0 && lesson.number == selectedLessonNumber) {
                    text.setTypeface(null, Typeface.NORMAL);
                    lesson.flagged = true;
                    // The length check appends "|1" only once, so later binds of the same row
                    // leave the text alone. Example: "Daily Talk" becomes "Daily Talk|1", still
                    // shown as "Daily Talk" but in normal weight.
                    if (lesson.text.split("\\|").length == 1) {
                        lesson.text = lesson.text + "|1";
                    }
                }
            }
            return view;
        }
    }
}

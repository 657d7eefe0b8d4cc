/*
 * Shows a list of story topics and opens the short-lesson list filtered to the tapped topic, with
 * a banner ad under the rows. onAttach keeps the host as the activity field, and onCreateView and
 * openLesson cast it to MainActivity, so the host must be that class and onAttach must run before
 * the view is built. onCreateView wires every topic row to onClick, which turns the row id into a
 * short tag code and a display caption and passes both to openLesson. openLesson raises the shared
 * AppUtils.forceRefresh flag and navigates to ShortLessonLookupFragment2 with the topic in a
 * Bundle.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class StoryTagsFragment extends Fragment implements View.OnClickListener {

    private FragmentActivity activity;
    private StoryTagsCallback callback;
    /**
     * Banner created by loadAdBanner for the current view and released in onDestroyView; null
     * until the first view is built.
     */
    private AdView adView;

    public StoryTagsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts this fragment into the options menu; onCreateOptionsMenu adds no items and only
        // calls the base class.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_story_tags, container, false);

        // Set the action bar title
        MainActivity mainActivity = (MainActivity) activity;
        // The cast needs a MainActivity host; activity is set in onAttach, which the framework
        // calls before onCreateView.
        mainActivity.setActionBarTitle("Topics");

        // Add click listeners to buttons
        v.findViewById(R.id.relAllStories).setOnClickListener(this);
        // Each row id registered here needs a matching case in onClick, or its taps reach the
        // default branch and do nothing.
        v.findViewById(R.id.relAnimal).setOnClickListener(this);
        v.findViewById(R.id.relArt).setOnClickListener(this);
        v.findViewById(R.id.relAstronomy).setOnClickListener(this);
        v.findViewById(R.id.relEnvironment).setOnClickListener(this);
        v.findViewById(R.id.relEntertainment).setOnClickListener(this);
        v.findViewById(R.id.relFinance).setOnClickListener(this);
        v.findViewById(R.id.relFood).setOnClickListener(this);
        v.findViewById(R.id.relFruit).setOnClickListener(this);
        v.findViewById(R.id.relGeography).setOnClickListener(this);
        v.findViewById(R.id.relHistory).setOnClickListener(this);
        v.findViewById(R.id.relJob).setOnClickListener(this);
        v.findViewById(R.id.relLandmark).setOnClickListener(this);
        v.findViewById(R.id.relNature).setOnClickListener(this);
        v.findViewById(R.id.relScience).setOnClickListener(this);
        v.findViewById(R.id.relSport).setOnClickListener(this);
        v.findViewById(R.id.relTechnology).setOnClickListener(this);

        // Called after the rows are wired, and loadAdBanner catches its own failures, so an ad
        // problem cannot leave rows without listeners.
        loadAdBanner(v);
        return v;
    }

    private void loadAdBanner(@NonNull View v) {
        try {
            LinearLayout container = v.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // The listener hides the banner when loading fails, so no empty strip stays on screen,
            // and shows it again when an ad arrives.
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
            // The size must be set before loadAd, as the Google Mobile Ads SDK requires.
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

    // The next view builds its own banner
    @Override
    public void onDestroyView() {
        // Releases the AdView of the view being torn down; the field keeps the destroyed instance
        // until loadAdBanner assigns a new one.
        if (adView != null) adView.destroy();
        super.onDestroyView();
    }

    // Drops the callback reference
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onClick(View v) {
        String tagName = "";
        String captionName = "";

        // Maps the tapped row to a three-letter tag code and a caption; for example relFruit gives
        // tag fru and caption Fruit And Vegetables, and relAllStories passes an empty tag. Ids
        // without a case return before any navigation.
        switch (v.getId()) {
            case R.id.relAllStories:
                tagName = "";
                captionName = "All Stories";
                break;
            case R.id.relAnimal:
                tagName = "ani";
                captionName = "Animal";
                break;
            case R.id.relArt:
                tagName = "art";
                captionName = "Art & Culture";
                break;
            case R.id.relAstronomy:
                tagName = "ast";
                captionName = "Astronomy";
                break;
            case R.id.relEntertainment:
                tagName = "ent";
                captionName = "Entertainment";
                break;
            case R.id.relEnvironment:
                tagName = "env";
                captionName = "Environment";
                break;
            case R.id.relFinance:
                tagName = "fin";
                captionName = "Finance";
                break;
            case R.id.relFood:
                tagName = "foo";
                captionName = "Food And Drink";
                break;
            case R.id.relFruit:
                tagName = "fru";
                captionName = "Fruit And Vegetables";
                break;
            case R.id.relGeography:
                tagName = "geo";
                captionName = "Geography";
                break;
            case R.id.relHistory:
                tagName = "his";
                captionName = "History";
                break;
            case R.id.relJob:
                tagName = "occ";
                captionName = "Work And Job";
                break;
            case R.id.relLandmark:
                tagName = "lan";
                captionName = "Landmark";
                break;
            case R.id.relNature:
                tagName = "nat";
                captionName = "Nature";
                break;
            case R.id.relScience:
                tagName = "sci";
                captionName = "Science";
                break;
            case R.id.relSport:
                tagName = "spo";
                captionName = "Sport";
                break;
            case R.id.relTechnology:
                tagName = "tec";
                captionName = "Technology";
                break;
            default:
                return;
        }

        openLesson(tagName, captionName);
    }

    private void openLesson(String tag, String caption) {
        // Set before navigating, as a static flag shared with the screen opened next.
        AppUtils.forceRefresh = true;

        Bundle bundle = new Bundle();
        // Lesson type 0, category string 0 and favorite 0 are fixed; only Topic (the tag code) and
        // Title (the caption) depend on the row, and the bundle reaches ShortLessonLookupFragment2
        // through MainActivity.navigateTo with an empty second argument.
        bundle.putInt("LessonType", 0);
        bundle.putString("Category", "0");
        bundle.putInt("Favorite", 0);
        bundle.putString("Topic", tag);
        bundle.putString("Title", caption);
        ((MainActivity) activity).navigateTo(ShortLessonLookupFragment2.class, "", bundle);
    }

    public interface StoryTagsCallback {
    }
}

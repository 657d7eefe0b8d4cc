/*
 * Shows a list of conversation topics and opens the conversation lesson list for the tapped one,
 * with a banner ad below. onAttach stores the host activity, which onCreateView and the open
 * methods cast to MainActivity. onClick resolves each row either to a topic name or to a numeric
 * topic id with a caption; named topics go through openTopic and id topics through openTopicById.
 * Both raise AppUtils.forceRefresh and navigate to LessonLookupFragment, which receives the kind
 * of lookup as the list_type value in the Bundle.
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

public class TopicsFragment extends Fragment implements View.OnClickListener {

    private FragmentActivity activity;
    private TopicsCallback callback;
    /**
     * Banner built by loadAdBanner each time the view is created.
     */
    private AdView adView;

    public TopicsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_topics, container, false);

        // Set the action bar title
        MainActivity mainActivity = (MainActivity) activity;
        // The cast requires a MainActivity host, which onAttach stores before the view is built.
        mainActivity.setActionBarTitle("Topics");

        // Add click listeners to buttons
        v.findViewById(R.id.relAllConversations).setOnClickListener(this);
        // Every row registered here needs a case in onClick; a row without one reaches default and
        // does nothing.
        v.findViewById(R.id.relDailyLife).setOnClickListener(this);
        v.findViewById(R.id.relSchoolLife).setOnClickListener(this);
        v.findViewById(R.id.relHealth).setOnClickListener(this);
        v.findViewById(R.id.relFood).setOnClickListener(this);
        v.findViewById(R.id.relWeather).setOnClickListener(this);
        v.findViewById(R.id.relEnvironment).setOnClickListener(this);
        v.findViewById(R.id.relSpecialEvents).setOnClickListener(this);
        v.findViewById(R.id.relEntertainment).setOnClickListener(this);
        v.findViewById(R.id.relTravel).setOnClickListener(this);
        v.findViewById(R.id.relJobs).setOnClickListener(this);
        v.findViewById(R.id.relShopping).setOnClickListener(this);
        v.findViewById(R.id.relIntroAndSmalltalk).setOnClickListener(this);
        v.findViewById(R.id.relAroundTown).setOnClickListener(this);
        v.findViewById(R.id.relPastimes).setOnClickListener(this);

        // Runs after the rows are wired; loadAdBanner catches its own failures, so the rows stay
        // usable.
        loadAdBanner(v);
        return v;
    }

    private void loadAdBanner(@NonNull View v) {
        try {
            // A new AdView goes into adViewContainer, shown at once and hidden by the listener
            // when no ad loads.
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

    // Drops the callback reference
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onClick(View v) {
        String tagName = "";
        // -1 marks no id; if tagName also stays empty, neither open method runs.
        int topicId = -1;
        String captionName = "";

        // Twelve rows map to a topic name, with * for All Conversations; the other three set a
        // numeric id and a caption instead, and unknown ids return.
        switch (v.getId()) {
            case R.id.relAllConversations:
                tagName = "*";
                break;
            case R.id.relDailyLife:
                tagName = "Daily Life";
                break;
            case R.id.relSchoolLife:
                tagName = "School Life";
                break;
            case R.id.relHealth:
                tagName = "Health";
                break;
            case R.id.relFood:
                tagName = "Food";
                break;
            case R.id.relWeather:
                tagName = "Weather";
                break;
            case R.id.relEnvironment:
                tagName = "Environment";
                break;
            case R.id.relSpecialEvents:
                tagName = "Special Events";
                break;
            case R.id.relEntertainment:
                tagName = "Entertainment";
                break;
            case R.id.relTravel:
                tagName = "Travel";
                break;
            case R.id.relJobs:
                tagName = "Jobs";
                break;
            case R.id.relShopping:
                tagName = "Shopping";
                break;
            case R.id.relIntroAndSmalltalk:
                topicId = 1;
                captionName="Introductions And Small Talk";
                break;
            case R.id.relAroundTown:
                topicId = 2;
                captionName = "Around Town";
                break;
            case R.id.relPastimes:
                topicId = 3;
                captionName= "Pastimes and Activities";
                break;
            default:
                return;
        }

        // A nonempty name wins; for example relAroundTown leaves tagName empty, so topicId 2 with
        // caption Around Town goes to openTopicById.
        if (tagName.length() > 0) {
            // open topic by tag
            openTopic(tagName);
        } else {
            // open topic by id
            if (topicId >= 0) {
                openTopicById(topicId, captionName);
            }
        }
    }

    private void openTopicById(int topicId, String caption) {
        // Raised before navigation; the named and id paths both set it.
        AppUtils.forceRefresh = true;

        Bundle bundle = new Bundle();
        // list_type 1 marks a lookup by topic_id with the caption as title; openTopic uses 2 and
        // sends no title.
        bundle.putInt("list_type", 1);
        bundle.putInt("topic_id", topicId);
        bundle.putString("title", caption);
        ((MainActivity) activity).navigateTo(LessonLookupFragment.class, "", bundle);
    }

    private void openTopic(String topic) {
        AppUtils.forceRefresh = true;

        Bundle bundle = new Bundle();
        // The topic is the row's name, for example Health, or * for the All Conversations row.
        bundle.putInt("list_type", 2);
        bundle.putString("topic", topic);
        ((MainActivity) activity).navigateTo(LessonLookupFragment.class, "", bundle);
    }

    public interface TopicsCallback {
    }
}

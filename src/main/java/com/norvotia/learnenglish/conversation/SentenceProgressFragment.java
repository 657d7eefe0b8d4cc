/*
 * Shows the sentence-building topics as a list and lets the user open only the topic that matches
 * their saved progress. onCreateView reads the topics from the speaking.txt asset in loadTopics,
 * which numbers them in file order and gives each a status text from the value
 * AppUtils.getSentenceBuilding returns. It then attaches TopicAdapter, scrolls to the current
 * topic and adds a banner ad. TopicAdapter and the click listener compare each topic's order with
 * that same progress value: topics before it draw as done, the one equal to it draws as current,
 * and later ones draw as disabled.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SentenceProgressFragment extends Fragment {
    private ListView listView;
    private ArrayList<SpeakingTopic> topics;
    private TopicAdapter adapter;
    private FragmentActivity activity;
    private SentenceCallback callback;
    private AdView adView;

    /**
     * Rows carry their SpeakingTopic as the tag, set in getView. Only the topic whose order equals
     * the saved progress opens; taps on completed or later topics do nothing. The bundle passes
     * the id, title and order on to DailySentencesFragment.
     */
    private View.OnClickListener topicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SpeakingTopic topic = (SpeakingTopic) v.getTag();
            if (topic.order == AppUtils.getSentenceBuilding(activity)) {
                AppUtils.forceRefresh = true;
                Bundle bundle = new Bundle();
                bundle.putString("topic_id", topic.topicId);
                bundle.putString("title", topic.titleText);
                bundle.putInt("topic_order", topic.order);
                ((MainActivity) activity).navigateTo(DailySentencesFragment.class, "", bundle);
            }
        }
    };

    /**
     * Selects the first row whose order equals the progress. If the progress is past the last
     * topic, as when all topics are done, no row matches and the list keeps its position.
     */
    private void scrollToCurrentTopic() {
        int current = AppUtils.getSentenceBuilding(activity);
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).order == current) {
                listView.setSelection(i);
                break;
            }
        }
    }

    /**
     * Each topic line is read as title|id. Comment lines starting with // and blank lines are
     * skipped and use up no order number. Any exception, such as a line without a "|" or a failed
     * sentence count, ends the loop, and topics keeps the entries added before it.
     */
    private void loadTopics() {
        try {
            topics = new ArrayList<>();
            InputStream inputStream = activity.getAssets().open("database/speaking.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            // Starts at -1 so the first topic line gets order 0.
            int order = -1;
            String line = reader.readLine();
            while (line != null) {
                if (!line.trim().startsWith("//") && line.trim().length() > 0) {
                    order++;
                    String[] fields = line.split("\\|");
                    SpeakingTopic topic = new SpeakingTopic();
                    topic.titleText = fields[0].trim();
                    topic.topicId = fields[1].trim();
                    topic.order = order;
                    topic.status = "Not done yet";
                    // Example: with progress 2, topics 0 and 1 read Completed, topic 2 reads the
                    // saved sentence index over its playable count, such as 3 / 12, and topics
                    // from 3 on read Not done yet.
                    if (AppUtils.getSentenceBuilding(activity) == order) {
                        topic.status = AppUtils.getSentenceBuildingIndex(activity) + " / " + 
                                countPlayableSentences(topic.topicId);
                    } else if (AppUtils.getSentenceBuilding(activity) > order) {
                        topic.status = "Completed";
                    }
                    topics.add(topic);
                }
                line = reader.readLine();
            }
            reader.close();
            inputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Counts the playable sentences across the topic's id|text lines, using AppUtils to split the
     * text into sentences and each sentence into words. Lines that are blank, lack a "|" or start
     * with // are skipped. A sentence counts only when splitWords returns two or more words for
     * it, so a line split into a one-word and a three-word sentence adds 1.
     */
    private int countPlayableSentences(String topicId) {
        String content = AppUtils.readAssetText(activity, "database/speaking/" + topicId + ".txt");
        String[] lines = content.split("\n");
        int count = 0;
        for (String line : lines) {
            if (line.trim().length() > 0 && line.contains("|") && !line.trim().startsWith("//")) {
                // Index 1 is safe because the line is known to contain "|", and the limit -1 keeps
                // it when the text after it is empty.
                String text = line.trim().split("\\|", -1)[1].trim();
                // Throws on a malformed id field
                Integer.parseInt(line.trim().split("\\|")[0].trim());
                ArrayList<String> sentences = AppUtils.splitSentences(text);
                for (String sentence : sentences) {
                    if (AppUtils.splitWords(sentence).size() >= 2) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Builds an AdView in code, puts it in the adViewContainer layout and sizes it with
     * AppUtils.getAdSize before loading. The listener hides the banner when loading fails and
     * shows it when an ad arrives.
     */
    private void setupAdBanner(View view) {
        try {
            LinearLayout bannerLayout = view.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            bannerLayout.addView(adView);
            AdRequest request = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getAdSize(activity);
            adView.setAdSize(adSize);
            adView.loadAd(request);
        } catch (NoClassDefFoundError e) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    private void setupAdapter() {
        adapter = new TopicAdapter(activity, R.layout.row_sentence_topic, topics);
        listView.setAdapter(adapter);
    }

    /**
     * Redraws the rows so their colours follow the current progress; the status texts stay as
     * loadTopics built them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the asset, progress and navigation calls below; navigation needs the host to be
        // a MainActivity, or the cast throws.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sentence_progress, container, false);
        ((MainActivity) activity).setActionBarTitle("Sentence Building");
        
        listView = view.findViewById(R.id.lstList);
        // Hides the soft keyboard on any touch of the list; returning false lets the list still
        // scroll and handle clicks.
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

        // The order matters: the adapter needs the loaded topics, and scrolling needs the adapter
        // set.
        AppUtils.openWords2Db(activity.getApplicationContext());
        loadTopics();
        setupAdapter();
        scrollToCurrentTopic();
        setupAdBanner(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    public interface SentenceCallback {
    }

    private static class TopicViewHolder {
        public RelativeLayout row;
        public TextView subtitle;
        public TextView title;
    }

    private class SpeakingTopic {
        public int order;
        public String status;
        public String titleText;
        public String topicId;
        
        public SpeakingTopic() {
            this.order = 0;
            this.titleText = "";
            this.topicId = "";
            this.status = "";
        }
    }

    private class TopicAdapter extends ArrayAdapter<SpeakingTopic> {
        private ArrayList<SpeakingTopic> topics;

        public TopicAdapter(Context context, int resourceId, ArrayList<SpeakingTopic> topics) {
            super(context, resourceId, topics);
            this.topics = topics;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TopicViewHolder holder;
            
            // Inflates a row and builds its holder only for a new row view, so the click listener
            // is attached once per view; recycled rows get their holder back from the tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                        FragmentActivity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_sentence_topic, null);
                holder = new TopicViewHolder();
                holder.row = view.findViewById(R.id.relRowContent);
                holder.row.setOnClickListener(topicClickListener);
                holder.title = view.findViewById(R.id.toptext);
                holder.subtitle = view.findViewById(R.id.bottomtext);
                view.setTag(holder);
            } else {
                holder = (TopicViewHolder) view.getTag();
            }
            
            SpeakingTopic topic = topics.get(position);
            if (topic != null) {
                holder.title.setText(topic.titleText);
                holder.subtitle.setText(topic.status);
                // The click listener reads this tag back to find the tapped topic.
                holder.row.setTag(topic);
                // Each bind first resets the row to the disabled style, because a recycled row may
                // still hold the completed or current style of its last topic.
                holder.row.setBackgroundResource(R.drawable.speakingtopic_disable);
                holder.title.setTextColor(Color.parseColor("#717172"));
                holder.subtitle.setTextColor(Color.parseColor("#767677"));
                
                if (topic.order < AppUtils.getSentenceBuilding(activity)) {
                    holder.row.setBackgroundResource(R.drawable.speakingtopic_enable);
                    holder.title.setTextColor(Color.parseColor("#434344"));
                    holder.subtitle.setTextColor(Color.parseColor("#434344"));
                } else if (topic.order == AppUtils.getSentenceBuilding(activity)) {
                    holder.row.setBackgroundResource(R.drawable.speakingtopic_current);
                    holder.title.setTextColor(Color.parseColor("#000000"));
                    holder.subtitle.setTextColor(Color.parseColor("#000000"));
                }
            }
            return view;
        }
    }
}

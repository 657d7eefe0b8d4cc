/*
 * Shows the speaking topics two to a row, filters them from an action bar search field, and opens
 * a topic when one of its tiles is tapped. loadTopics pairs consecutive TopicEntry records into
 * Topic rows. showTopics and onCreateView set a new TopicAdapter over either the full list or a
 * filtered copy. Each row's two panels are tagged with the same Topic, and the left and right
 * listeners pick their side. A tap plays the topic's clip and navigates to SpeakingPhrasesFragment
 * with "topic_id" and "title" arguments.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.TopicEntry;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class SpeakingTopicsFragment extends Fragment  {

    private FragmentActivity activity;
    private TopicCallback listener;

    /**
     * The full paired list, built in onCreateView; filtering reads it and never changes it.
     */
    private ArrayList<Topic> topics;
    private TopicAdapter adapter;
    private MediaPlayer mediaPlayer;
    private ListView listView;

    private AdView adView;

    /**
     * A blank search returns the full list itself. Otherwise it does a case-insensitive substring
     * match on either title and keeps the whole row, so "food" on a row titled "Fast Food" and
     * "Travel" keeps both tiles.
     */
    private ArrayList<Topic> filterTopics(String searchString) {
        if (searchString.trim().isEmpty()) {
            return this.topics;
        }
        else {

            ArrayList<Topic> filteredTopics = new ArrayList<Topic>();
            for (Topic topic : this.topics) {
                if (topic.leftTitle.toLowerCase().contains(searchString.toLowerCase()) || topic.rightTitle.toLowerCase().contains(searchString.toLowerCase())){
                    filteredTopics.add(topic);
                }
            }

            return filteredTopics;
        }
    }

    /**
     * Builds the banner in code, sizes it with AppUtils.getAdSize and loads it. Any failure,
     * including the ads library's classes being absent, only hides the banner.
     */
    private void setupAds(View rootView) {
        try {
            // Create the AdView in code, add it to the container and load a request.
            LinearLayout adViewContainer =
                    rootView.findViewById(R.id.adViewContainer);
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
            adViewContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            AdSize adSize = AppUtils.getAdSize(activity);
            // Set the adaptive ad size on the ad view.
            adView.setAdSize(adSize);
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
        catch (NoClassDefFoundError ex) {
            // NoClassDefFoundError is an Error, so it is not caught by the Exception handler
            // below.
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    // Pairs consecutive entries into rows with a left and a right topic.
    private void loadTopics() {
        // Worked case: five entries give rows (0,1), (2,3) and (4, empty right). The last row is
        // added by the i == size-1 check, because no right entry follows to add it. An empty entry
        // list gives no rows.
        ArrayList<TopicEntry> entries = AppUtils.loadTopics(activity, "database/speaking.txt");
        topics = new ArrayList<Topic>();
        Topic topic = new Topic();
        for (int i = 0; i < entries.size(); i++ ) {
            TopicEntry entry = entries.get(i);
            // A Topic whose leftId still holds its initial empty value has no left side yet, so
            // this entry fills the left.
            if (topic.leftId == "") {
                topic.leftId = entry.id;
                topic.leftTitle = entry.title;
                topic.leftColor = entry.color;

                if (i == entries.size() - 1) {
                    topics.add(topic);
                }
            }
            else {
                topic.rightId = entry.id;
                topic.rightTitle = entry.title;
                topic.rightColor = entry.color;
                topics.add(topic);
                // A full row is stored and a new Topic begins for the next pair.
                topic = new Topic();
            }
        }
    }

    /**
     * Builds a new adapter each time rather than updating the current one; isFilter false always
     * restores the full list.
     */
    private void showTopics(boolean isFilter, String searchString) {
        if (isFilter)  {
            ArrayList<Topic> filteredTopics = filterTopics(searchString);
            adapter = new TopicAdapter(activity,R.layout.row_speaking_topic, filteredTopics);
            listView.setAdapter(adapter);
        }
        else {
            adapter = new TopicAdapter(activity, R.layout.row_speaking_topic, topics);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Reads the Topic tagged on the panel by getView, plays the topic's clip and opens its
     * phrases. The bundle keys match what SpeakingPhrasesFragment reads in onCreateView.
     */
    private OnClickListener onLeftClick = new OnClickListener() {
        public void onClick(View v) {
            Topic topic = (Topic)v.getTag();
            playAudio(topic.leftId);
            // Sets the shared AppUtils flag before navigating.
            AppUtils.forceRefresh = true;
            Bundle b = new Bundle();
            b.putString("topic_id", topic.leftId);
            b.putString("title", topic.leftTitle);
            ((MainActivity)activity).navigateTo(SpeakingPhrasesFragment.class, "", b);
        }
    };

    private OnClickListener onRightClick = new OnClickListener() {
        public void onClick(View v) {
            Topic topic = (Topic)v.getTag();
            // The same as the left click, using the row's right-side fields.
            playAudio(topic.rightId);
            AppUtils.forceRefresh = true;
            Bundle b = new Bundle();
            b.putString("topic_id", topic.rightId);
            b.putString("title", topic.rightTitle);
            ((MainActivity)activity).navigateTo(SpeakingPhrasesFragment.class, "", b);
        }
    };

    /**
     * Plays database/speaking_audios/<topicId>.mp3. Unlike the phrases screen, there is no
     * one-at-a-time gate; each call creates a new player that releases itself when playback ends.
     */
    public void playAudio(String topicId) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            AssetFileDescriptor descriptor =
                    activity.getAssets().openFd("database/speaking_audios/" + topicId + ".mp3");
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            descriptor.close();
            mediaPlayer.prepareAsync();
        }
        catch (Exception e) {
            // On failure the new player is released and the exception message is shown in an
            // alert.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            AppUtils.showAlert(activity, e.getMessage());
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
        // Inflates the search menu and replaces its item's action view with a SearchView built
        // from the action bar's themed context.
        inflater.inflate(R.menu.menu_lessonlookup, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = new SearchView(((MainActivity)activity).getSupportActionBar().getThemedContext());
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting a query rebuilds the list from the filtered rows. The other callback
                // shows the whole list again once a search's text is cleared, as on collapsing the
                // field.
                showTopics(true, query);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // The full list is restored only when the text is cleared while a filtered list is
                // showing. For example, 3 filtered rows out of 10 gives 3 < 10, so the list is
                // rebuilt; an empty change on the full list does nothing.
                if (newText.isEmpty() && listView.getCount() < topics.size()) {
                    showTopics(false, "");
                }
                return false;
            }
        });

        // The field appears expanded instead of as a search icon.
        searchView.setIconifiedByDefault(false);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Both callbacks return true, so the item is allowed to expand and collapse.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The topics are reloaded and a new adapter set each time the view is created; listView
        // must be found before it is given the adapter.
        View rootView = inflater.inflate(R.layout.fragment_speaking_topics, container, false);

        ((MainActivity)activity).setActionBarTitle("Topics");

        listView = rootView.findViewById(R.id.lstList);
        loadTopics();
        adapter = new TopicAdapter(activity,R.layout.row_speaking_topic, topics);
        listView.setAdapter(adapter);

        setupAds(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.listener = null;
    }

    public interface TopicCallback {
    }

    /**
     * One list row. The right fields stay empty for the last row when the entry count is odd; the
     * colors are strings that Color.parseColor must accept.
     */
    private class Topic {
        public String leftTitle = "";
        public String leftId = "";
        public String leftColor;

        public String rightTitle = "";
        public String rightId = "";
        public String rightColor;

        public Topic() {
        }
    }

    /**
     * Binds Topic rows to two-tile row views.
     */
    private class TopicAdapter extends ArrayAdapter<Topic> {

        private ArrayList<Topic> topics;

        public TopicAdapter(Context context, int textViewResourceId,
                                ArrayList<Topic> topics) {
            super(context, textViewResourceId, topics);

            this.topics = topics;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TopicViewHolder holder;

            // Listeners are attached once per inflated row; the Topic for each bind reaches them
            // through the panel tags.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_speaking_topic, null);

                holder = new TopicViewHolder();
                holder.leftTitle = convertView.findViewById(R.id.txtLeftTitle);
                holder.leftTop = convertView.findViewById(R.id.leftTop);
                holder.leftPanel = convertView.findViewById(R.id.relLeftPanel);
                holder.leftPanel.setOnClickListener(onLeftClick);
                holder.rightTitle = convertView.findViewById(R.id.txtRightTitle);
                holder.rightTop = convertView.findViewById(R.id.rightTop);
                holder.rightPanel = convertView.findViewById(R.id.relRightPanel);
                holder.rightPanel.setOnClickListener(onRightClick);
                convertView.setTag(holder);
            } else {
                holder = (TopicViewHolder) convertView.getTag();
            }

            Topic topic = topics.get(position);
            if (topic != null) {
                // Both panels carry the same Topic; onLeftClick and onRightClick each read their
                // own side's fields.
                holder.leftPanel.setTag(topic);
                holder.rightPanel.setTag(topic);

                holder.leftTitle.setText(topic.leftTitle);
                holder.rightTitle.setText(topic.rightTitle);

                holder.leftTop.setBackgroundColor(Color.parseColor(topic.leftColor));
                // The right panel is made visible again on every bind, since a recycled row may
                // have hidden it for an odd last row.
                holder.rightPanel.setVisibility(View.VISIBLE);
                if (topic.rightId != "") {
                    holder.rightTop.setBackgroundColor(Color.parseColor(topic.rightColor));
                }
                else {
                    // INVISIBLE keeps the panel's space in the layout while hiding the empty tile.
                    holder.rightPanel.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Caches the left and right views of a row so recycled rows skip the lookups.
     */
    private class TopicViewHolder {
        public TextView leftTitle;
        public View leftTop;
        public RelativeLayout leftPanel;

        public TextView rightTitle;
        public View rightTop;
        public RelativeLayout rightPanel;
    }
}

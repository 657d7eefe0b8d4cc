/*
 * Builds a lesson list and manages per-row audio files. onCreateView loads lessons according to
 * list_type, either from the database or from asset list files, where it also fills in each
 * lesson's audio URL and text paths. It then binds the lessons through ConversationAdapter, gets
 * the DownloadManager, scrolls to the last visited lesson and starts loading an interstitial.
 * Tapping row text opens ConversationDetailFragment through MainActivity, after the ad if one has
 * loaded. The download button either queues the audio and starts a DownloadTask thread, or deletes
 * the saved file after a confirmation. listView, activity, downloadManager and downloadProgress
 * are package-visible because DownloadTask and ProgressUpdateRunnable read them directly.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LearningItem;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists conversation lessons for the list type read from the arguments (0 by level, 1 everyday topic, 2
 * short topic), with per-row audio download or delete and an interstitial shown before a lesson
 * opens.
 */
public class LessonLookupFragment extends Fragment {
    /**
     * Assigned in onCreateView. startDownload and DownloadTask both query it.
     */
    DownloadManager downloadManager;
    private InterstitialAd interstitialAd;
    private int selectedPosition = -1;
    /**
     * Holds a lesson number, not a row index. getView colours the matching row and
     * scrollToHighlight moves to it.
     */
    private int highlightedLessonId = -1;
    ListView listView;
    /**
     * Maps a row position to its last download percentage. DownloadTask threads write it and
     * ProgressUpdateRunnable reads it on the UI thread.
     */
    HashMap<Integer, Integer> downloadProgress = new HashMap<Integer, Integer>();
    /**
     * Set in onAttach, and used for every context, system service and UI-thread call here.
     */
    FragmentActivity activity;
    /**
     * The full lesson list for this screen. Search builds adapters over subsets of it.
     */
    private ArrayList<LearningItem> lessons;
    private ConversationAdapter adapter;
    private LearningItem selectedLesson;
    private LessonCallback listener;

    /**
     * Set only for list type 0, where it selects which conversations the database returns.
     */
    private String level;
    private boolean favoritesOnly;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires a FragmentActivity host. Menu, title and navigation code further
        // narrows it to MainActivity.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    public interface LessonCallback {
    }

    /**
     * Cached on each inflated row through setTag, so recycled rows skip the findViewById calls.
     */
    private class ViewHolder {
        public TextView topText;
        public TextView bottomText;
        public ImageButton downloadButton;
        public TextView progressText;
    }

    /**
     * Returns true when the path existed and a delete was attempted, and false when there was
     * nothing to remove.
     */
    private boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
            return true;
        } else {
            return false;
        }
    }

    private View.OnClickListener topClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onItemClick(v);
        }
    };

    private View.OnClickListener bottomClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onItemClick(v);
        }
    };

    /**
     * The tag is the LearningItem bound in getView, whose count holds its row position. With a
     * loaded ad, openDetail runs from the ad callbacks instead of here.
     */
    private void onItemClick(View v)
    {
        LearningItem p =  (LearningItem) v.getTag();
        selectedPosition = p.count;
        selectedLesson = p;
        if(interstitialAd != null) showAd();
        else this.openDetail();
    }

    /**
     * studied is true when the audio is known to be on disk. It is set in getView after a file
     * check, or by ProgressUpdateRunnable at 100 %. Otherwise the tap starts a download; when it
     * is true, the tap offers to delete the file.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            LearningItem p =  (LearningItem) v.getTag();
            if(!p.studied) startDownload(p, p.count, true, true);
            else {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                String fileName = AppUtils.getFileName(p.description);
                                // This path must match the folder and name used by the download
                                // destination and by isDownloaded, or the delete misses the file.
                                deleteFile(activity.getExternalFilesDir(null).getPath()+"/"+AppUtils.prefsName+"/"+fileName);
                                v.setBackgroundResource(R.drawable.cloud_download);
                                p.studied = false;
                                // Clearing note blanks the progress text the next time getView
                                // binds this row.
                                p.note = "";
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);

                builder.setMessage("Do you want to remove this lesson's audio?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        }
    };
    /**
     * Shows an alert and queues nothing when the network is down or the same file is already
     * active. Otherwise it enqueues the request and hands the new id to a DownloadTask thread.
     * index becomes the downloadProgress key, so it must be the row position in the list currently
     * shown.
     */
    private void startDownload(LearningItem p, int index, boolean saveData, boolean openFileAfterDownload)
    {
        try {
            // Without a network this stops here without queuing anything.
            if(!AppUtils.isNetworkConnected(activity)) {
                AppUtils.showAlert(activity, "Network unavailable!");
            }
            else {
                String downloadUrl = p.description;
                String fileName = AppUtils.getFileName(downloadUrl);
                String downloadedFileDir = "/" + AppUtils.prefsName;

                // check if file is being downloaded
                boolean downloading = false;
                DownloadManager.Query query = new DownloadManager.Query();
                // The status flags are combined, so the query returns every paused, pending or
                // running download of the app.
                query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
                Cursor cursor = downloadManager.query(query);
                int i = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Once a match is found downloading stays true. Entries are compared by what
                    // AppUtils.getFileName yields for each URI, ignoring case, so any entry
                    // mapping to the same name blocks a new request.
                    if(!downloading && !fileName.equalsIgnoreCase(AppUtils.getFileName(cursor.getString(i)))) downloading = false;
                    else downloading = true;
                    cursor.moveToNext();
                }
                cursor.close();

                if(!downloading) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                            | DownloadManager.Request.NETWORK_MOBILE);
                    // Either Wi-Fi or mobile data may carry the download, but not while roaming.
                    request.setAllowedOverRoaming(false);
                    request.setTitle(p.text);
                    request.setDescription("Downloading");
                    // Saves into the prefsName folder of the app's external files directory, which
                    // is the folder isDownloaded and the delete dialog use.
                    request.setDestinationInExternalFilesDir(activity, downloadedFileDir, fileName);
                    long downloadId = downloadManager.enqueue(request);

                    // The polling loop runs on its own thread so the UI thread is never blocked
                    // while the download runs.
                    new Thread(new DownloadTask(this, index, downloadId, p)).start();
                }
                else
                    AppUtils.showAlert(activity, "This file is being downloaded.");
            }
        }
        catch(Exception ex)
        {
            AppUtils.showAlert(activity, "Error. Please download again.");
        }
    }

    private boolean isDownloaded(String fileName)
    {
        // the location of all downloaded files
        String savedPath = activity.getExternalFilesDir(null).getPath()+"/"+AppUtils.prefsName+"/"+fileName;

        return new File(savedPath).exists();
    }

    private ArrayList<LearningItem> filterLessons(String key)
    {
        // A blank or whitespace-only key returns the lessons list itself rather than a copy.
        if(key.trim().isEmpty()) return lessons;

        ArrayList<LearningItem> list = new ArrayList<LearningItem>();
        for (final LearningItem p : lessons) {
            // Matching is a case-insensitive substring test on the lesson text, so the key "hotel"
            // matches "At the Hotel".
            if (p.text.toLowerCase().contains(key.toLowerCase())) {
                list.add(p);
            }
        }

        return list;
    }

    private String stripNumberPrefix(String item)
    {
        // Drops everything up to and including the first space, so "12. Greetings" becomes
        // "Greetings". A text with no space gives indexOf -1 and stays whole.
        return item.substring(item.indexOf(' ') + 1);
    }

    private void scrollToHighlight()
    {
        // highlightedLessonId is a lesson number, not a row index; -1 means none is stored.
        if(highlightedLessonId >= 0) {
            for (int i = 0; i < lessons.size(); i++) {
                if(lessons.get(i).number == highlightedLessonId) {
                    // Selects the row above the match so it is not pinned at the top. A match at
                    // index 5 selects row 4, and index 0 or 1 selects row 0.
                    int pos = (i- 1) > 0 ? (i- 1) : 0;
                    listView.setSelection(pos);
                    return;
                }
            }
        }
    }

    private void loadHighlightedLessonId()
    {
        // The last-visited key is per list: type 0 per level ("CONVO_1_" + level), type 1 per
        // topic id (topic 3 gives "EVERYDAY_CONVO_3"), type 2 per topic name; any other type
        // leaves highlightedLessonId at -1.
        String section = "";
        if(getArguments().getInt("list_type") == 0) {
            section = "CONVO_1_" + level;
        }
        else if(getArguments().getInt("list_type") == 1)
        {
            section = "EVERYDAY_CONVO_" + getArguments().getInt("topic_id");
        }
        else if(getArguments().getInt("list_type") == 2)
        {
            section = "SHORT_CONVO_" + getArguments().getString("topic");
        }
        else return;
        highlightedLessonId = AppUtils.news3Db.getConvoLastVisitLessonId(section);
    }

    /**
     * Returns the live child when the index is on screen. For example, with row 10 first and 8
     * children the visible range is 10 to 17, and index 12 gives child 2. An off-screen index gets
     * a fresh unattached view from the adapter.
     */
    final View getVisibleChild(int index, ListView listView)
    {
        View returnedView;
        int firstPosition = listView.getFirstVisiblePosition();
        int listLastVisiblePosition = firstPosition + listView.getChildCount() - 1;
        if (index >= firstPosition && index <= listLastVisiblePosition)
            returnedView = listView.getChildAt(index - firstPosition);
        else
            returnedView = listView.getAdapter().getView(index, null, listView);

        return returnedView;
    }

    private void loadAd()
    {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            // Loading is asynchronous; until it succeeds interstitialAd stays null and clicks open
            // lessons without an ad.
            InterstitialAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                        }
                    });
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Each call installs a new adapter. getView then renumbers count over the list now shown, so
     * after a search each row position refers to the filtered list.
     */
    private void refreshList(boolean searchEnabled, String key)
    {
        try {
            if (searchEnabled) {
                ArrayList<LearningItem> list = this.filterLessons(key);
                adapter = new ConversationAdapter(activity, R.layout.row_conversation, list);
                listView.setAdapter(adapter);
            } else {
                adapter = new ConversationAdapter(activity, R.layout.row_conversation, lessons);
                listView.setAdapter(adapter);
            }
        }
        catch (Exception ex)
        {

        }
    }

    private void showAd()
    {
        if (interstitialAd != null) {
            // The lesson opens once the ad is dismissed or fails to show; all three callbacks
            // clear interstitialAd so the same ad is never shown twice.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    openDetail();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    interstitialAd = null;
                    openDetail();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
            interstitialAd.show(activity);
        }
    }

    /**
     * Every list type passes list_type, LessonID and Read. Types 1 and 2 add the transcript,
     * vocabulary and audio paths and the title, and they differ only in passing topic_id or the
     * topic name. Exceptions, such as a host that is not MainActivity, are swallowed and nothing
     * opens.
     */
    private void openDetail()
    {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("list_type", getArguments().getInt("list_type"));
            bundle.putInt("LessonID", selectedLesson.number);
            bundle.putBoolean("Read", selectedLesson.flagged);
            if (getArguments().getInt("list_type") == 1) {
                bundle.putString("transcript_path", selectedLesson.summary);
                bundle.putString("vocab_path", selectedLesson.extra);
                bundle.putString("audio_url", selectedLesson.description);
                bundle.putInt("topic_id", getArguments().getInt("topic_id"));
                bundle.putString("title", selectedLesson.text);
            }
            else if (getArguments().getInt("list_type") == 2) {
                bundle.putString("transcript_path", selectedLesson.summary);
                bundle.putString("vocab_path", selectedLesson.extra);
                bundle.putString("audio_url", selectedLesson.description);
                bundle.putString("topic", getArguments().getString("topic"));
                bundle.putString("title", selectedLesson.text);
            }
            AppUtils.forceRefresh = true;
            ((MainActivity)activity).navigateTo(ConversationDetailFragment.class, "CONVO_DETAIL", bundle);
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the search item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);

        MenuItem item = menu.findItem(R.id.menu_search);
        // The themed context of the action bar makes the search field match the toolbar styling.
        SearchView searchView = new SearchView(((MainActivity)activity).getSupportActionBar().getThemedContext());

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                refreshList(true, query);
                // Returning false lets the SearchView also do its default submit handling after
                // the list is filtered.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter; the list changes only when a query is submitted.
                return false;
            }
        });
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                refreshList(false, "");
                // Collapsing the search item restores the full list, and returning true lets the
                // collapse proceed.
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lessonlookup, container, false);
        // Opened before the list is loaded because list type 0 reads its lessons from
        // learnEnglishDb.
        AppUtils.openLearnEnglishDb(activity.getApplicationContext());

        listView = view.findViewById(R.id.lstList);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                catch(Exception e)
                {

                }
                // Returning false lets the ListView still scroll and handle taps after the
                // keyboard is hidden.
                return false;
            }
        });

        if(getArguments().getInt("list_type") == 0) {
            level = "";
            if(!(getArguments().getString("Level").equalsIgnoreCase(""))) level = getArguments().getString("Level");
            favoritesOnly = false;
            // Favorite must equal exactly 1 to restrict the list to favourites.
            if (getArguments().getInt("Favorite") == 1) favoritesOnly = true;
            lessons = AppUtils.learnEnglishDb.getConversations(level, favoritesOnly);
        }
        else if(getArguments().getInt("list_type") == 1) { // Everyday Conversation
            ((MainActivity)activity).setActionBarTitle(getArguments().getString("title"));
            lessons = AppUtils.loadItems(activity, "database/everydayconvo." + getArguments().getInt("topic_id") + ".txt");
            for (LearningItem p : lessons) {
                p.position = getArguments().getInt("topic_id");
                // Derives the audio URL and the transcript and notes paths from the topic id and
                // lesson number. Topic 3, lesson 7 gives the transcript path
                // database/everydayconvo/3.7.txt.
                p.description = "http://audio.example/everydayconvo/" + getArguments().getInt("topic_id") + "." + p.number + ".mp3";
                p.summary = "database/everydayconvo/" + getArguments().getInt("topic_id") + "." + p.number + ".txt";
                p.extra = "database/everydayconvo/" + getArguments().getInt("topic_id") + "." + p.number + ".notes.txt";
            }
        }
        else if(getArguments().getInt("list_type") == 2) { // Short Conversations
            ((MainActivity)activity).setActionBarTitle("Short Conversations");
            lessons = AppUtils.loadItemsFiltered(activity, "database/short_convo_list.txt", getArguments().getString("topic"));
            for (LearningItem p : lessons) {
                p.position = getArguments().getInt("topic_id");
                // Short conversations take their paths from the lesson number alone. Their notes
                // path is not set here.
                p.description = "http://audio.example/short_convo/" + p.number + ".mp3";
                p.summary = "database/shortconvo/" + p.number + ".txt";
            }
        }

        // The list is bound before downloadManager is fetched, which is fine because only clicks
        // use it.
        this.refreshList(false, "");

        downloadManager = (DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);

        // Must run before scrollToHighlight, which reads highlightedLessonId.
        loadHighlightedLessonId();
        scrollToHighlight();

        loadAd();

        return view;
    }

    /**
     * Row binding reads the lists' items directly and mutates several LearningItem fields as it
     * binds.
     */
    private class ConversationAdapter extends ArrayAdapter<LearningItem>
    {
        private ArrayList<LearningItem> items;

        public ConversationAdapter(Context context, int textViewResourceId, ArrayList<LearningItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if(convertView == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_conversation, null);

                holder = new ViewHolder();
                holder.topText = convertView.findViewById(R.id.toptext);
                holder.topText.setOnClickListener(topClickListener);

                holder.bottomText = convertView.findViewById(R.id.bottomtext);
                holder.bottomText.setOnClickListener(bottomClickListener);

                holder.downloadButton = convertView.findViewById(R.id.btn_download);
                holder.downloadButton.setOnClickListener(downloadClickListener);

                holder.progressText = convertView.findViewById(R.id.text_progress);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            LearningItem p = items.get(position);
            if(p != null)
            {
                // count is rewritten on each bind, so it always holds the position in whichever
                // list this adapter shows. Click handlers and DownloadTask rely on that.
                p.count = position;
                holder.topText.setTag(p);
                holder.bottomText.setTag(p);
                holder.downloadButton.setTag(p);
                // note carries the progress text written by ProgressUpdateRunnable, so
                // scrolled-away rows show their latest percentage when rebound.
                holder.progressText.setText(p.note);

                if(getArguments().getInt("list_type") == 0) {
                    // For list type 0 only the part before the first "|" is shown, without its
                    // number prefix.
                    holder.topText.setText(stripNumberPrefix(p.text.split("\\|")[0]));
                }
                else holder.topText.setText(p.text);

                holder.bottomText.setText(p.meaning);

                boolean isHighlighted = (p.number == highlightedLessonId);
                // Colours are reset on every bind because a recycled row may still carry the
                // highlight from another lesson.
                holder.topText.setTextColor(Color.rgb(98, 103, 99));
                convertView.setBackgroundColor(Color.WHITE);
                if (isHighlighted) {
                    holder.topText.setTextColor(Color.rgb(30, 82, 255));
                    convertView.setBackgroundColor(Color.rgb(208, 255, 208));
                }

                // check the audio file on disk only once per item
                if(!p.hidden) {
                    if(isDownloaded(AppUtils.getFileName(p.description)))
                        p.studied = true;
                    // hidden records that the disk check was done. Later state comes only from
                    // studied, which downloads and deletes update.
                    p.hidden = true;
                }

                // The download icon is the default, and it is replaced by the delete icon only for
                // lessons marked as present.
                holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                if (p.studied) {
                    holder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }

            return convertView;
        }
    }
}

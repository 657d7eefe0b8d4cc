/*
 * Shows the news lessons of one level in two tabs, and lets the user search, refresh and open them
 * and download or delete each lesson's audio. Lessons come from the local database into newsItems
 * and lastUpdatedItems, and each list is shown through a fresh adapter whenever it changes;
 * refreshNews posts to the news API, saves the returned lessons and reloads both lists. Row taps
 * go through onLessonClicked, which shows a loaded interstitial first, and then openLesson
 * navigates to NewsDetailFragment. Downloads are queued with DownloadManager, and their progress
 * reaches the rows through downloadProgress and the lesson's extraNote and hasNotes fields, which
 * getView reads when a row is drawn. onAttach must run before onCreateView, which sets up the
 * level, views and data in the order the later calls need.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvotia.learnenglish.App;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LessonEntry;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment implements View.OnClickListener {

    private Callbacks callbacks;
    private ListView newsListView;
    private ListView lastUpdatedListView;
    private TextView firstNewsTitle;
    private ImageView firstNewsImage;
    /**
     * Full lesson list for the latest tab, replaced by loadLessons; a search builds a filtered
     * list from it and leaves it unchanged.
     */
    private ArrayList<LessonEntry> newsItems;
    /**
     * Full lesson list for the second tab, replaced by loadLessons together with newsItems.
     */
    private ArrayList<LessonEntry> lastUpdatedItems;
    private NewsAdapter newsAdapter;
    private LastUpdatedAdapter lastUpdatedAdapter;
    /**
     * Lesson that openLesson passes on; a row tap or the header sets it before the ad or the
     * lesson opens.
     */
    private LessonEntry selectedItem;
    /**
     * Lesson shown in the header: the last visited one if it is still listed, otherwise the first
     * of newsItems. It stays null while no lessons are stored.
     */
    private LessonEntry firstItem;
    /**
     * Number of the last visited lesson, -1 until loadSelectedId runs; used to highlight its row
     * and to scroll to it.
     */
    private int selectedId = -1;
    /**
     * Read from the fragment arguments; picks the title, the image URL prefix, the fixed topic
     * labels and which lessons are loaded and requested.
     */
    private int level;
    /**
     * Set just before each refresh request and sent as its minid parameter.
     */
    private int minId;
    /**
     * Base URL for header images, so an image URL is imagePrefix + lesson number + ".jpg". It
     * stays null for a level outside 1 to 5.
     */
    private String imagePrefix;
    private AdView adView;
    /**
     * Loaded interstitial, or null when none is ready; a lesson tap shows it first when present.
     */
    private InterstitialAd fullScreenAd;
    private ViewFlipper viewFlipper;
    private RelativeLayout tab1Selector;
    private RelativeLayout tab2Selector;
    private TextView tab1Line;
    private TextView tab2Line;
    private Button refreshButton;
    /**
     * Assigned near the end of onCreateView; startDownload uses it to look for active downloads
     * and to enqueue new ones.
     */
    DownloadManager downloadManager;
    /**
     * Last progress percentage per list position. NewsDownloadTask writes it on its worker thread and
     * DownloadProgressRunnable reads it on the UI thread.
     */
    HashMap<Integer, Integer> downloadProgress = new HashMap<>();
    /**
     * 0 for the latest tab and 1 for the second; decides which ListView a new download reports to.
     */
    private int tabIndex;
    /**
     * Host activity set in onAttach; cast to MainActivity for the title, the action bar and
     * navigation.
     */
    FragmentActivity activity;

    /**
     * Takes a path relative to the app's external files directory. A true result means only that
     * the file existed when checked, whatever File.delete returned.
     */
    private boolean deleteAudio(String fileName) {
        // Delete the downloaded audio file if it exists
        File file = new File(activity.getExternalFilesDir(null), fileName);
        if (file.exists()) {
            file.delete();
            return true;
        }

        return false;
    }


    /**
     * Shared by the title and topic views of every row in both lists; the tapped view's tag
     * carries the lesson that getView set.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onLessonClicked(view);
        }
    };

    private void onLessonClicked(View view) {
        // The lesson is stored first so openLesson can read it, either right away or after the ad
        // is dismissed.
        selectedItem = (LessonEntry)view.getTag();
        // Show ad if available
        if (fullScreenAd != null) {
            showFullScreenAd();
        } else {
            openLesson();
        }
    }

    /**
     * Toggles a row's audio: it downloads when the lesson is not marked as downloaded, otherwise
     * it asks before deleting. lesson.sortOrder is the row position stored by getView and becomes
     * the download's position.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            final LessonEntry lesson = (LessonEntry)view.getTag();
            if (!lesson.hasNotes) {
                // Start download
                if (tabIndex == 0) {
                    startDownload(lesson, lesson.sortOrder, false, true, newsListView);
                } else if (tabIndex == 1) {
                    startDownload(lesson, lesson.sortOrder, false, true, lastUpdatedListView);
                }
            } else {
                // Confirm delete
                DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                String fileName = lesson.number + ".mp3";
                                deleteAudio(getFolderPath(lesson) + "/" + fileName);
                                // view is the tapped download button, so its icon flips back to
                                // download here without redrawing the list.
                                view.setBackgroundResource(R.drawable.cloud_download);
                                // Mark the audio as not downloaded
                                lesson.hasNotes = false;
                                // Clears leftover progress text so the row shows nothing when it
                                // is drawn again.
                                lesson.extraNote = "";
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                // Both buttons share one listener, which tells them apart by the which argument.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                builder.setMessage("Do you want to remove this lesson's audio?").setPositiveButton("Yes", deleteClickListener)
                        .setNegativeButton("No", deleteClickListener).show();
            }
        }
    };

    /**
     * Enqueues the lesson's MP3 with DownloadManager unless a pending, running or paused download
     * already has the same file name, then starts a NewsDownloadTask thread for the row. Any
     * exception from the query, the request or the enqueue ends in one error alert.
     */
    private void startDownload(final LessonEntry lesson, final int position, boolean refresh, boolean anonymous, final ListView listView) {
        try {
            // Check network
            if (!AppUtils.isNetworkConnected(activity)) {
                AppUtils.showAlert(activity, "Network unavailable!");
                return;
            }
            // The name is the lesson number, e.g. lesson 123 gives "123.mp3"; the same name is
            // used for the URL, the destination and the duplicate check.
            String fileName = lesson.number + ".mp3";
            // Units 1 to 5 pick a base URL; any other unit leaves url empty.
            String url = "";
            if (lesson.unit == 1) {
                url = AppUtils.news1Url + fileName;
            } else if (lesson.unit == 2) {
                url = AppUtils.news2Url + fileName;
            } else if (lesson.unit == 3) {
                url = AppUtils.news3Url + fileName;
            } else if (lesson.unit == 4) {
                url = AppUtils.news4Url + fileName;
            } else if (lesson.unit == 5) {
                url = AppUtils.news5Url + fileName;
            }

            // Check if this file is being downloaded
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                    | DownloadManager.STATUS_PAUSED);
            Cursor c = downloadManager.query(q);
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
            boolean isDownLoading = false;
            // Walks every row. Once a row matches, the flag stays true, because the condition ORs
            // in its earlier value; an empty cursor leaves it false.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (isDownLoading || fileName.equalsIgnoreCase(AppUtils.getFileName(c.getString(columnIndex)))) {
                    isDownLoading = true;
                } else {
                    isDownLoading = false;
                }
                c.moveToNext();
            }
            c.close();
            if (!isDownLoading) {
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Wi-Fi or mobile data is allowed but roaming is not; the title is the lesson text
                // shown in the system download notification.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setTitle(lesson.lessonText);
                request.setDescription("Downloading");
                // Saves to folderKey/number.mp3 under the app's external files directory, the same
                // path that isAudioDownloaded and deleteAudio check.
                request.setDestinationInExternalFilesDir(activity, null, getFolderPath(lesson) + "/" + fileName);

                // The id returned by the download manager is handed to the task together with the
                // row position, the list and the lesson.
                long downloadId = downloadManager.enqueue(request);
                // The NewsDownloadTask constructor reads the row from listView, so it has to be built
                // here on the UI thread, before its own thread starts.
                NewsDownloadTask downloadTask = new NewsDownloadTask(NewsListFragment.this, listView, position, downloadId, lesson);
                new Thread(downloadTask).start();
            } else {
                AppUtils.showAlert(activity, "This file is being downloaded.");
            }
        } catch (Exception ex) {
            AppUtils.showAlert(activity, "Error. Please download again.");
        }
    }

    /**
     * True when folderKey/fileName exists under the external files directory; getView calls it
     * once per lesson object.
     */
    private boolean isAudioDownloaded(String fileName, LessonEntry lesson) {
        // Is audio downloaded
        File file = new File(activity.getExternalFilesDir(null), getFolderPath(lesson) + "/" + fileName);

        return file.exists();
    }

    /**
     * A blank or spaces-only filter returns newsItems itself, not a copy. Otherwise it builds a
     * new list of lessons whose title contains the filter, ignoring case, e.g. "rain" matches
     * "Heavy Rain Falls".
     */
    private ArrayList<LessonEntry> filterNews(String filter) {
        if (filter.trim().isEmpty()) {
            return newsItems;
        }
        ArrayList<LessonEntry> filteredItems = new ArrayList<LessonEntry>();
        for (LessonEntry item: newsItems) {
            if(item.lessonText.toLowerCase().contains(filter.toLowerCase()))
                filteredItems.add(item);
        }
        return filteredItems;
    }

    /**
     * Same rules as filterNews, applied to lastUpdatedItems; its only caller is
     * showLastUpdatedList.
     */
    private ArrayList<LessonEntry> filterLastUpdated(String filter) {
        if (filter.trim().isEmpty()) {
            return lastUpdatedItems;
        }
        ArrayList<LessonEntry> filteredItems = new ArrayList<LessonEntry>();
        for (LessonEntry item: lastUpdatedItems) {
            if(item.lessonText.toLowerCase().contains(filter.toLowerCase()))
                filteredItems.add(item);
        }
        return filteredItems;
    }

    /**
     * Scrolls so the row above the last visited lesson is at the top, e.g. a lesson found at index
     * 5 selects 4, and one at index 0 stays at 0. Nothing happens when selectedId is negative or
     * the lesson is not listed.
     */
    private void scrollToSelected() {
        if (selectedId >= 0) {
            int index = 0;
            for (int i = 0; i < newsItems.size(); i++) {
                if (newsItems.get(i).number == selectedId) {
                    index = i - 1;
                    if (index <= 0) {
                        index = 0;
                    }
                    newsListView.setSelection(index);
                    break;
                }
            }
        }
    }

    /**
     * Sets firstItem to the lesson whose number equals selectedId, or to the first lesson when
     * selectedId is negative. When the id is not found or the list is empty, firstItem keeps its
     * earlier value.
     */
    private void findSelectedItem() {
        int index = 0;
        if (selectedId >= 0) {
            for (index = 0; index < newsItems.size(); index++) {
                if (newsItems.get(index).number == selectedId) {
                    break;
                }
            }
            // Selected lesson not in the list
            if (index >= newsItems.size()) {
                return;
            }
        } else {
            if (newsItems.size() <= 0) {
                return;
            }
        }
        firstItem = newsItems.get(index);
    }

    private void loadSelectedId() {
        // The key joins "NEWS_" and the level, e.g. "NEWS_3" for level 3.
        selectedId = AppUtils.news3Db.getConvoLastVisitLessonId("NEWS_" + level);
    }

    /**
     * Posts the level and the next news id to the news API through the app's Volley queue, saves
     * each returned lesson to the local database and reloads both lists. The button shows a
     * running state until a response, an error or a thrown exception puts it back to Refresh.
     */
    private void refreshNews() {
        try {
            refreshButton.setBackgroundResource(R.drawable.refreshbutton0);
            refreshButton.setText("Running...");

            // getParams reads this field when Volley builds the request body, not here, so it must
            // be set before the request is queued.
            minId = AppUtils.news3Db.getNextNewsId(level);

            StringRequest req = new StringRequest(Request.Method.POST, AppUtils.newsApiUrl,
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // process your response
                            try {
                                JSONArray newsArray = new JSONArray(response);
                                // An empty array changes nothing: the lists are not reloaded and
                                // only the button is reset.
                                if (newsArray.length() > 0) {
                                    for (int i = 0; i < newsArray.length(); i++) {
                                        JSONObject news = newsArray.getJSONObject(i);
                                        // Each JSON object becomes a lesson: newsid gives both the
                                        // number and the image name, e.g. 57 gives "57.jpg", and
                                        // vocab, quiz, level and topic fill translation,
                                        // romanization, unit and audioName. A missing key throws
                                        // JSONException, which stops the loop, but lessons saved
                                        // before it stay saved.
                                        LessonEntry item = new LessonEntry(news.getInt("newsid"), news.getString("title"),
                                                news.getString("content"), news.getInt("newsid") + ".jpg");
                                        item.translation = news.getString("vocab");
                                        item.romanization = news.getString("quiz");
                                        item.unit = news.getInt("level");
                                        item.audioName = news.getString("topic");
                                        AppUtils.news3Db.saveNews(item);
                                    }
                                    // Reloads from the database so the lists include the new
                                    // lessons; both fields then hold new lists, so the adapters
                                    // are rebuilt below.
                                    loadLessons();
                                    // The header leaves the refresh hint for the first lesson.
                                    if (firstItem == null) {
                                        findSelectedItem();
                                        if (firstItem != null) {
                                            firstNewsTitle.setText(firstItem.lessonText);
                                            // Unlike onCreateView, no loading placeholder or load
                                            // listener is used here.
                                            Glide.with(activity).load(imagePrefix + firstItem.number + ".jpg").into(firstNewsImage);
                                        }
                                    }
                                    // New adapters are needed because the old ones still hold the
                                    // previous lists; any search filter is dropped.
                                    showNewsList(false, "");
                                    showLastUpdatedList(false, "");
                                }
                            } catch (JSONException ex) {
                                // Invalid JSON data
                            } finally {
                                // Runs after success, an empty array or bad JSON alike, so the
                                // button returns to Refresh in each case.
                                refreshButton.setBackgroundResource(R.drawable.refreshbutton);
                                refreshButton.setText("Refresh");
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {

                        // Network or server errors leave the lists as they are and only reset the
                        // button.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error
                            refreshButton.setBackgroundResource(R.drawable.refreshbutton);
                            refreshButton.setText("Refresh");
                        }
                    }

            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as form fields, e.g. level=3 and minid=120.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("level", String.valueOf(level));
                    params.put("minid", String.valueOf(minId));
                    return params;
                }
            };
            // The tag "get_news" labels the request in the app's shared queue.
            App.getInstance().addToRequestQueue(req, "get_news");
        } catch (Exception e) {
            // Any failure while building or queuing the request restores the button so it does not
            // stay on Running.
            refreshButton.setBackgroundResource(R.drawable.refreshbutton);
            refreshButton.setText("Refresh");
        }

    }

    public interface Callbacks {

    }

    /**
     * Rows for the latest tab. It reads the list it was built with, so its positions are the ones
     * stored in lesson.sortOrder.
     */
    private class NewsAdapter extends ArrayAdapter<LessonEntry> {

        private ArrayList<LessonEntry> items;

        public NewsAdapter(Context context, int textViewResourceId, ArrayList<LessonEntry> items){
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Builds or reuses a row, then binds one lesson to it: it tags the clickable views with
         * the lesson, shows its progress text, title and topic, highlights the last visited lesson
         * and picks the download or delete icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View rowView = convertView;
            NewsRowHolder newsRowHolder = null;
            // First let's verify the convertView is not null
            if (convertView == null) {
                // This a new view we inflate the new layout
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Listeners are set once, when a row is created; reused rows keep them and only
                // their tags change.
                rowView = inflater.inflate(R.layout.row_newslist, null);

                newsRowHolder = new NewsRowHolder();
                newsRowHolder.titleView = rowView.findViewById(R.id.txtTitle);
                newsRowHolder.titleView.setOnClickListener(itemClickListener);
                newsRowHolder.topicView = rowView.findViewById(R.id.textTopic);
                newsRowHolder.topicView.setOnClickListener(itemClickListener);
                newsRowHolder.progressView = rowView.findViewById(R.id.text_progress);
                newsRowHolder.downloadButton = rowView.findViewById(R.id.btn_download);
                newsRowHolder.downloadButton.setOnClickListener(downloadClickListener);

                // The holder saves the findViewById lookups when the row is reused; getItemView
                // instead looks views up by id on the row.
                rowView.setTag(newsRowHolder);
            } else {
                newsRowHolder = (NewsRowHolder) rowView.getTag();
            }

            final LessonEntry lesson = items.get(position);
            if (lesson != null) {
                // The download button reads this as the task's position, so it is the position in
                // this adapter's list, whether filtered or not.
                lesson.sortOrder = position;
                newsRowHolder.titleView.setTag(lesson);
                newsRowHolder.topicView.setTag(lesson);
                newsRowHolder.downloadButton.setTag(lesson);
                // extraNote holds the progress text set by DownloadProgressRunnable, so a recycled
                // row shows the current progress.
                newsRowHolder.progressView.setText(lesson.extraNote);

                // Show lesson title
                newsRowHolder.titleView.setText(lesson.lessonText.trim());

                // Show subtopic
                newsRowHolder.topicView.setText(getTopicName(lesson.audioName.trim()));
                // Levels 3 to 5 replace the topic name with a fixed label; levels 1 and 2 keep the
                // mapped name, which is empty for an unknown code.
                if (level == 3) {
                    newsRowHolder.topicView.setText("Education");
                } else if (level == 4) {
                    newsRowHolder.topicView.setText("Ask A Teacher");
                } else if (level == 5) {
                    newsRowHolder.topicView.setText("Everyday Grammar");
                }

                // Highlight the selected lesson
                boolean isSelected = (lesson.number == selectedId);
                // Colors are reset on every bind because a recycled row may have been the
                // highlighted one.
                newsRowHolder.titleView.setTextColor(Color.rgb(98, 103, 99));
                rowView.setBackgroundColor(Color.WHITE);

                if (isSelected) {
                    newsRowHolder.titleView.setTextColor(Color.rgb(30, 82, 255));
                    rowView.setBackgroundColor(Color.rgb(208, 255, 208));
                }

                // Show button download, delete
                if (!lesson.hasQuiz) {
                    // hasQuiz is set after the first check, so a file added or removed on disk
                    // later is not seen here; only the progress and delete handlers change
                    // hasNotes after that.
                    if (isAudioDownloaded(AppUtils.getFileName(lesson.extra), lesson)) {
                        lesson.hasNotes = true;
                    }

                    // Check the audio file only once
                    lesson.hasQuiz = true;
                }

                // Set download or delete icon
                newsRowHolder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                // The icon is reset to download first, so a recycled row does not keep another
                // lesson's delete icon.
                if (lesson.hasNotes) {
                    newsRowHolder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }

            }

            // the view must be returned to our activity
            return rowView;
        }

    }

    /**
     * Same binding as NewsAdapter for the second tab, except that titles and topic codes are not
     * trimmed and no row is highlighted.
     */
    private class LastUpdatedAdapter extends ArrayAdapter<LessonEntry> {
        private ArrayList<LessonEntry> items;

        public LastUpdatedAdapter(Context context, int textViewResourceId, ArrayList<LessonEntry> items){
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View rowView = convertView;
            NewsRowHolder newsRowHolder = null;
            // First let's verify the convertView is not null
            if (convertView == null) {
                // This a new view we inflate the new layout
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_newslist, null);

                newsRowHolder = new NewsRowHolder();
                newsRowHolder.titleView = rowView.findViewById(R.id.txtTitle);
                newsRowHolder.titleView.setOnClickListener(itemClickListener);
                newsRowHolder.topicView = rowView.findViewById(R.id.textTopic);
                newsRowHolder.topicView.setOnClickListener(itemClickListener);
                newsRowHolder.progressView = rowView.findViewById(R.id.text_progress);
                newsRowHolder.downloadButton = rowView.findViewById(R.id.btn_download);
                newsRowHolder.downloadButton.setOnClickListener(downloadClickListener);

                rowView.setTag(newsRowHolder);
            } else {
                newsRowHolder = (NewsRowHolder) rowView.getTag();
            }

            final LessonEntry lesson = items.get(position);
            if (lesson != null) {
                lesson.sortOrder = position;
                newsRowHolder.titleView.setTag(lesson);
                newsRowHolder.topicView.setTag(lesson);
                newsRowHolder.downloadButton.setTag(lesson);
                newsRowHolder.progressView.setText(lesson.extraNote);
                // Show lesson title
                newsRowHolder.titleView.setText(lesson.lessonText);

                // Show subtopic
                newsRowHolder.topicView.setText(getTopicName(lesson.audioName));
                if (level == 3) {
                    newsRowHolder.topicView.setText("Education");
                } else if (level == 4) {
                    newsRowHolder.topicView.setText("Ask A Teacher");
                } else if (level == 5) {
                    newsRowHolder.topicView.setText("Everyday Grammar");
                }

                // Show button download, delete
                if (!lesson.hasQuiz) {
                    if (isAudioDownloaded(AppUtils.getFileName(lesson.extra), lesson)) {
                        lesson.hasNotes = true;
                    }

                    // Check the audio file only once
                    lesson.hasQuiz = true;
                }

                // Set download or delete icon
                newsRowHolder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                if (lesson.hasNotes) {
                    newsRowHolder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }

            // the view must be returned to our activity
            return rowView;
        }

    }

    /**
     * Views of one row, kept in the row's tag by both adapters.
     */
    private class NewsRowHolder {
        public TextView titleView;
        public TextView topicView;
        public TextView progressView;
        public ImageButton downloadButton;
    }

    /**
     * Returns the on-screen child for a visible position, e.g. first visible 10 with 6 children
     * covers 10 to 15, and position 12 is child 2. For any other position it asks the adapter for
     * a new, unattached row, so changes made to that row do not appear on screen.
     */
    final View getItemView(int position, ListView listView) {

        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition ) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Maps units 1 to 5 to their AppUtils keys, used as the audio subfolder; any other unit gives
     * an empty folder.
     */
    static String getFolderPath(LessonEntry lesson) {
        if (lesson.unit == 1) {
            return AppUtils.news1Key;
        } else if (lesson.unit == 2) {
            return AppUtils.news2Key;
        } else if (lesson.unit == 3) {
            return AppUtils.news3Key;
        } else if (lesson.unit == 4) {
            return AppUtils.news4Key;
        } else if (lesson.unit == 5) {
            return AppUtils.news5Key;
        }

        return "";
    }

    /**
     * Matches the topic code ignoring case, e.g. "Science" gives "Science & Technology"; an
     * unknown code gives an empty label.
     */
    private String getTopicName(String code) {
        if (code.equalsIgnoreCase("health")) {
            return "Health & Lifestyle";
        } else if (code.equalsIgnoreCase("science")) {
            return "Science & Technology";
        } else if (code.equalsIgnoreCase("art")) {
            return "Arts & Culture";
        } else if (code.equalsIgnoreCase("asitis")) {
            return "As It Is";
        } else if (code.equalsIgnoreCase("trending")) {
            return "What's Trending";
        }

        return "";
    }

    /**
     * Replaces both lists for the current level; the adapters keep the old lists until
     * showNewsList and showLastUpdatedList run.
     */
    private void loadLessons() {
        // Load news
        newsItems = AppUtils.news3Db.getLatestNews(level);
        lastUpdatedItems = AppUtils.news3Db.getNewsByLevel(level);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This is the only place activity is assigned, and onCreateView and every listener depend
        // on it.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
    }

    /**
     * Puts a SearchView in the search menu item. Submitting a query filters only the latest list,
     * and collapsing the item restores the full list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);

        final MenuItem lookupItem = menu.findItem(R.id.menu_search);

        // Built with the action bar's themed context so it matches the bar's style.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());
        lookupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        lookupItem.setActionView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                showNewsList(true, query);
                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter; only a submitted query does.
                return false;
            }
        });

        // Shows the field expanded rather than as an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        // Expand
        lookupItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Shows the whole list again, since an empty query is never submitted.
                showNewsList(false, "");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets up the screen in this order: level and title, databases, image prefix, views and
     * listeners, data and header, both lists, the first tab, the scroll position, DownloadManager
     * and ads. The data must be loaded before findSelectedItem and the adapters, which read
     * newsItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout containing a title and body text.
        View rootView = inflater.inflate(R.layout.fragment_newslist, container,
                false);

        // Requires arguments holding an int "level"; a missing key reads as 0, which matches none
        // of the branches below.
        level = getArguments().getInt("level");
        if (level == 1) {
            ((MainActivity)activity).setActionBarTitle("News & Stories");
        } else if (level == 2) {
            ((MainActivity)activity).setActionBarTitle("News & Stories");
        } else if (level == 3) {
            ((MainActivity)activity).setActionBarTitle("Education");
        } else if (level == 4) {
            ((MainActivity)activity).setActionBarTitle("Ask A Teacher");
        } else if (level == 5) {
            ((MainActivity)activity).setActionBarTitle("Everyday Grammar");
        }

        // Both databases are opened before loadLessons and loadSelectedId read news3Db.
        AppUtils.openLearnEnglishDb(activity);
        AppUtils.openNews3Db(activity);

        if (level == 1) {
            imagePrefix = AppUtils.news1ImagesUrl;
        } else if (level == 2) {
            imagePrefix = AppUtils.news2ImagesUrl;
        } else if (level == 3) {
            imagePrefix = AppUtils.news3ImagesUrl;
        } else if (level == 4) {
            imagePrefix = AppUtils.news4ImagesUrl;
        } else if (level == 5) {
            imagePrefix = AppUtils.news5ImagesUrl;
        }

        // Controls
        newsListView = rootView.findViewById(R.id.lstList);
        lastUpdatedListView = rootView.findViewById(R.id.lstLastUpdatedList);
        firstNewsTitle = rootView.findViewById(R.id.txtFirstNews);
        firstNewsImage = rootView.findViewById(R.id.imgFirstNews);

        // Hide keyboard
        newsListView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception ex) {

                }

                return false;
            }
        });

        viewFlipper = rootView.findViewById(R.id.viewflipper);
        tab1Selector = rootView.findViewById(R.id.relTab1Selector);
        tab2Selector = rootView.findViewById(R.id.relTab2Selector);
        tab1Line = rootView.findViewById(R.id.txtTab1Line);
        tab2Line = rootView.findViewById(R.id.txtTab2Line);
        tab1Selector.setOnClickListener(this);
        tab2Selector.setOnClickListener(this);
        firstNewsTitle.setOnClickListener(this);
        firstNewsImage.setOnClickListener(this);
        // Set refresh button click event
        refreshButton = rootView.findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(this);
        refreshButton.setBackgroundResource(R.drawable.refreshbutton);
        // Get data
        loadLessons();
        // The last visited id must be loaded before findSelectedItem picks the header lesson.
        loadSelectedId();
        findSelectedItem();
        if (firstItem != null) {
            firstNewsTitle.setText(firstItem.lessonText);
            // Show first lesson image
            firstNewsImage.setBackgroundResource(R.drawable.imageloading);
            Glide.with(activity).load(imagePrefix + firstItem.number + ".jpg").listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning false in both callbacks lets Glide still put the result on the
                    // view.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Image loaded: remove the placeholder background
                    firstNewsImage.setBackgroundResource(0);
                    return false;
                }

            }).into(firstNewsImage);
        } else {
            // With no stored lessons, firstItem stays null, and the header shows this hint and a
            // fixed picture.
            firstNewsTitle.setText("Tap Refresh to get lessons");
            firstNewsImage.setBackgroundResource(R.drawable.teacher);
        }

        showNewsList(false, "");
        showLastUpdatedList(false, "");

        // The latest tab is shown first, and scrolling happens only after its adapter is set.
        selectTab(0);
        scrollToSelected();

        // Download taps use this, so it must be set before the lists can be tapped.
        downloadManager=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Ad
        loadFullScreenAd();
        loadBannerAd(rootView);

        return rootView;
    }

    /**
     * Handles the fragment-level views registered in onCreateView: the two tab headers, the
     * refresh button and the header title and image.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relTab1Selector:
                selectTab(0);
                break;
            case R.id.relTab2Selector:
                selectTab(1);
                break;

            case R.id.btnRefresh:
                refreshNews();
                break;

            case R.id.txtFirstNews:
            case R.id.imgFirstNews:
                // With no lessons stored the header shows the refresh hint and opens nothing.
                if (firstItem != null) {
                    selectedItem = firstItem;
                    openLesson();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Both underlines are hidden first so only the chosen tab's shows; an index other than 0 or 1
     * hides both and leaves the flipper and tabIndex unchanged.
     */
    public void selectTab(int index) {
        tab1Line.setVisibility(View.INVISIBLE);
        tab2Line.setVisibility(View.INVISIBLE);
        if (index == 0) {
            tab1Line.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(0);
            // Set tab index
            tabIndex = 0;
        } else if (index == 1) {
            tab2Line.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(1);
            // Set tab index
            tabIndex = 1;
        }
    }

    /*
    Open lesson
     */
    private void openLesson() {
        // selectedItem must be set before this call; it is passed to NewsDetailFragment as the
        // serializable "data" argument.
        AppUtils.forceRefresh = true;

        Bundle bundle = new Bundle();
        bundle.putSerializable("data", selectedItem);
        ((MainActivity) activity).navigateTo(NewsDetailFragment.class, "", bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests an interstitial; the callback stores the ad when it loads and clears it on failure,
     * so after a failed load lesson taps open directly.
     */
    private void loadFullScreenAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(activity, "YOUR_FULLSCREEN_AD_UNIT_ID",
                    adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error.
                            fullScreenAd = null;
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            fullScreenAd = ad;
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Adds a banner to the ad container and loads it at the size from AppUtils.getAdSize. It is
     * hidden when loading fails, or when an exception or a missing ads class stops the setup.
     */
    private void loadBannerAd(View rootView) {
        try {
            final LinearLayout adContainerView = rootView.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            // Shown before the load result arrives; the listener then hides or shows it.
            adView.setVisibility(View.VISIBLE);
            adContainerView.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getAdSize(activity);
            // The size is set before loadAd, which the ads library requires.
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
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

    /**
     * Rebinds the latest list with a new adapter over either the filtered lessons or all of
     * newsItems; with searchResult false, filter is ignored.
     */
    private void showNewsList(boolean searchResult, String filter) {
        if (searchResult) {
            final ArrayList<LessonEntry> filteredItems = filterNews(filter);
            newsAdapter = new NewsAdapter(activity, R.layout.row_newslist, filteredItems);
            newsListView.setAdapter(newsAdapter);
        } else {
            newsAdapter = new NewsAdapter(activity, R.layout.row_newslist, newsItems);
            newsListView.setAdapter(newsAdapter);
        }

    }

    /**
     * Same as showNewsList for the second tab; with searchResult false, filter is ignored.
     */
    private void showLastUpdatedList(boolean searchResult, String filter) {
        if (searchResult) {
            final ArrayList<LessonEntry> filteredItems = filterLastUpdated(filter);
            lastUpdatedAdapter = new LastUpdatedAdapter(activity, R.layout.row_newslist, filteredItems);
            lastUpdatedListView.setAdapter(lastUpdatedAdapter);
        } else {
            lastUpdatedAdapter = new LastUpdatedAdapter(activity, R.layout.row_newslist, lastUpdatedItems);
            lastUpdatedListView.setAdapter(lastUpdatedAdapter);
        }

    }

    /**
     * Every callback clears fullScreenAd, so each loaded ad is shown at most once. The lesson opens
     * once the ad is dismissed or could not be shown.
     */
    private void showFullScreenAd() {
        if (fullScreenAd != null) {
            // The callback is set before show so that dismissal or a failed show can open the
            // lesson.
            fullScreenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Preload the next ad and open the lesson
                    fullScreenAd = null;
                    loadFullScreenAd();
                    openLesson();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    fullScreenAd = null;
                    openLesson();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Cleared once the ad is on screen, so taps made before the next ad loads open
                    // lessons directly.
                    fullScreenAd = null;
                }
            });
            fullScreenAd.show(activity);
        }
    }
}

/*
 * Shows the famous-people lessons loaded from the app database in a ListView; tapping a title or
 * description opens the lesson, and the download button downloads or removes its audio. Downloads
 * go through the system DownloadManager: each enqueue starts a thread running AudioDownloadTask,
 * which polls the download and passes percentages through downloadProgress to UI-thread updaters.
 * For those classes, activity, listView, downloadManager, downloadProgress and getListItemView
 * stay package-visible. A tap stores selectedLesson and opens the detail screen either directly or
 * after an interstitial ad loaded in onCreateView. A search action rebuilds the adapter over a
 * filtered list, and collapsing it restores the full list.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FamousPeopleFragment extends Fragment {

    /**
     * Set in onAttach; the host must be a FragmentActivity, and a MainActivity wherever the title,
     * menu or navigation are used.
     */
    FragmentActivity activity;
    /**
     * Package-visible so AudioDownloadTask and DownloadProgressUpdater can locate rows.
     */
    ListView listView;
    private ItemListener listener;
    private FamousPeopleAdapter adapter;
    private ArrayList<LearningItem> allLessons;
    private LearningItem selectedLesson;
    private boolean favoritesOnly;
    private int selectedLessonPosition = -1; // Position of the last selected lesson
    /**
     * Compared with LearningItem.number; a negative value means no row is highlighted or scrolled
     * to.
     */
    private int highlightedLessonId = -1; // ID of the lesson to highlight
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    DownloadManager downloadManager;
    /**
     * Percent complete keyed by row position (LearningItem.count), written by AudioDownloadTask
     * threads and read back by DownloadProgressUpdater on the UI thread.
     */
    HashMap<Integer, Integer> downloadProgress = new HashMap<>();

    public interface ItemListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (FragmentActivity) context;
    }

    /**
     * Returns true when the file existed, so the result reflects existence rather than the outcome
     * of delete().
     */
    private boolean deleteFile(String filePath) {
        boolean blnDeleted = false;

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            blnDeleted = true;
        }

        return blnDeleted;
    }

    /**
     * The button's tag is the row's LearningItem, and studied marks that its audio is on disk.
     * Without audio the handler starts a download keyed by the row position; with audio it asks
     * before deleting.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LearningItem lesson = (LearningItem) v.getTag();

            if (!lesson.studied) // Selected lesson has not been downloaded yet.
                downloadLesson(lesson, lesson.count, true, true);
            else {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                String fileName = AppUtils.getFileName(lesson.description);

                                // Rebuilds the same path that the download destination and
                                // isAudioDownloaded use: the external files dir, then the
                                // prefsName folder, then the file name.
                                String filePath = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.prefsName + "/" + fileName;

                                deleteFile(filePath);

                                // v is the clicked download button, so its own icon returns to the
                                // download state.
                                v.setBackgroundResource(R.drawable.cloud_download);

                                // Clearing studied and note makes the next bind show the row as
                                // not downloaded and lets the next tap download again.
                                lesson.studied = false;

                                lesson.note = "";

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);

                // Both buttons share one listener, which branches on the button id.
                builder.setMessage("Do you want to remove this lesson's audio?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

            }
        }
    };

    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClick(v);
        }
    };

    /**
     * Remembers the tapped lesson first, because openLessonDetail reads selectedLesson, possibly
     * later from the ad's callbacks.
     */
    private void onItemClick(View v) {

        selectedLesson = (LearningItem) v.getTag();

        selectedLessonPosition = selectedLesson.count;

        // Refresh adapter to update highlighting
        adapter.notifyDataSetChanged();

        // Show the interstitial ad if one is loaded; the lesson opens once it is dismissed or fails to show
        if (interstitialAd != null) {
            // The lesson opens from the ad's callbacks, not here. The ad is loaded only
            // in onCreateView and is cleared after showing, so later taps open the lesson
            // directly.
            showInterstitialAd();
        } else {
            // No ad ready, navigate immediately
            openLessonDetail();
        }
    }

    /**
     * Starts a download only when the network is available. Any exception, including one from
     * building the progress task, ends in the generic error message.
     */
    private void downloadLesson(final LearningItem lesson, final int lessonPosition, final boolean isDownload,
            boolean updateCurrentItem) {
        try {

            if (AppUtils.isNetworkConnected(activity)) {

                String downloadURL = lesson.description;

                String fileName = AppUtils.getFileName(downloadURL);

                String dirPath = "/" + AppUtils.prefsName;

                // Check to see if the audio file is being downloaded or not.
                boolean isDownloading = false;
                // Scans downloads that are paused, pending or running; the OR'd flags form a
                // status mask that matches any of the three.
                DownloadManager.Query query;
                query = new DownloadManager.Query();
                query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_RUNNING);
                Cursor c = downloadManager.query(query);

                int colUri = c.getColumnIndex(DownloadManager.COLUMN_URI);

                // Walks the cursor from the first row until past the last; an empty cursor skips
                // the loop.
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

                    // Matching uses the name AppUtils.getFileName derives, ignoring case, not the
                    // full URL, so any queued URL yielding the same name counts as in progress.
                    if (!isDownloading && fileName.equalsIgnoreCase(AppUtils.getFileName(c.getString(colUri)))) {
                        isDownloading = true;
                    }

                }
                c.close();

                if (!isDownloading) {

                    Uri uri = Uri.parse(downloadURL);
                    Request request = new Request(uri);
                    // Allows Wi-Fi or mobile data but not roaming.
                    request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
                    request.setAllowedOverRoaming(false);

                    request.setTitle(lesson.text);// set notification title

                    request.setDescription("Downloading");

                    // Must call setDestinationInExternalFilesDir() before enqueue()
                    request.setDestinationInExternalFilesDir(activity, dirPath, fileName);

                    // AudioDownloadTask filters its progress queries on the returned id.
                    long currentDownloadId = downloadManager.enqueue(request);

                    // monitor downloading progress
                    Thread thread = new Thread(
                            new AudioDownloadTask(this, lessonPosition, currentDownloadId, lesson));
                    // The task was constructed on the UI thread because its constructor reads
                    // listView; only the polling loop runs on the new thread.
                    thread.start();

                } else {

                    // The file is being downloaded
                    AppUtils.showAlert(activity, "This file is being downloaded.");
                }
            } else {
                AppUtils.showAlert(activity, "Network unavailable!");
            }

        } catch (Exception ex) {
            AppUtils.showAlert(activity, "Error. Please download again.");
        }
    }

    /**
     * Checks only that a file exists at the download destination path.
     */
    private boolean isAudioDownloaded(String audioFileName) {
        boolean downloaded = true;

        String strLocalFile = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.prefsName + "/" + audioFileName;

        File audioFile = new File(strLocalFile);

        if (!audioFile.exists()) // File does not exist on sdcard
            downloaded = false;

        return downloaded;
    }

    /**
     * A blank filter returns allLessons itself rather than a copy. Otherwise it keeps, in original
     * order, lessons whose whole text contains the filter ignoring case, so text after the '|'
     * that row titles hide also matches.
     */
    private ArrayList<LearningItem> filterLessons(String textFilter) {

        if (textFilter.trim().isEmpty()) {
            return this.allLessons;
        } else {
            ArrayList<LearningItem> filteredLessons = new ArrayList<LearningItem>();

            for (Iterator<LearningItem> iter = this.allLessons.iterator(); iter.hasNext(); ) {

                LearningItem item = iter.next();

                if (item.text.toLowerCase().contains(textFilter.toLowerCase()))
                    filteredLessons.add(item);
            }

            return filteredLessons;
        }
    }

    /**
     * Binds each lesson to a row_famouspeople row, reusing recycled rows through ViewHolder.
     */
    private class FamousPeopleAdapter extends ArrayAdapter<LearningItem> {
        private ArrayList<LearningItem> items;

        public FamousPeopleAdapter(Context context, int textViewResourceId, ArrayList<LearningItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // Listeners are attached only when a row is inflated; per-item state goes into tags
            // below because a recycled row may show another lesson.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_famouspeople, null);

                holder = new ViewHolder();
                holder.titleView = v.findViewById(R.id.toptext);
                holder.titleView.setOnClickListener(titleClickListener);

                holder.descriptionView = v.findViewById(R.id.bottomtext);
                holder.descriptionView.setOnClickListener(titleClickListener);

                holder.downloadButton = v.findViewById(R.id.btn_download);
                holder.downloadButton.setOnClickListener(downloadClickListener);

                holder.progressView = v.findViewById(R.id.text_progress);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            LearningItem item = this.items.get(position);

            if (item != null) {
                // Records the position within this adapter's list. Downloads use it to key
                // downloadProgress and to find the row, so after a search rebuild it refers to the
                // filtered list.
                item.count = position;

                holder.titleView.setTag(item);
                holder.descriptionView.setTag(item);
                holder.downloadButton.setTag(item);

                holder.progressView.setText(item.note);

                // Shows the text before the first '|': 'A|B' becomes 'A', and text without a bar
                // is shown whole.
                holder.titleView.setText(item.text.split("\\|")[0]);

                // Check if this lesson should be highlighted
                boolean isHighlighted = (item.number == highlightedLessonId);

                // Default colours are set on every bind so a recycled row doesn't keep another
                // lesson's highlight.
                holder.titleView.setTextColor(Color.rgb(33, 105, 206));
                v.setBackgroundColor(Color.WHITE);

                if (isHighlighted) {
                    holder.titleView.setTextColor(Color.rgb(32, 37, 206)); // Dark blue text
                    v.setBackgroundColor(Color.rgb(208, 255, 208)); // Light green background
                }

                holder.descriptionView.setText(item.name);

                // hidden serves as an already-checked flag: the disk is consulted once per item,
                // and later binds rely on studied as updated by the download and delete handlers.
                if (!item.hidden) // audio file local availability is not checked for this lesson
                {
                    String audioFileName = AppUtils.getFileName(item.description);

                    if (isAudioDownloaded(audioFileName)) // The lesson audio is already downloaded
                        item.studied = true;

                    item.hidden = true;
                }

                // Reset first for the same recycling reason, then switched to the delete icon when
                // the audio is present.
                holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);

                if (item.studied)
                    holder.downloadButton.setBackgroundResource(R.drawable.delete_file);

            }
            return v;
        }

    }

    private class ViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public ImageButton downloadButton;
        public TextView progressView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_lessonlookup, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        // Uses the action bar's themed context, so the host must be a MainActivity with a support
        // action bar.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());

        // The search field collapses into the action bar item and expands on demand.
        androidx.core.view.MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        androidx.core.view.MenuItemCompat.setActionView(searchItem, searchView);

        // Refilters on each submitted query by building a new adapter. Returning false leaves the
        // default SearchView handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                refreshAdapter(true, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setIconifiedByDefault(false);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search restores the full, unfiltered list.
                refreshAdapter(false, "");
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_famouspersonslookup, container, false);

        // Update the ActionBar title
        ((MainActivity) activity).setActionBarTitle("Famous People");

        listView = v.findViewById(R.id.lstList);

        // Hides the soft keyboard on any touch of the list; returning false lets the list still
        // scroll and handle taps.
        listView.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                }

                return false;
            }
        });

        favoritesOnly = false;

        // getArguments must be non-null here; a missing Favorite key reads as 0.
        if (getArguments().getInt("Favorite") == 1)
            favoritesOnly = true;

        // The database is opened before the lessons and the highlighted id are read from it.
        AppUtils.openLearnEnglishDb(activity.getApplicationContext());

        // allLessons is the master list that the unfiltered adapter and the search filter draw
        // from.
        this.allLessons = AppUtils.loadFamousPeople(this.activity);

        refreshAdapter(false, "");

        // Must be set before any download tap, since downloadLesson and the tasks query it.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Load the ID of the lesson to highlight
        loadHighlightedLessonId();

        // Auto-scroll to highlighted lesson
        scrollToHighlighted();

        // Load interstitial ad
        loadInterstitialAd();

        return v;
    }

    /**
     * Returns the on-screen row for a visible position, otherwise a new detached view from the
     * adapter. With first visible 10 and five children, positions 10 to 14 are visible and 12 maps
     * to child 2.
     */
    final View getListItemView(int position, ListView lv) {
        final int firstListItemPosition = lv.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;
        if (position < firstListItemPosition || position > lastListItemPosition) {
            return lv.getAdapter().getView(position, null, lv);
        } else {
            final int childIndex = position - firstListItemPosition;
            return lv.getChildAt(childIndex);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * allLessons indices equal adapter positions here because the full list was just set. The list
     * stops one row above the match so it doesn't sit at the very top: index 7 scrolls to 6, and
     * index 0 stays at 0.
     */
    private void scrollToHighlighted() {
        // Scroll to highlighted lesson if it exists
        if (highlightedLessonId >= 0) {
            for (int i = 0; i < allLessons.size(); i++) {
                if (allLessons.get(i).number == highlightedLessonId) {
                    int scrollPosition = (i > 0) ? (i - 1) : 0;
                    listView.setSelection(scrollPosition);
                    break;
                }
            }
        }
    }

    private void loadHighlightedLessonId() {
        // Reads the stored id under the FAMOUS_PEOPLE key.
        highlightedLessonId = AppUtils.news3Db.getConvoLastVisitLessonId("FAMOUS_PEOPLE");
    }

    /**
     * Loading is asynchronous; until onAdLoaded stores the ad, taps open lessons directly, and a
     * failed load leaves the field null.
     */
    private void loadInterstitialAd() {
        try {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            com.google.android.gms.ads.interstitial.InterstitialAd.load(
                activity,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                }
            );
        } catch (Exception ex) {
            // Ad loading failed - continue without ad
        }
    }

    /**
     * Each call builds a fresh adapter over either the filtered list or allLessons; exceptions are
     * swallowed.
     */
    private void refreshAdapter(boolean filter, String textFilter) {
        try {
            if (filter) {
                ArrayList<LearningItem> filteredLessons = this.filterLessons(textFilter);

                this.adapter = new FamousPeopleAdapter(this.activity, R.layout.row_famouspeople, filteredLessons);

                this.listView.setAdapter(this.adapter);

            } else {
                this.adapter = new FamousPeopleAdapter(this.activity, R.layout.row_famouspeople, this.allLessons);
                this.listView.setAdapter(this.adapter);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The callback is set before show. Dismissal and failure both open the lesson, while showing
     * only clears the field, so the lesson waits for dismissal. Because the field is cleared in
     * every case, each loaded ad is shown at most once.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    // After ad dismissed, navigate to lesson detail
                    openLessonDetail();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    interstitialAd = null;
                    openLessonDetail();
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
     * Navigates only for lesson numbers above 0. AppUtils.forceRefresh is set before navigation, and
     * any exception is swallowed, so a failure just leaves the list in place.
     */
    private void openLessonDetail() {
        try {
            if (selectedLesson.number > 0) {
                // The detail screen receives the lesson under these keys; LessonType is passed
                // through from this fragment's own arguments.
                Bundle args = new Bundle();

                args.putInt("LessonID", selectedLesson.number);
                args.putInt("LessonType", getArguments().getInt("LessonType"));
                args.putString("ContentFile", selectedLesson.summary);
                args.putString("Title", selectedLesson.text);
                args.putString("AudioURL", selectedLesson.description);
                args.putString("Desc", selectedLesson.name);
                args.putBoolean("Read", selectedLesson.flagged);
                AppUtils.forceRefresh = true;
                ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "FP_LESSON_DETAIL", args);
            }

        } catch (Exception e) {

        }
    }
}

/*
 * Shows a list of lessons for one topic or category and opens the tapped lesson, first showing an
 * interstitial ad if one has loaded. The "LessonType" argument picks the source: 99 for bookmarks,
 * 0 for the easy stories file, and 1 or 2 for database categories. Each row has a button that
 * either queues the lesson audio in DownloadManager, with a ShortLessonDownloadTask thread
 * tracking it, or offers to delete the stored file. A search action filters rows by title text.
 * Several LearningItem fields are reused as row state: count is the row position, studied means
 * the audio is on disk, hidden means the disk was checked, and note is the progress text.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LearningItem;
import com.norvotia.learnenglish.entities.LessonEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ShortLessonLookupFragment2 extends Fragment {

    public interface ShortLessonCallbacks {
    }

    private ShortLessonCallbacks callbacks;
    /**
     * Full unfiltered list loaded in onCreateView; filterLessons reads from it and
     * scrollToCurrentLesson indexes into it.
     */
    private ArrayList<LearningItem> lessons;

    ListView lessonList;
    FragmentActivity activity;
    DownloadManager downloadManager;
    /**
     * Row position of the last tapped lesson, copied from the count value that getView writes into
     * each item.
     */
    private int selectedPosition = -1;
    /**
     * Number of the lesson last visited for this topic, or -1 before loading; getView highlights
     * the matching row and scrollToCurrentLesson scrolls to it.
     */
    private int currentLessonId = -1;

    HashMap<Integer, Integer> progressByPosition = new HashMap<>();
    private boolean favoritesOnly;
    private String topic;
    /**
     * Set by onRowClicked and read by openLesson, which may run later from an ad callback, so it
     * must stay set until then.
     */
    private LearningItem selectedLesson;
    private LessonAdapter adapter;
    /**
     * Stays null until the load callback stores an ad, and is set back to null once that ad is
     * shown or fails; while it is non-null, a row tap shows the ad before opening the lesson.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

    /**
     * The button's tag is the LearningItem that getView bound to it. A lesson without stored audio
     * is downloaded, using its row position; otherwise the user is asked to confirm deletion.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            final LearningItem item = (LearningItem) view.getTag();
            if (!item.studied) {
                ShortLessonLookupFragment2.this.downloadLesson(item, item.count, true, true);
                return;
            }
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int n) {
                    // Only the positive button deletes; the negative one dismisses, and any other
                    // button does nothing.
                    if (n != DialogInterface.BUTTON_POSITIVE) {
                        if (n == DialogInterface.BUTTON_NEGATIVE) {
                            dialogInterface.dismiss();
                        }
                    } else {
                        // Builds the same path that the download destination and isAudioDownloaded
                        // use, then resets the icon and the flags. Clearing note empties the
                        // progress text the next time the row is bound.
                        ShortLessonLookupFragment2.this.deleteFile(ShortLessonLookupFragment2.this.activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.prefsName + "/" + AppUtils.getFileName(item.description));
                        view.setBackgroundResource(R.drawable.cloud_download);
                        item.studied = false;
                        item.note = "";
                    }
                }
            };
            new AlertDialog.Builder(ShortLessonLookupFragment2.this.activity, R.style.MyAlertDialogStyle).setMessage("Do you want to remove this lesson's audio?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
        }
    };

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShortLessonLookupFragment2.this.onRowClicked(view);
        }
    };
    
    /**
     * Returns true whenever the file existed beforehand, whatever File.delete reports.
     */
    private boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * count holds the position in whichever list the adapter holds, which may be filtered.
     * notifyDataSetChanged rebinds the visible rows. When an ad is loaded, the lesson opens from
     * the ad callback instead of here.
     */
    private void onRowClicked(View view) {
        selectedLesson = (LearningItem) view.getTag();
        selectedPosition = selectedLesson.count;
        adapter.notifyDataSetChanged();
        if (interstitialAd != null) {
            showInterstitialAd();
        } else {
            openLesson();
        }
    }

    /**
     * Needs a network connection.
     */
    private void downloadLesson(LearningItem lesson, int itemPos, boolean doProgresUpdate, boolean doExit) {
        try {
            // Without a network only an alert is shown, and nothing is queued.
            if (!AppUtils.isNetworkConnected(activity)) {
                AppUtils.showAlert(activity, "Network unavailable!");
            } else {
                String url = lesson.description;
                final String filename = AppUtils.getFileName(url);
                String path = "/" + AppUtils.prefsName;
                boolean downloading = false;
                // look for a pending, running or paused download of the same file
                DownloadManager.Query query = new DownloadManager.Query();
                // The status constants are bit flags, so OR-ing them matches downloads in any of
                // the three states.
                query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
                Cursor cursor = downloadManager.query(query);
                // Downloads are matched by the file name taken from their URI, compared without
                // case, so two URLs ending in the same file name count as the same download.
                int colIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Once a match is found the flag stays true, although the loop still walks the
                    // rest of the cursor.
                    if (downloading || filename.equalsIgnoreCase(AppUtils.getFileName(cursor.getString(colIndex)))) {
                        downloading = true;
                    }
                    cursor.moveToNext();
                }

                cursor.close();

                if (!downloading) {
                    Uri uri = Uri.parse(url);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    // Allows mobile or Wi-Fi networks, but not roaming.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    request.setAllowedOverRoaming(false);
                    request.setTitle(lesson.text);
                    request.setDescription("Downloading");
                    // The file goes to the app's external files directory, under the prefsName
                    // folder, which is where isAudioDownloaded and the delete dialog look for it.
                    request.setDestinationInExternalFilesDir(activity, path, filename);
                    // The returned id, the row position and the lesson are handed to a new
                    // ShortLessonDownloadTask thread so that it can track this download.
                    long downloadId = downloadManager.enqueue(request);
                    (new Thread(new ShortLessonDownloadTask(this, itemPos, downloadId, lesson))).start();
                } else {
                    AppUtils.showAlert(activity, "This file is being downloaded.");
                }
            }
        } catch (Exception ex) {
            // Any failure while querying or queueing is reported with the same generic alert.
            AppUtils.showAlert(activity, "Error. Please download again.");
        }
    }

    private boolean isAudioDownloaded(String filename) {
        // The audio counts as downloaded as soon as a file of that name exists, whatever its size.
        String path = activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.prefsName + "/" + filename;
        File file = new File(path);
        return file.exists();
    }

    /**
     * A blank or whitespace-only filter returns the lessons list itself, not a copy. Otherwise it
     * matches a case-insensitive substring against the whole text, including any part after '|'
     * that the row never shows. For example, "news" matches "BBC News|x".
     */
    private ArrayList<LearningItem> filterLessons(String filter) {
        if (filter.trim().isEmpty()) {
            return lessons;
        } else {
            ArrayList<LearningItem> result = new ArrayList<>();
            for (LearningItem lesson : lessons) {
                if (lesson.text.toLowerCase().contains(filter.toLowerCase())) {
                    result.add(lesson);
                }
            }
            return result;
        }
    }

    /**
     * Selects the row one above the current lesson so that it is not pinned to the top edge. A
     * match at index 5 selects 4, and a match at index 0 or 1 selects 0. Nothing happens when the
     * id is negative or not found.
     */
    private void scrollToCurrentLesson() {
        if (currentLessonId >= 0) {
            for (int i = 0; i < lessons.size(); i++) {
                if (lessons.get(i).number == currentLessonId) {
                    int position = i - 1;
                    if (position <= 0) position = 0;
                    lessonList.setSelection(position);
                    break;
                }
            }
        }
    }


    /**
     * Maps known category ids to display titles, ignoring case; any other id is returned
     * unchanged.
     */
    private String getCategoryTitle(String categoryID) {
        if (categoryID.equalsIgnoreCase("6MinuteEnglish")) {
            return "6 Minute English";
        } else if (categoryID.equalsIgnoreCase("6MinuteVocabulary1")) {
            return "6 Minute Vocab (Lower-Inter)";
        } else if (categoryID.equalsIgnoreCase("6MinuteGrammar1")) {
            return "6 Minute Grammar (Lower-Inter)";
        } else if (categoryID.equalsIgnoreCase("6MinuteVocabulary2")) {
            return "6 Minute Vocabulary (Inter)";
        } else if (categoryID.equalsIgnoreCase("6MinuteGrammar2")) {
            return "6 Minute Grammar (Inter)";
        } else if (categoryID.equalsIgnoreCase("NewsReport")) {
            return "News Report";
        } else if (categoryID.equalsIgnoreCase("TheEnglishWeSpeak")) {
            return "The English We Speak";
        } else if (categoryID.equalsIgnoreCase("EnglishAtWork")) {
            return "English At Work";
        } else if (categoryID.equalsIgnoreCase("ExpressEnglish")) {
            return "Express English";
        } else if (categoryID.equalsIgnoreCase("TalkingBusiness")) {
            return "Talking Business";
        } else if (categoryID.equalsIgnoreCase("wordsinthenews")) {
            return "Words In The News";
        } else {
            return categoryID;
        }
    }

    private void loadCurrentLessonId() {
        // Progress is stored per topic under the key "SHORT_STORY_" followed by the topic.
        currentLessonId = AppUtils.news3Db.getConvoLastVisitLessonId("SHORT_STORY_" + topic);
    }

    /**
     * Returns the live child when the position is on screen, and otherwise a fresh view built by
     * the adapter that is not attached to the list. For example, with first=10 and 6 children,
     * last is 15, and position 12 returns child 2.
     */
    final View getRowView(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (position < first || position > last) {
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - first);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; MainActivity-specific calls later cast the same
        // field again.
        this.activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);
        final MenuItem menuItem = menu.findItem(R.id.menu_search);
        // Built from the action bar's themed context so that the SearchView matches the toolbar
        // style.
        SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menuItem.setActionView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering happens only on submit. Returning false lets SearchView carry out its
                // default submit handling.
                ShortLessonLookupFragment2.this.refreshList(true, s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone does not change the list.
                return false;
            }
        });

        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        androidx.core.view.MenuItemCompat.setOnActionExpandListener(menuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search action restores the full list, and returning true allows
                // the collapse.
                ShortLessonLookupFragment2.this.refreshList(false, "");
                return true;
            }

            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shortlessonlookup, container, false);
        // The fragment relies on its arguments being present, with the keys read below.
        topic = getArguments().getString("Topic");

        // Type 0 uses the passed title, and every other type maps its category id; a Favorite
        // value of 1 then overrides both with "Bookmarks".
        if (getArguments().getInt("LessonType") != 0) {
            ((MainActivity) activity).setActionBarTitle(getCategoryTitle(getArguments().getString("Category")));
        } else {
            ((MainActivity) activity).setActionBarTitle(getArguments().getString("Title"));
        }
        lessonList = v.findViewById(R.id.lstList);
        // Any touch on the list hides the soft keyboard. Returning false still lets the list
        // scroll and deliver clicks.
        lessonList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception ex) {
                }
                return false;
            }
        });

        favoritesOnly = false;
        if(getArguments().getInt("Favorite")==1){
            favoritesOnly = true;
        }
        if(favoritesOnly){
            ((MainActivity) activity).setActionBarTitle("Bookmarks");
        }
        // Both databases are opened here, before the lesson queries below read from them.
        AppUtils.openLearnEnglishDb(activity.getApplicationContext());
        AppUtils.openNews3Db(activity.getApplicationContext());

        // Any LessonType value other than 99, 0, 1 or 2 leaves lessons unassigned.
        if(getArguments().getInt("LessonType")==99){
            lessons = AppUtils.news3Db.getBookmarkLessons();
        }
        else if(getArguments().getInt("LessonType")==0){
            lessons = AppUtils.loadItemsWithFilter(activity, "database/stories_easy_list.txt", topic);
        }
        else if(getArguments().getInt("LessonType")==1){
            lessons = AppUtils.learnEnglishDb.getVoaLessons(getArguments().getString("Category"),favoritesOnly);
        }
        else if(getArguments().getInt("LessonType")==2){
            lessons = AppUtils.learnEnglishDb.getBbcLessons(getArguments().getString("Category"),favoritesOnly);
        }

        // Order matters: the adapter needs lessons, and scrolling needs both the adapter and
        // currentLessonId, which is loaded just before it. downloadManager is first used on a
        // button click, so it can be assigned after binding.
        refreshList(false, "");
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        loadCurrentLessonId();
        scrollToCurrentLesson();
        loadInterstitialAd();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the callbacks reference when the fragment leaves its activity.
        this.callbacks = null;
    }

    private void loadInterstitialAd() {
        try {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            // Loads asynchronously; until onAdLoaded runs, or if loading fails, row taps open
            // lessons directly.
            com.google.android.gms.ads.interstitial.InterstitialAd.load(activity,
                    "YOUR_INTERSTITIAL_AD_UNIT_ID",
                    adRequest,
                    new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {

                        @Override
                        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                            ShortLessonLookupFragment2.this.interstitialAd = ad;
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new adapter for every refresh, over either the filtered list or the full one, and
     * discards any exception that occurs while binding.
     */
    private void refreshList(boolean filter, String filterString) {
        try {
            if (filter) {
                adapter = new LessonAdapter(activity, R.layout.row_shortlesson, filterLessons(filterString));
                lessonList.setAdapter(adapter);
            } else {
                adapter = new LessonAdapter(activity, R.layout.row_shortlesson, lessons);
                lessonList.setAdapter(adapter);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The ad is cleared in every callback so it is shown at most once. The lesson opens once the
     * ad is dismissed or fails to show.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    openLesson();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    interstitialAd = null;
                    openLesson();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The ad is cleared as soon as it shows, but the lesson opens only after it is
                    // dismissed.
                    interstitialAd = null;
                }
            });
            // Shows the ad on top of the activity; the callback set above then opens the lesson.
            interstitialAd.show(activity);
        }
    }

    private void openLesson() {
        try {
            // Items whose number is zero or negative are never opened.
            if (selectedLesson.number > 0) {
                // Outside bookmarks, the current LessonType is passed on together with the paths,
                // the topic and the read flag taken from the item.
                if(getArguments().getInt("LessonType")!=99) {
                    Bundle args = new Bundle();
                    args.putInt("LessonID", selectedLesson.number);
                    args.putInt("LessonType", getArguments().getInt("LessonType"));
                    args.putString("Title", selectedLesson.text);
                    args.putString("content_path", selectedLesson.summary);
                    args.putString("audio_url", selectedLesson.description);
                    args.putString("Topic", topic);
                    args.putBoolean("Read",selectedLesson.flagged);
                    // Every branch sets forceRefresh before it navigates.
                    AppUtils.forceRefresh = true;
                    ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_LOOKUP", args);
                }
                else{
                    // For bookmarks, the item's position field holds a code from 1 to 12 that
                    // picks the destination screen and its arguments; any other code opens
                    // nothing.
                    int code = selectedLesson.position;
                    if (code == 1) {
                        Bundle args = new Bundle();
                        args.putInt("LessonID", selectedLesson.number);
                        AppUtils.forceRefresh = true;
                        ((MainActivity) activity).navigateTo(ConversationDetailFragment.class, "SHORT_LESSON_LOOKUP", args);
                    } else if (code == 2) {
                        Bundle args = new Bundle();
                        args.putInt("LessonID", selectedLesson.number);
                        args.putInt("LessonType", 0);
                        args.putString("Title", selectedLesson.text);
                        args.putString("content_path", selectedLesson.summary);
                        args.putString("audio_url", selectedLesson.description);
                        AppUtils.forceRefresh = true;
                        ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_LOOKUP", args);
                    } else if (code == 3) {
                        Bundle args = new Bundle();
                        args.putInt("LessonID", selectedLesson.number);
                        args.putInt("LessonType", 8);
                        args.putString("Title", selectedLesson.text);
                        args.putString("ContentFile", selectedLesson.summary);
                        args.putString("AudioURL", selectedLesson.description);
                        AppUtils.forceRefresh = true;
                        ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_LOOKUP", args);
                    } else if (code == 4) {
                        Bundle args = new Bundle();
                        args.putInt("LessonID", selectedLesson.number);
                        args.putInt("LessonType", 1);
                        AppUtils.forceRefresh = true;
                        ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_LOOKUP", args);
                    } else if (code == 5) {
                        Bundle args = new Bundle();
                        args.putInt("LessonID", selectedLesson.number);
                        args.putInt("LessonType", 2);
                        AppUtils.forceRefresh = true;
                        ((MainActivity) activity).navigateTo(LessonDetailFragment.class, "SHORT_LESSON_LOOKUP", args);
                    } else if (code == 6) {
                        AppUtils.forceRefresh = true;
                        Bundle args = new Bundle();
                        // Codes 6 and 7 name a zip file after the unit and the lesson number. For
                        // example, lesson 12 with code 6 gives "1.12.zip" and unit 1.
                        LessonEntry entry = new LessonEntry(selectedLesson.number, selectedLesson.text, selectedLesson.meaning, "1." + selectedLesson.number + ".zip");
                        entry.unit = 1;
                        args.putSerializable("data", entry);
                        ((MainActivity) activity).navigateTo(ConversationFragment.class, "", args);
                    } else if (code == 7) {
                        AppUtils.forceRefresh = true;
                        Bundle args = new Bundle();
                        LessonEntry entry = new LessonEntry(selectedLesson.number, selectedLesson.text, selectedLesson.meaning, "2." + selectedLesson.number + ".zip");
                        entry.unit = 2;
                        args.putSerializable("data", entry);
                        ((MainActivity) activity).navigateTo(ConversationFragment.class, "", args);
                    } else if (code == 8) {
                        AppUtils.forceRefresh = true;
                        Bundle args = new Bundle();
                        // Codes 8 to 12 use "<number>.mp3", for example "12.mp3". Codes 8 and 9
                        // differ only in their unit.
                        LessonEntry entry = new LessonEntry(selectedLesson.number, selectedLesson.text, selectedLesson.meaning, selectedLesson.number + ".mp3");
                        entry.translation = selectedLesson.favoriteFlag;
                        entry.unit = 1;
                        args.putInt("data_type", 0);
                        args.putString("lesson_type", "");
                        args.putSerializable("data", entry);
                        ((MainActivity) activity).navigateTo(NewsDetailFragment.class, "", args);
                    } else if (code == 9) {
                        AppUtils.forceRefresh = true;
                        Bundle args = new Bundle();
                        LessonEntry entry = new LessonEntry(selectedLesson.number, selectedLesson.text, selectedLesson.meaning, selectedLesson.number + ".mp3");
                        entry.translation = selectedLesson.favoriteFlag;
                        entry.unit = 2;
                        args.putInt("data_type", 0);
                        args.putString("lesson_type", "");
                        args.putSerializable("data", entry);
                        ((MainActivity) activity).navigateTo(NewsDetailFragment.class, "", args);
                    } else if (code == 10) {
                        // Code 10 sets data_type 1 and lesson_type "bbc6" and leaves the unit
                        // unset.
                        AppUtils.forceRefresh = true;
                        Bundle args = new Bundle();
                        LessonEntry entry = new LessonEntry(selectedLesson.number, selectedLesson.text, selectedLesson.meaning, selectedLesson.number + ".mp3");
                        entry.translation = selectedLesson.favoriteFlag;
                        args.putInt("data_type", 1);
                        args.putString("lesson_type", "bbc6");
                        args.putSerializable("data", entry);
                        ((MainActivity) activity).navigateTo(NewsDetailFragment.class, "", args);
                    } else if (code == 11) {
                        // Codes 11 and 12 carry the date and the subtitle in the entry and send no
                        // data_type; they differ only in unit, 2 or 4.
                        AppUtils.forceRefresh = true;
                        Bundle args = new Bundle();
                        LessonEntry entry = new LessonEntry(selectedLesson.number, selectedLesson.text, selectedLesson.meaning, selectedLesson.number + ".mp3");
                        entry.romanization = selectedLesson.date;
                        entry.translation = selectedLesson.subtitle;
                        entry.unit = 2;
                        args.putSerializable("data", entry);
                        ((MainActivity) activity).navigateTo(NewsDetailFragment.class, "", args);
                    } else if (code == 12) {
                        AppUtils.forceRefresh = true;
                        Bundle args = new Bundle();
                        LessonEntry entry = new LessonEntry(selectedLesson.number, selectedLesson.text, selectedLesson.meaning, selectedLesson.number + ".mp3");
                        entry.romanization = selectedLesson.date;
                        entry.translation = selectedLesson.subtitle;
                        entry.unit = 4;
                        args.putSerializable("data", entry);
                        ((MainActivity) activity).navigateTo(NewsDetailFragment.class, "", args);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Holds a row's subviews on the row's tag so that recycled rows skip the findViewById calls.
     */
    private class ViewHolder {
        public TextView title;
        public ImageButton downloadButton;
        public TextView progressText;
        public RelativeLayout container;
    }

    /**
     * Keeps its own reference to the list it was given, full or filtered, and getView indexes into
     * that list.
     */
    private class LessonAdapter extends ArrayAdapter<LearningItem> {
        private ArrayList<LearningItem> lessons;

        public LessonAdapter(Context context, int viewResourceId, ArrayList<LearningItem> lessonList) {
            super(context, viewResourceId, lessonList);
            this.lessons = lessonList;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // Click listeners are attached only when a row is created, because they read the
            // lesson from the tag at click time.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_shortlesson, null);
                viewHolder = new ViewHolder();
                viewHolder.title = view.findViewById(R.id.toptext);
                viewHolder.title.setOnClickListener(rowClickListener);
                viewHolder.downloadButton = view.findViewById(R.id.btn_download);
                viewHolder.downloadButton.setOnClickListener(downloadClickListener);
                viewHolder.progressText = view.findViewById(R.id.text_progress);
                viewHolder.container = view.findViewById(R.id.relText);
                viewHolder.container.setOnClickListener(rowClickListener);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Writing the position into count lets the click listeners recover the row index. In a
            // filtered list this is the filtered index, and downloadLesson passes it on as
            // itemPos.
            LearningItem lesson = lessons.get(position);
            if (lesson != null) {
                lesson.count = position;
                // The tags are reset on every bind, because a recycled row may have shown a
                // different lesson before.
                viewHolder.title.setTag(lesson);
                viewHolder.container.setTag(lesson);
                viewHolder.downloadButton.setTag(lesson);
                // Restores the progress text stored on the item; the delete dialog clears it.
                viewHolder.progressText.setText(lesson.note);

                // Only the text before the first '|' is shown, so "Title|extra" displays as
                // "Title".
                viewHolder.title.setText(lesson.text.split("\\|")[0]);

                // Bookmark rows get no highlight and no download controls.
                if (getArguments().getInt("LessonType") != 99) {
                    boolean isCurrent = lesson.number == currentLessonId;
                    viewHolder.title.setTextColor(Color.rgb(33, 105, 206));
                    view.setBackgroundColor(Color.WHITE);
                    // Overrides the default colours set just above for the last visited lesson.
                    if (isCurrent) {
                        viewHolder.title.setTextColor(Color.rgb(32, 37, 206));
                        view.setBackgroundColor(Color.rgb(208, 255, 208));
                    }

                    // hidden marks that the disk has already been checked, so each item probes for
                    // its file only on its first bind. This check can set studied to true but
                    // never back to false; only the delete dialog does that.
                    if (!lesson.hidden) {
                        if (isAudioDownloaded(AppUtils.getFileName(lesson.description)))
                            lesson.studied = true;
                        lesson.hidden = true;
                    }
                    // The icon is reset first, because a recycled row may still show the delete
                    // icon.
                    viewHolder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                    if (lesson.studied)
                        viewHolder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                } else {
                    // INVISIBLE keeps the button area's space in the row layout.
                    view.findViewById(R.id.relButtons).setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
    }
}

/*
 * Shows one list of lessons selected by the "list_type" argument and routes a tap to the matching
 * detail screen or sub-list, sometimes after a full-screen ad. onCreateView loads the lessons,
 * builds the adapter, scrolls to the last-visited lesson for types 1 to 3 and starts ad loading.
 * The search menu swaps in a filtered adapter and restores the full list on collapse. Rows show
 * download controls unless the type is 0: startDownload enqueues a DownloadManager request and
 * hands its id to a DownloadProgressTask thread, and the delete path removes the lesson's audio
 * files. The adapter checks each lesson's downloaded state once and caches it on the entry.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LessonEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LessonListFragment extends Fragment implements View.OnClickListener {

    public interface LessonListener {
    }

    /**
     * Set in onAttach from the host context; several calls cast it to MainActivity, so the host
     * must be that class.
     */
    androidx.fragment.app.FragmentActivity activity;
    ListView lessonList;
    private LessonListener listener;
    private ArrayList<LessonEntry> lessons;
    private LessonAdapter adapter;
    /**
     * Set by a row, number or title tap before openLesson reads it, possibly only after an
     * interstitial closes.
     */
    private LessonEntry selectedLesson;

    DownloadManager downloadManager;
    private boolean boldText = false;
    private boolean oneTitle = false;
    /**
     * Number of the last-visited lesson, matched against LessonEntry.number for the row highlight
     * and the initial scroll; -1 means none was found.
     */
    private int selectedId = -1;

    private com.google.android.gms.ads.AdView adView;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (androidx.fragment.app.FragmentActivity) context;

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_lessonlookup, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Built with the action bar's themed context so the search field takes the bar's theme
        // rather than the fragment's.
        final SearchView searchView = new SearchView(((MainActivity)this.activity).getSupportActionBar().getThemedContext());
        // COLLAPSE_ACTION_VIEW lets the item expand into the search field and collapse back, which
        // is what triggers the full-list restore below.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Filtering happens only on submit; typing alone changes nothing. Returning false
                // leaves SearchView's default submit handling in place.
                refreshAdapter(true, text);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });
        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Rebuilds the adapter over the complete list; returning true lets the collapse go
                // ahead.
                refreshAdapter(false, "");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });


        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((MainActivity)this.activity).setActionBarTitle(getArguments().getString("title"));

        // The database must be open before the last-visited lookups below and before loadLessons
        // reads bookmarks for type 9.
        AppUtils.openNews3Db(this.activity);

        boldText = getArguments().getBoolean("bold_text");
        oneTitle = getArguments().getBoolean("one_title");

        lessonList = view.findViewById(R.id.lstList);

        // Any touch on the list hides the soft keyboard left open by the search field; returning
        // false keeps scrolling and item clicks working.
        lessonList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {

                }
                return false;
            }
        });

        // Stored before the adapter is built, because getView, startDownload and the file helpers
        // all branch on this field.
        listType = getArguments().getInt("list_type");
        this.loadLessons();
        this.refreshAdapter(false, "");

        final int type = getArguments().getInt("list_type");
        lessonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedLesson = (LessonEntry)lessonList.getItemAtPosition(position);
                // interstitialAd stays null until an ad finishes loading, so taps before that, and
                // every tap on type 0, open the lesson directly.
                if (type > 0 && interstitialAd != null) {
                    showInterstitialAndOpen();
                } else {
                    openLesson();
                }
            }
        });

        //set conversationId
        if (getArguments().getInt("list_type") == 2) {
            selectConversationId(1);
            scrollToSelected();
        } else if (getArguments().getInt("list_type") == 3) {
            selectConversationId(2);
            scrollToSelected();
        } else if (getArguments().getInt("list_type") == 1) {
            selectListeningCategory();
            scrollToSelected();
        }



        // Fetched before the view is returned, so it is set before any download click can reach
        // startDownload.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        loadInterstitialAd();
        loadBannerAd(view);
        return view;
    }

    /**
     * Path is relative to the app's external files directory. The result reports whether the file
     * existed, not whether delete succeeded; the companion-file loop uses it to stop.
     */
    private boolean deleteLocalFile(String fileName) {
        final File src = new File(this.activity.getExternalFilesDir(null), fileName);
        if (src.exists()) {
            src.delete();
            return true;
        }

        return false;
    }

    private void selectConversationId(int listId) {
        // Key is "ACONVER_" plus the list id, e.g. "ACONVER_2" for list type 3.
        selectedId = AppUtils.news3Db.getConvoLastVisitLessonId("ACONVER_" + listId);
    }

    private void selectListeningCategory() {
        // Key is "LISTENING_" plus the "category" argument.
        selectedId = AppUtils.news3Db.getConvoLastVisitLessonId("LISTENING_" + getArguments().getString("category"));
    }

    private void scrollToSelected() {
        // Any negative id means no last visit is known.
        if (selectedId < 0) {
            return;
        }
        for (int item = 0; item < lessons.size(); item++) {
            if (lessons.get(item).number == selectedId) {
                // keep the row above the selected lesson in view
                int selectedIndex = item - 1 > 0 ? item - 1 : 0;
                lessonList.setSelection(selectedIndex);
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Reuses row views through ViewHolder and writes state back into each LessonEntry (sortOrder,
     * hasNotes, hasQuiz), so the entries carry view state across redraws.
     */
    private class LessonAdapter extends ArrayAdapter<LessonEntry> {
        private ArrayList<LessonEntry> items;
        public LessonAdapter(Context context, int textViewResourceId, ArrayList<LessonEntry> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            ViewHolder holder = null;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)LessonListFragment.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.row_list, null);

                // Listeners are attached once per inflated row; they read the current lesson from
                // the view tags set below, which change as the row is recycled.
                holder = new ViewHolder();

                holder.numberView = view.findViewById(R.id.txtTitle0);
                holder.numberView.setOnClickListener(titleClickListener);
                holder.titleView = view.findViewById(R.id.txtTitle);
                holder.titleView.setOnClickListener(subtitleClickListener);
                holder.downloadButton = view.findViewById(R.id.btn_download);
                holder.downloadButton.setOnClickListener(downloadClickListener);
                holder.progressView = view.findViewById(R.id.text_progress);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            final LessonEntry lesson = items.get(position);
            if (lesson != null) {
                // Records the adapter position so a download click can pass it on as the row
                // position; under a search filter it is the index in the filtered list.
                lesson.sortOrder = position;
                holder.numberView.setTag(lesson);
                holder.titleView.setTag(lesson);
                holder.downloadButton.setTag(lesson);
                // extraNote is the text shown in the progress label; deleting a lesson's audio
                // clears it.
                holder.progressView.setText(lesson.extraNote);

                //hide txtTitle0
                view.findViewById(R.id.txtTitle0).setVisibility(View.GONE);
                // Visibility is reset on every bind because a recycled row keeps the previous
                // lesson's state; the same holds for the typeface and background below.
                if (!oneTitle) {
                    view.findViewById(R.id.txtTitle0).setVisibility(View.VISIBLE);
                }
                ((TextView)view.findViewById(R.id.txtTitle)).setTypeface(null, Typeface.NORMAL);
                if (boldText) {
                    ((TextView)view.findViewById(R.id.txtTitle)).setTypeface(null, Typeface.BOLD);
                }

                ((TextView)view.findViewById(R.id.txtTitle)).setText(lesson.lessonText);
                ((TextView)view.findViewById(R.id.txtTitle0)).setText("Lesson " + lesson.number);

                if (getArguments().getInt("list_type") == 2 || getArguments().getInt("list_type") == 3 || getArguments().getInt("list_type") == 1) {
                    // The last-visited lesson is tinted light green; every other row is set back
                    // to white.
                    boolean isSelected = lesson.number == selectedId;
                    view.setBackgroundColor(Color.WHITE);
                    if (isSelected) {
                        view.setBackgroundColor(Color.rgb(208,255,208));
                    }
                }

                //set if it has downloaded
                if (listType > 0 && !lesson.hasQuiz) {
                    if (listType == 1) {
                        String localFileName = AppUtils.getFileName(lesson.extra);
                        if (isFileDownloaded(localFileName)) {
                            lesson.hasNotes = true;
                        }
                    } else if (listType == 2 || listType == 3) {
                        if (isFileDownloaded(lesson.extra)) {
                            lesson.hasNotes = true;
                        } else if (isFileDownloaded(toMp3Name(lesson.extra))) {
                            lesson.hasNotes = true;
                        }
                    }
                    lesson.hasQuiz = true;
                }

                //no download controls for list type 0
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the controls' space, so type 0 rows keep the
                // same layout.
                if (listType == 0) {
                    holder.downloadButton.setVisibility(View.INVISIBLE);
                    holder.progressView.setVisibility(View.INVISIBLE);
                } else {
                    //set file download icon
                    holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                    // The delete icon matches the hasNotes branch in downloadClickListener, which
                    // asks to remove the audio instead of downloading.
                    if (lesson.hasNotes) {
                        holder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                    }
                }
            }
            return view;
        }
    }

    private class ViewHolder {
        public TextView numberView;
        public TextView titleView;
        public ImageButton downloadButton;
        public TextView progressView;
    }

    /**
     * Case-insensitive substring match on lessonText: "Hotel" matches "At the hotel". A blank or
     * whitespace-only query returns the lessons list itself rather than a copy.
     */
    private ArrayList<LessonEntry> filterLessons(String searchText) {
        if (searchText.trim().isEmpty()) {
            return lessons;
        }
        ArrayList<LessonEntry> results = new ArrayList<LessonEntry>();
        for (LessonEntry lesson:lessons) {
            if (lesson.lessonText.toLowerCase().contains(searchText.toLowerCase())) {
                results.add(lesson);
            }
        }
        return results;
    }

    private void openLesson() {
        // Type 0 opens another instance of this fragment as type 4, with the topic as title;
        // loadLessons lowercases that title to pick "database/focusen/<title>.txt". Types 2 and 3
        // open ConversationFragment, type 4 opens the detail screen, and type 5 also passes its
        // list type on. Any other type opens nothing.
        if (getArguments().getInt("list_type") == 0) {
            AppUtils.forceRefresh = true;
            Bundle bundle = new Bundle();
            bundle.putInt("list_type", 4);
            bundle.putString("title", selectedLesson.lessonText);
            bundle.putBoolean("bold_text", false);
            bundle.putBoolean("one_title", false);
            bundle.putString("category", selectedLesson.lessonText);
            //lower level nav list
            ((MainActivity)this.activity).navigateTo(LessonListFragment.class, "", bundle);
        } else if (getArguments().getInt("list_type") == 2) {
            AppUtils.forceRefresh = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", selectedLesson);
            ((MainActivity)this.activity).navigateTo(ConversationFragment.class, "", bundle);
        } else if (getArguments().getInt("list_type") == 3) {
            AppUtils.forceRefresh = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", selectedLesson);
            ((MainActivity)this.activity).navigateTo(ConversationFragment.class, "", bundle);
        } else if (getArguments().getInt("list_type") == 4) {
            AppUtils.forceRefresh = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", selectedLesson);
            ((MainActivity)this.activity).navigateTo(FocusConversationDetailFragment.class, "", bundle);
        } else if (getArguments().getInt("list_type") == 5) {
            AppUtils.forceRefresh = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", selectedLesson);
            bundle.putInt("list_type", getArguments().getInt("list_type"));
            ((MainActivity)this.activity).navigateTo(ConversationFragment.class, "", bundle);
        } else if (getArguments().getInt("list_type") == 9) {
            // Bookmarks route by lessonIndex: 1 and 2 open ConversationFragment, 3 and 4 open
            // NewsDetailFragment, and any other index does nothing.
            if (selectedLesson.lessonIndex == 1) {
                AppUtils.forceRefresh = true;
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", selectedLesson);
                ((MainActivity)this.activity).navigateTo(ConversationFragment.class, "", bundle);
            } else if (selectedLesson.lessonIndex == 2) {
                AppUtils.forceRefresh = true;
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", selectedLesson);
                ((MainActivity) this.activity).navigateTo(ConversationFragment.class, "", bundle);
            } else if (selectedLesson.lessonIndex == 3) {
                AppUtils.forceRefresh = true;
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", selectedLesson);
                ((MainActivity) this.activity).navigateTo(NewsDetailFragment.class, "", bundle);
            } else if (selectedLesson.lessonIndex == 4) {
                AppUtils.forceRefresh = true;
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", selectedLesson);
                ((MainActivity) this.activity).navigateTo(NewsDetailFragment.class, "", bundle);
            }
        }
    }

    /**
     * Returns the on-screen row when the position is visible, otherwise a detached row built by
     * the adapter. Example: first visible 10 and 6 children gives last 15, so position 17 gets a
     * new view.
     */
    final View getListItemView(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (position >= first && position <= last) {
            return listView.getChildAt(position - first);
        } else {
            return listView.getAdapter().getView(position, null, listView);
        }
    }

    /**
     * Always installs a new adapter, which rebinds every visible row; with search true the rows
     * come from the filtered list.
     */
    private void refreshAdapter(boolean search, String searchText) {

        if (search) {
            ArrayList<LessonEntry> items = filterLessons(searchText);
            adapter = new LessonAdapter(activity, R.layout.row_list, items);
            lessonList.setAdapter(adapter);
        } else {
            adapter = new LessonAdapter(activity, R.layout.row_list, lessons);
            lessonList.setAdapter(adapter);
        }
    }

    /**
     * Written by DownloadProgressTask from its own thread; keys are adapter row positions and
     * values are percentages from 0 to 100.
     */
    HashMap<Integer, Integer> downloadProgress = new HashMap<Integer, Integer>();
    private int listType = 0;
    /**
     * Checks the network, resolves the URL, then enqueues only if no active download has the same
     * file name. Types 2 and 3 keep a bare zip name in extra, so the conversation base URL is
     * prefixed here.
     */
    private void startDownload(final LessonEntry lesson, final int position, boolean showMp3, boolean unzip) {

        try {
            if (!AppUtils.isNetworkConnected(activity)) {
                AppUtils.showAlert(activity, "Network unavailable!");
                return;
            }
            String url = lesson.extra;
            if (listType == 2 || listType == 3) {
                url = AppUtils.conversationUrl + lesson.extra;
            }
            final String filename = AppUtils.getFileName(url);

            DownloadManager.Query query = new DownloadManager.Query();
            // Only pending, running and paused downloads are matched, so a finished or failed one
            // does not block a retry.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            Cursor c = this.downloadManager.query(query);

            int file_uriIdx = c.getColumnIndex(DownloadManager.COLUMN_URI);
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped. Once a match is found the flag stays true. The comparison uses the file
            // name only, ignoring case.
            c.moveToFirst();
            boolean downloading = false;
            while (!c.isAfterLast()){
                if (downloading || filename.equalsIgnoreCase(AppUtils.getFileName(c.getString(file_uriIdx)))) {
                    downloading = true;
                }
                c.moveToNext();
            }
            c.close();
            if (!downloading) {
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setTitle(lesson.lessonText);
                request.setDescription("Downloading");
                // This is the same directory and name that isFileDownloaded and the delete code
                // build.
                request.setDestinationInExternalFilesDir(this.activity, null, getAudioDirectory() + "/" + filename);

                final long downloadId = downloadManager.enqueue(request);

                //detect download status
                new Thread(new DownloadProgressTask(this, position, downloadId, lesson)).start();

            } else {
                AppUtils.showAlert(this.activity, "This file is being downloaded.");
            }

        } catch (Exception e) {
            AppUtils.showAlert(this.activity, "Error. Please download again.");
        }

    }

    /**
     * Types 1, 2 and 3 share AppUtils.evoaKey as the subfolder; every other type gets an empty
     * path, leaving a leading "/" on the names built from it.
     */
    private String getAudioDirectory() {
        String path = "";
        if (listType == 1) {
            path = AppUtils.evoaKey;
        } else if (listType == 2 || listType == 3) {
            path = AppUtils.evoaKey;
        }
        return path;
    }

    private String toMp3Name(String filename) {
        // Replaces every ".zip" occurrence: "1.7.zip" becomes "1.7.mp3".
        return filename.replace(".zip", ".mp3");
    }

    private boolean isFileDownloaded(String filename) {
        String fullName = getAudioDirectory() + "/" + filename;
        final File file = new File(this.activity.getExternalFilesDir(null), fullName);
        return file.exists();
    }

    /**
     * Types 2 and 3 read the c.1 or c.2 file and set each lesson's unit and its zip name: lesson 7
     * in type 3 gets unit 2 and "2.7.zip". Type 0 reads the topic list, type 9 reads bookmarks
     * from the database, and type 4 reads the file named after the title.
     */
    private void loadLessons() {
        if (getArguments().getInt("list_type") == 0) {
            lessons = AppUtils.loadLessonTexts(this.activity, "database/focusen/topics.txt");
        } else if (getArguments().getInt("list_type") == 2) {
            lessons = AppUtils.loadLessons(this.activity, "database/c.1.txt");

            for (LessonEntry lesson: lessons) {
                lesson.unit = 1;
                lesson.extra = "1." + lesson.number + ".zip";
            }
        } else if (getArguments().getInt("list_type") == 3) {
            lessons = AppUtils.loadLessons(this.activity, "database/c.2.txt");
            for (LessonEntry lesson: lessons) {
                lesson.unit = 2;
                lesson.extra = "2." + lesson.number + ".zip";
            }
        } else if (getArguments().getInt("list_type") == 9) {
            lessons = AppUtils.news3Db.getBookmarkItems();
        } else if (getArguments().getInt("list_type") == 4) {
            lessons = AppUtils.loadLessonsFromColumns(this.activity, "database/focusen/" + getArguments().getString("title").toLowerCase() + ".txt");
        }
    }

    /**
     * Loads asynchronously; the callbacks fill or clear interstitialAd, which decides whether the
     * next tap shows an ad first.
     */
    private void loadInterstitialAd() {
        try {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            com.google.android.gms.ads.interstitial.InterstitialAd.load(this.activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                    interstitialAd = ad;
                }
            });
        } catch (Exception e){

        }

    }

    /**
     * Adds the banner to the layout's ad container and hides it whenever loading fails. The
     * listener is set before loadAd so both outcomes reach it.
     */
    private void loadBannerAd(final View view) {
        try {
            final LinearLayout adContainer = view.findViewById(R.id.adViewContainer);
            adView = new com.google.android.gms.ads.AdView(this.activity);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            final com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(this.activity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            if (adView == null) {
                return;
            }
            adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView == null) {
                return;
            }
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * The lesson opens from the callback that also reloads the next ad, or when the ad fails to
     * show. The other callback just clears the ad.
     */
    private void showInterstitialAndOpen() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    // The reload starts only after dismissal, so a new ad can be ready for a later
                    // tap.
                    loadInterstitialAd();
                    openLesson();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    interstitialAd = null;
                    openLesson();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                }
            });
            interstitialAd.show(this.activity);
        }
    }

    /**
     * A tap starts a download when no audio is present and otherwise asks before deleting it. Only
     * types 1 to 3 start downloads; lesson.sortOrder supplies the row position set in getView.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final LessonEntry lesson = (LessonEntry)v.getTag();
            if (!lesson.hasNotes) {

                    if (listType == 1) {
                        startDownload(lesson, lesson.sortOrder, false, true);
                    } else if (listType == 2 || listType == 3) {
                        startDownload(lesson, lesson.sortOrder, true, true);
                    }

            } else {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                if (listType == 1) {
                                    String filename = AppUtils.getFileName(lesson.extra);
                                    // Type 1 deletes the file named after the last part of the
                                    // lesson's URL.
                                    deleteLocalFile(AppUtils.evoaKey + "/" + filename);
                                } else if (listType == 2 || listType == 3) {
                                    String filename = toMp3Name(lesson.extra);
                                    deleteLocalFile(getAudioDirectory() + "/" + filename);

                                    //detect other mp3 files
                                    for (int l = 1; l <= 50; l++) {
                                        String otherFile = getAudioDirectory() + "/q." + filename.substring(0, filename.length() - 4) + "." + l + ".mp3";
                                        if (!deleteLocalFile(otherFile)) {
                                            break;
                                        }
                                    }

                                    // Finally removes the zip itself, e.g. "2.7.zip".
                                    deleteLocalFile(getAudioDirectory() + "/" + lesson.extra);
                                }
                                // v is the tapped button, so its icon is reset at once without
                                // rebuilding the list. With hasNotes false the next tap downloads
                                // again.
                                v.setBackgroundResource(R.drawable.cloud_download);
                                lesson.hasNotes = false;
                                lesson.extraNote = "";
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LessonListFragment.this.activity, R.style.MyAlertDialogStyle);
                builder.setMessage("Do you want to remove this lesson's audio?").setPositiveButton("Yes", listener)
                        .setNegativeButton("No", listener)
                        .show();
            }
        }
    };

    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LessonListFragment.this.onLessonClicked(v);
        }
    };

    private View.OnClickListener subtitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LessonListFragment.this.onLessonClicked(v);
        }
    };

    /**
     * The number and title labels have their own click listeners, so taps on them land here rather
     * than in the list's item listener; both paths apply the same ad rule.
     */
    private void onLessonClicked(View v) {
        selectedLesson = (LessonEntry)v.getTag();
        if (listType > 0 && interstitialAd != null) {
            showInterstitialAndOpen();
        } else {
            openLesson();
        }
    }
}

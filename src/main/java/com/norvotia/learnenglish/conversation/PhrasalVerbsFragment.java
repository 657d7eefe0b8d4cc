/*
 * Lists phrasal verbs from AppUtils.loadPhrasalVerbs and lets the user filter them by title from
 * an action-bar search. For each row it streams audio of the verb, definition or example from a
 * URL built from the item id. The row buttons carry that id as their tag, the listeners parse it
 * back, and playAudio disables the tapped button until playback completes or fails. A slow-speed
 * toggle keeps its on/off state in its own tag, "1" or "0", which playAudio reads before
 * preparing. A broadcast receiver, registered in onCreateView and removed in onDestroy, watches
 * for the download in downloadId, unzips the finished archive into the AppUtils.phrasalVerbsKey
 * folder and deletes the zip; a banner ad is loaded into adViewContainer.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.Idiom;

import java.io.File;
import java.util.ArrayList;

public class PhrasalVerbsFragment extends Fragment implements View.OnClickListener {
    private FragmentActivity activity;
    private ActivityHost host;

    public interface ActivityHost {}

    /**
     * The full list, loaded in onCreateView; filtering and the reset in onQueryTextChange are
     * measured against it.
     */
    private ArrayList<Idiom> phrases;
    private ListView listView;
    private PhraseAdapter adapter;
    private MediaPlayer mediaPlayer;
    /**
     * True from just after the network check in playAudio until completion, error or an exception
     * while setting up the player.
     */
    private boolean playing = false;

    private DownloadManager downloadManager;
    /**
     * The receiver only handles the download with this id; for any other id the query cursor is
     * empty.
     */
    private long downloadId;
    /**
     * downloadUrl is the base folder plus fileName; fileName also names the zip that
     * handleDownloadCursor unzips and deletes.
     */
    private String downloadUrl, fileName;
    private DownloadReceiver downloadReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessonlookup, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);

        // Built from the action bar's themed context so the search field matches the bar's
        // styling; the host must be a MainActivity with a support action bar.
        Context context = ((MainActivity)activity).getSupportActionBar().getThemedContext();
        SearchView searchView = new SearchView(context);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setActionView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering runs only from onQueryTextSubmit(). onQueryTextChange() shows the
                // whole list again once a search's text is cleared, as on collapsing the field.
                populateList(true, query);
                // Returning false leaves SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Rebuilds only when the list is short. Example: with 10 phrases, a search leaves
                // 3 rows; clearing the text gives 3 < 10 and restores all 10. With the full list
                // already showing, nothing is rebuilt.
                if (newText.isEmpty() && listView.getCount() < phrases.size()) {
                    populateList(false, "");
                }
                return false;
            }
        });

        searchView.setIconifiedByDefault(false);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Both return true so the item may expand into and collapse from the search field.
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
     * Each call replaces the adapter with a new one over either the filtered list or phrases; any
     * exception is swallowed and the previous adapter stays.
     */
    private void populateList(boolean search, String keywords) {
        try {
            if (search) {
                ArrayList<Idiom> newItems = filterPhrases(keywords);
                adapter = new PhraseAdapter(activity, R.layout.row_phrasal_verb, newItems);
                listView.setAdapter(adapter);
            } else {
                adapter = new PhraseAdapter(activity, R.layout.row_phrasal_verb, phrases);
                listView.setAdapter(adapter);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Cached per row view so a recycled row keeps its three buttons and their listeners; only the
     * tags and texts change on each bind.
     */
    private static class ViewHolder {
        public ImageButton playButton, definitionButton, exampleButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phrasal_verbs, container, false);

        ((MainActivity)activity).setActionBarTitle("Phrasal Verbs");

        listView = view.findViewById(R.id.lstList);

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Any touch on the list hides the soft keyboard; returning false lets the list
                    // still scroll and handle clicks.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception ex) {}
                return false;
            }
        });

        // Loaded before populateList, which builds the adapter over this list.
        phrases = AppUtils.loadPhrasalVerbs(activity, true);
        populateList(false, "");

        downloadUrl = "http://media.example/vocab2/";
        fileName = "pverbs.zip";
        downloadUrl += fileName;

        // Slow speak button
        slowButton = view.findViewById(R.id.btnSlow);
        // Tag "0" means normal speed and "1" slow; onClick toggles it and playAudio reads it.
        slowButton.setTag("0");

        // PlaybackParams needs API 23 (M). Below it the button gets width 0, so it takes no space
        // and gets no click listener; its tag stays "0" and normal speed is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slowButton.setVisibility(View.VISIBLE);
            slowButton.setBackgroundResource(R.drawable.slowbutton_disabled);
            slowButton.setTag("0");
            slowButton.setOnClickListener(this);
        }
        else {
            slowButton.setVisibility(View.VISIBLE);
            slowButton.getLayoutParams().width = 0;
        }

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadReceiver();
        // Unregistered in onDestroy(). Registration and unregistration must stay paired, one for
        // one.
        activity.registerReceiver(downloadReceiver, filter);

        loadAd(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(downloadReceiver);
    }

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared, ignoring case, against the download-complete action the
            // filter registered.
            if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                // An empty cursor, when no download has the id downloadId, skips handling; the
                // cursor is closed either way.
                if (c.moveToFirst()) {
                    handleDownloadCursor(c);
                }
                c.close();
            }
        }
    }

    /**
     * Maps the status column to a label and acts only on STATUS_SUCCESSFUL, whose label "Download
     * Complete." matches the comparison below ignoring case; failed, paused, pending and running
     * downloads do nothing.
     */
    private void handleDownloadCursor(Cursor c) {
        String status = "";
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);

        int statusInt = c.getInt(columnIndex);
        c.getInt(columnReason);

        switch (statusInt) {
            case DownloadManager.STATUS_FAILED:
                status = "FAILED";
                break;
            case DownloadManager.STATUS_PAUSED:
                status = "STATUS_PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                status = "PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                status = "RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                status = "Download Complete.";
                break;
        }
        if (status.equalsIgnoreCase("download complete.")) {
            try {
                // The zip path and the target folder are both relative to
                // AppUtils.phrasalVerbsKey. On a false result an alert is shown and the zip is
                // kept; on success the zip is removed from the app's external files folder.
                if (!AppUtils.unzipFile(activity, AppUtils.phrasalVerbsKey + "/" + fileName, AppUtils.phrasalVerbsKey)) {
                    AppUtils.showAlert(activity, "Error when generating audio files on your device. Please check device's storage and try to download again.");
                }
                else {
                    File file = new File(activity.getExternalFilesDir(null), AppUtils.phrasalVerbsKey + "/" + fileName);
                    file.delete();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Blank or whitespace-only keywords return phrases itself. Otherwise titles are matched by
     * case-sensitive substring on the untrimmed keywords, keeping list order. Example: "up"
     * matches "give up" but not "Up to", and "up " needs a trailing space in the title.
     */
    private ArrayList<Idiom> filterPhrases(String keywords) {
        if (keywords.trim().isEmpty())
            return phrases;

        ArrayList<Idiom> listPhrases = new ArrayList<Idiom>();

        for (Idiom phrase: phrases) {
            if (phrase.getTitle().contains(keywords))
                listPhrases.add(phrase);
        }

        return listPhrases;
    }

    /**
     * Keeps its own reference to the list it was built over, so getView reads the same list the
     * adapter counts.
     */
    private class PhraseAdapter extends ArrayAdapter<Idiom> {
        private ArrayList<Idiom> items;

        public PhraseAdapter(Context context, int textViewResourceId, ArrayList<Idiom> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.row_phrasal_verb, null);

                viewHolder = new ViewHolder();

                ImageButton imgPlay = view.findViewById(R.id.imgPlay);
                imgPlay.setOnClickListener(phrasalVerbClickListener);
                viewHolder.playButton = imgPlay;

                ImageButton imgDefPlay = view.findViewById(R.id.imgDefPlay);
                imgDefPlay.setOnClickListener(definitionClickListener);
                viewHolder.definitionButton = imgDefPlay;

                ImageButton imgExPlay = view.findViewById(R.id.imgExPlay);
                imgExPlay.setOnClickListener(exampleClickListener);
                viewHolder.exampleButton = imgExPlay;

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Idiom item = items.get(position);
            if (item != null) {

                // Set on every bind so a recycled row's buttons carry the current item's id, which
                // the click listeners parse back into an int.
                viewHolder.playButton.setTag(item.id);
                viewHolder.definitionButton.setTag(item.id);
                viewHolder.exampleButton.setTag(item.id);

                TextView txtVerb = view.findViewById(R.id.txtVerb);
                txtVerb.setText(item.getTitle());

                TextView txtMeaning = view.findViewById(R.id.txtMeaning);
                // formatMeaning turns each "**newline**" marker into a line break.
                txtMeaning.setText(formatMeaning(item.getDefinition()));

                TextView txtExample = view.findViewById(R.id.txtExample);
                // capitalize needs a non-empty example string; the result is then parsed as HTML,
                // so markup in examples is rendered.
                txtExample.setText(Html.fromHtml(capitalize(item.getExample())));
            }
            return view;
        }
    }

    /**
     * Uppercases only the first character. Example: "she gave up" becomes "She gave up"; an empty
     * string throws StringIndexOutOfBoundsException.
     */
    private String capitalize(String input) {
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }

    private Button slowButton;

    /**
     * Selects the file prefix in buildAudioUrl: pv, pvdef or pvex.
     */
    enum AudioType {
        Phrasal_Verb,
        Definition,
        Example,
    }

    @Override
    public void onClick(View v) {
        // Only the slow button is handled; each click flips its tag and its drawable together so
        // both always agree.
        if (v.getId() == R.id.btnSlow) {
            if (slowButton.getTag().toString().equalsIgnoreCase("0")) {
                slowButton.setBackgroundResource(R.drawable.slowbutton_enabled);
                slowButton.setTag("1");
            }
            else {
                slowButton.setBackgroundResource(R.drawable.slowbutton_disabled);
                slowButton.setTag("0");
            }
        }
    }

    /**
     * Chooses a folder by id range, then appends a file name by audio type. Example: Definition
     * with id 500 falls in 411 to 800 and gives the base plus "p_411_800/pvdef.500.mp3". An id
     * outside 1 to 2382 gets no folder segment.
     */
    private String buildAudioUrl(AudioType audioType, int id) {
        String phrasalVerbsUrl = "http://media.example/ph_verbs/";

        if (id >= 1 && id <= 410)
            phrasalVerbsUrl += "p_1_410/";
        else if (id >= 411 && id <= 800)
            phrasalVerbsUrl += "p_411_800/";
        else if (id >= 801 && id <= 1200)
            phrasalVerbsUrl += "p_801_1200/";
        else if (id >= 1201 && id <= 1600)
            phrasalVerbsUrl += "p_1201_1600/";
        else if (id >= 1601 && id <= 2000)
            phrasalVerbsUrl += "p_1601_2000/";
        else if (id >= 2001 && id <= 2382)
            phrasalVerbsUrl += "p_2001_2382/";

        // The two if chains are exclusive because each AudioType value matches only one test.
        if (audioType == AudioType.Phrasal_Verb)
            phrasalVerbsUrl += "pv." + id + ".mp3";
        else if (audioType == AudioType.Definition)
            phrasalVerbsUrl += "pvdef." + id + ".mp3";

        if (audioType == AudioType.Example)
            phrasalVerbsUrl += "pvex." + id + ".mp3";

        return phrasalVerbsUrl;
    }

    private View.OnClickListener phrasalVerbClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = Integer.parseInt(v.getTag().toString());
            String url = buildAudioUrl(AudioType.Phrasal_Verb, id);
            playAudio(url, (ImageButton)v);
        }
    };

    private View.OnClickListener definitionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = Integer.parseInt(v.getTag().toString());
            String url = buildAudioUrl(AudioType.Definition, id);
            playAudio(url, (ImageButton)v);
        }
    };

    private View.OnClickListener exampleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = Integer.parseInt(v.getTag().toString());
            String url = buildAudioUrl(AudioType.Example, id);
            playAudio(url, (ImageButton)v);
        }
    };

    /**
     * Trims first, then replaces every marker. Example: " to stop**newline**to quit " becomes "to
     * stop\nto quit".
     */
    private String formatMeaning(String meaning) {
        return meaning.trim().replace("**newline**", "\n");
    }

    /**
     * PlaybackParams exists only from API 23. The speed value is AppUtils.slowPlaybackSpeed. On failure
     * an alert is shown and the player keeps its default speed.
     */
    private void applySlowSpeed(MediaPlayer player) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams myPlayBackParams = player.getPlaybackParams();

                myPlayBackParams.setSpeed(AppUtils.slowPlaybackSpeed);

                player.setPlaybackParams(myPlayBackParams);
            }
        }
        catch (Exception exception) {
            AppUtils.showAlert(activity, exception.getMessage());
        }
    }

    /**
     * Each call creates a new MediaPlayer in mediaPlayer, sets its source and optional slow speed,
     * then prepares it asynchronously; onPrepared starts playback. Completion and error both
     * release the player and restore the button. With no network an alert is shown and nothing
     * else changes.
     */
    public void playAudio(String audioUrl, final ImageButton btn) {
        try {
            if (!AppUtils.isNetworkConnected(activity)) {
                AppUtils.showAlert(activity, "Internet unavailable.");
                return;
            }

            playing = true;
            if (btn != null) {
                // Disabled while loading and playing so the same button cannot start the audio
                // again until completion, error or a setup exception re-enables it.
                btn.setEnabled(false);
                btn.setImageResource(R.drawable.speaking);
            }

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(audioUrl);

            if (slowButton.getTag().toString().equalsIgnoreCase("1")) {
                // Applied before prepareAsync, only when the slow toggle's tag is "1".
                applySlowSpeed(mediaPlayer);
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playing = false;

                    mp.release();

                    if (btn != null) {
                        btn.setEnabled(true);
                        btn.setImageResource(R.drawable.speak);
                    }
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only once asynchronous preparation has finished.
                    mp.start();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    playing = false;

                    mp.release();

                    if (btn != null) {
                        btn.setEnabled(true);
                        btn.setImageResource(R.drawable.speak);
                    }
                    return false;
                }
            });

            mediaPlayer.prepareAsync();
        } catch (Exception exception) {
            // Reached when setup throws, for example from setDataSource; the flag and button are
            // restored so the row can be tapped again.
            playing = false;
            if (btn != null) {
                btn.setEnabled(true);
                btn.setImageResource(R.drawable.speak);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    private com.google.android.gms.ads.AdView adView;

    /**
     * Same banner setup as in ConversationsFragment: the banner is added visible and sized by
     * AppUtils.getAdSize before the request. It is hidden on load failure, on any exception and on
     * NoClassDefFoundError.
     */
    private void loadAd(View view) {
        try {
            LinearLayout layout = view.findViewById(R.id.adViewContainer);

            adView = new com.google.android.gms.ads.AdView(activity);

            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {

                    adView.setVisibility(View.GONE);
                    // Code to be executed when an ad request fails.
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    // Code to be executed when an ad finishes loading.
                }
            });

            adView.setVisibility(View.VISIBLE);
            layout.addView(adView);

            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

            com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(activity);
            // Set the adSize for the publisher ad view.
            adView.setAdSize(adSize);

            adView.loadAd(adRequest);

        } catch (NoClassDefFoundError ex) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception exception) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }
}

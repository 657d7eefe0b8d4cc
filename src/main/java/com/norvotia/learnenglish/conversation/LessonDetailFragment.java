/*
 * Displays one lesson's text and image, and plays, downloads or streams its audio. onCreateView
 * wires the views and a fresh MediaPlayer, then loadLesson builds the lesson from the arguments
 * and fills in the text. The text comes from assets, the database or a text file fetched by
 * ContentDownloader. loadLesson also sets audioUrl and audioFileName, which every later audio path
 * depends on. A play tap goes through togglePlayback, which prepares the local file directly or
 * hands audioUrl to AudioPreparer. A download tap queues a DownloadManager request whose
 * completion broadcast reaches DownloadCompleteReceiver and reloads the player from the file,
 * while progressUpdater polls the player every 100 ms to move the seek bar.
 */
package com.norvotia.learnenglish.conversation;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.WordMeaningDialog;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LearningItem;
import com.norvotia.learnenglish.entities.LessonEntry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import static com.norvotia.learnenglish.database.AppUtils.learnEnglishDb;
import static com.norvotia.learnenglish.database.AppUtils.loggingEnabled;
import static com.norvotia.learnenglish.database.AppUtils.news3Db;
import static com.norvotia.learnenglish.database.AppUtils.prefsName;

/**
 * Shows one lesson chosen by the "LessonType" and "LessonID" values from getArguments(). The text comes from
 * assets, the database or a downloaded file. Audio plays from a local file under the external
 * files dir when one exists, otherwise it is prepared from audioUrl in the background.
 */
public class LessonDetailFragment extends Fragment implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback  {

    /**
     * Static, so one value is shared by every instance and holds whatever the most recent
     * loadLesson set; AudioPreparer and startDownload both read it.
     */
    private static String audioUrl = "";

    private ImageButton playButton;
    private FragmentActivity hostActivity;

    private ImageButton downloadButton;

    private com.google.android.gms.ads.AdView adView;

    private MediaPlayer mediaPlayer;

    private SeekBar seekBar;
    /**
     * Milliseconds, as MediaPlayer reports them; the seek bar's max is set to the duration, so a
     * seek bar progress value can be passed straight to seekTo.
     */
    private double playbackPosition = 0.0;
    private double duration = 0.0;
    private ProgressDialog progressDialog;
    /**
     * Never assigned here; onDetach clears it.
     */
    private ContentListener listener;

    /**
     * 0 until the first startPlayback sets the seek bar's max and change listener, then 1 so that
     * setup happens once.
     */
    private int seekBarInitialized = 0;
    /**
     * progressUpdater reschedules itself through this handler, and onStop removes its pending
     * posts from it.
     */
    private android.os.Handler handler = new android.os.Handler();
    private TextView contentView;
    private AsyncTask<String, String, String> audioTask;

    private ImageView imageView;
    private LearningItem lesson;
    /**
     * Starts true, so the first tap on play flips it to false and starts audio.
     */
    private boolean isPaused = true;
    /**
     * Set only by AudioPreparer: true after a successful background prepare, false after a failure
     * or cancel; startOrPrepare skips preparing while it is true.
     */
    private boolean audioPrepared = false;
    private String topic;
    private Menu optionsMenu;
    private boolean isFavorite;

    private String imageBaseUrl = "https://content.example/short_story_images/";

    private DownloadManager downloadManager;
    private String audioFileName ;
    /**
     * Id of the last request queued by startDownload; the receiver looks up only this id.
     */
    private long downloadId;
    private DownloadCompleteReceiver downloadReceiver;

    /**
     * Guards setDataSource, which MediaPlayer accepts only in its idle state; once the local file
     * is set on the current player it must not be set again, and initPlayer is needed before
     * another source.
     */
    private boolean dataSourceReady = false;

    /**
     * Builds the same path as getAudioFilePath, the external files dir plus prefsName plus
     * audioFileName. audioFileName is set in loadLesson, so this must run after it.
     */
    private boolean isAudioDownloaded()
    {
        // Check if audio exists

        String filePath = hostActivity.getExternalFilesDir(null).getPath() + "/" + prefsName + "/" + audioFileName;
        File audioFile = new File(filePath);
        return audioFile.exists();
    }

    /**
     * Changes the icon of the second menu item, then persists the state. Types 8 and 0 save a
     * news3Db bookmark of kind 11 or 12 with the lesson's text, summary and description. Types 1
     * and 2 set the lesson's favourite flag in learnEnglishDb, and any other type only changes the
     * icon. optionsMenu must already have been set by onCreateOptionsMenu.
     */
    private void setFavorite(int id, boolean isMarked) {

        isFavorite = isMarked;

        optionsMenu.getItem(1).setIcon(getResources().getDrawable
                (isMarked ? R.drawable.favorite : R.drawable.infavorite
                ));
        if(getArguments().getInt("LessonType")== 8 )
            news3Db.saveBookmark(new LessonEntry(id, lesson.text,lesson.summary, lesson.description),isMarked,11);
        else if(getArguments().getInt("LessonType")==0)
            news3Db.saveBookmark(new LessonEntry(id, lesson.text,lesson.summary, lesson.description),isMarked,12);
        else if(getArguments().getInt("LessonType")==1)
            learnEnglishDb.setVoaLessonFavorite(getArguments().getInt("LessonID"), isMarked);
        else if(getArguments().getInt("LessonType")==2)
            learnEnglishDb.setBbcLessonFavorite(getArguments().getInt("LessonID"), isMarked);
    }

    public LessonDetailFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null)
            adView.resume();
        // onStop removed the updater; it is restarted only if playback went on meanwhile, so a
        // paused player leaves the bar where it was.
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()){
                seekBar.setProgress((int) playbackPosition);
                handler.postDelayed(progressUpdater, 100);
            }
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the 100 ms polling while the fragment is not visible.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; loadLesson further casts it to MainActivity.
        hostActivity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lessondetail_2, menu);
        optionsMenu = menu;
        // The stored state, where setFavorite saves it: the news3 bookmark of a famous person (11)
        // or a story (12), the lesson's own favourite flag for VOA and BBC lessons.
        int type = getArguments().getInt("LessonType");
        // Reads lesson, so it relies on loadLesson having run in onCreateView. For example, type 8
        // with isBookmarked(id, 11) returning "1" shows the filled icon.
        isFavorite = type == 8 || type == 0
                ? news3Db.isBookmarked(getArguments().getInt("LessonID"), type == 8 ? 11 : 12).equals("1")
                : "1".equals(lesson.favoriteFlag);
        optionsMenu.getItem(1).setIcon(isFavorite ? R.drawable.favorite : R.drawable.infavorite);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_shortlessondetail, container, false);

        topic = getArguments().getString("Topic");

        imageView = v.findViewById(R.id.imgImage);
        // The database is opened before loadLesson reads lessons of type 1, 2 or 0 below 500 from
        // learnEnglishDb.
        AppUtils.openLearnEnglishDb(hostActivity.getApplicationContext());

        contentView = v.findViewById(R.id.txtContent);

        seekBar = v.findViewById(R.id.seekBar1);

        playButton = v.findViewById(R.id.imgPlay);
        downloadButton = v.findViewById(R.id.imgDownload);


        playButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        downloadButton.setVisibility(View.VISIBLE);
        audioPrepared = false;
        // Sets the shared AppUtils flag to true, so the tests of it in togglePlayback and
        // loadLesson take the local-file or background-prepare branch.
        loggingEnabled = true;
        // The player, text view, seek bar and buttons must all exist before loadLesson, which
        // fills them and may set a data source on this player.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);
        if (loggingEnabled)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Also sets lesson, audioUrl and audioFileName, which isAudioDownloaded and the last-visit
        // save below need.
        loadLesson();

        progressDialog = new ProgressDialog(hostActivity, R.style.StyledDialog);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading Audio. Please wait...");
        // Cancelling the dialog interrupts a running AudioPreparer; its onCancelled then dismisses
        // the dialog and resets the player.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (audioTask != null)
                    audioTask.cancel(true);
            }
        });

        downloadManager = (DownloadManager)hostActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        // Registered here and unregistered in onDestroy. The receiver sees every download-complete
        // broadcast but queries only downloadId.
        hostActivity.registerReceiver(downloadReceiver, filter);

        // A file already on disk swaps the download icon for the offline one.
        if (isAudioDownloaded())
            downloadButton.setImageResource(R.drawable.ic_offline_pin_black_24dp);

        // Saves lesson.number as the last visited item, under a per-topic key for type 0 and a
        // single key for type 8.
        if(getArguments().getInt("LessonType")== 0)
            news3Db.saveConvoLastVisit("SHORT_STORY_"+topic,lesson.number);
        else if(getArguments().getInt("LessonType")==8)
            news3Db.saveConvoLastVisit("FAMOUS_PEOPLE",lesson.number);

        loadAd(v);
        return v;
    }



    @Override
    public void onDestroy() {
        if(adView != null)
            adView.destroy();
        super.onDestroy();

        seekBar = null;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            // Release frees the player's native resources; the field is nulled so progressUpdater
            // stops rescheduling itself.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Pairs with the registration in onCreateView; unregistering a receiver that was never
        // registered would throw.
        hostActivity.unregisterReceiver(downloadReceiver);
    }

    /**
     * Turns the status and reason columns of the cursor's current row into labels for a toast. The
     * reason stays empty for pending, running and successful downloads and for codes not listed.
     * For example, a paused row with PAUSED_WAITING_FOR_NETWORK toasts "STATUS_PAUSED
     * PAUSED_WAITING_FOR_NETWORK".
     */
    private void showDownloadStatus(Cursor c){


        String downloadStatus ="";
        String reason = "";

        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int reasonCode = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

        switch(status){
            case DownloadManager.STATUS_FAILED:
                downloadStatus ="FAILED";
                switch(reasonCode){
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        reason = "ERROR_CANNOT_RESUME";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        reason = "ERROR_DEVICE_NOT_FOUND";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        reason = "ERROR_FILE_ALREADY_EXISTS";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        reason = "ERROR_FILE_ERROR";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        reason = "ERROR_HTTP_DATA_ERROR";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        reason = "ERROR_INSUFFICIENT_SPACE";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        reason = "ERROR_TOO_MANY_REDIRECTS";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        reason = "ERROR_UNHANDLED_HTTP_CODE";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        reason = "ERROR_UNKNOWN";
                        break;
                }
                break;
            case DownloadManager.STATUS_PAUSED:
                downloadStatus = "STATUS_PAUSED";
                switch(reasonCode){
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        reason = "PAUSED_QUEUED_FOR_WIFI";
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        reason = "PAUSED_UNKNOWN";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        reason = "PAUSED_WAITING_FOR_NETWORK";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        reason = "PAUSED_WAITING_TO_RETRY";
                        break;
                }
                break;
            case DownloadManager.STATUS_PENDING:
                downloadStatus = "PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                downloadStatus = "RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                downloadStatus = "Download Complete.";
                break;
        }

        // Re-enabled for every outcome, because startDownload disabled it when it queued the
        // request.
        playButton.setEnabled(true);

        // Success is recognised by the label set for STATUS_SUCCESSFUL, compared ignoring case.
        if(downloadStatus.equalsIgnoreCase("download complete.")) {
            downloadButton.setImageResource(R.drawable.ic_offline_pin_black_24dp);
            Toast toast = Toast.makeText(hostActivity,
                    downloadStatus + " ",
                    Toast.LENGTH_LONG);
            toast.show();
            if(mediaPlayer != null)
            {
                if(mediaPlayer.isPlaying())
                {
                    mediaPlayer.stop();
                    isPaused=true;
                    playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                }
                // Replaces the player with an idle one so the downloaded file can be set as its
                // source. dataSourceReady then stops togglePlayback from setting the source a
                // second time.
                initPlayer();
                try {
                    dataSourceReady = true;
                    mediaPlayer.setDataSource(getAudioFilePath());
                    mediaPlayer.prepare();

                } catch (IOException e) {
                }
            }
        } else {
            Toast toast = Toast.makeText(hostActivity,
                    downloadStatus + " " + reason,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                DownloadManager.Query query = new DownloadManager.Query();
                //set query to the download id
                query.setFilterById(downloadId);
                //check download status
                Cursor cursor = downloadManager.query(query);
                // Acts only when the query finds the row for downloadId; moveToFirst leaves the
                // cursor on that row for showDownloadStatus.
                if(cursor.moveToFirst()){
                    showDownloadStatus(cursor);
                }
            }
        }
    }

    /**
     * Runs only when AppUtils reports a network connection. It deletes any local copy, then scans
     * the queue for a paused, pending or running request whose URI has the same file name. A new
     * request is queued into the prefsName folder only when none is found. Any exception
     * re-enables play and shows its message.
     */
    private void startDownload(){
        try {
            // Check network connection
            boolean ready = AppUtils.isNetworkConnected(hostActivity);
            if (ready) {

                deleteAudioFile();

                // Check if same download is already running
                    String folderPath = "/" + prefsName;

                    DownloadManager.Query query = new DownloadManager.Query();
                    // The status constants are bit flags, so OR-ing them selects rows in any of
                    // the three states.
                    query.setFilterByStatus(DownloadManager.STATUS_PAUSED|
                            DownloadManager.STATUS_PENDING|
                            DownloadManager.STATUS_RUNNING);
                    Cursor c = downloadManager.query(query);
                    boolean downloadRunning = false;

                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                    // On an empty cursor moveToFirst leaves it after the last row, so the loop
                    // never runs and downloadRunning stays false.
                    c.moveToFirst();
                    while (!c.isAfterLast()){
                        // Once one row matches, the flag stays true for the remaining rows; the
                        // file names are compared ignoring case.
                        if(downloadRunning || (audioFileName.equalsIgnoreCase(AppUtils.getFileName(c.getString(columnIndex)))))
                            downloadRunning = true;
                        c.moveToNext();
                    }
                    c.close();

                    if(!downloadRunning) {
                        // Stays disabled until the completion broadcast reaches
                        // showDownloadStatus.
                        playButton.setEnabled(false);

                        Uri uri = Uri.parse(audioUrl);
                        DownloadManager.Request req = new DownloadManager.Request(uri);
                        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE);
                        req.setAllowedOverRoaming(false);
                        req.setTitle("English Conversation");
                        req.setDescription("Downloading files...");
                        // Same folder and name that getAudioFilePath and isAudioDownloaded build,
                        // so the finished file is the one they find.
                        req.setDestinationInExternalFilesDir(hostActivity, folderPath, audioFileName);
                        downloadId = downloadManager.enqueue(req);
                    }else
                    {
                        AppUtils.showAlert(hostActivity, "Audio is being downloaded.");
                    }
            } else {
                AppUtils.showAlert(hostActivity, "Network unavailable!");
            }

        } catch (Exception e) {
            playButton.setEnabled(true);
            AppUtils.showAlert(hostActivity, e.getMessage());
        }
    }

    /**
     * When the file already exists, asks before downloading again; "Yes" calls startDownload,
     * which deletes the old copy first. Without a file the download starts at once.
     */
    private void onDownloadClicked(){
        try {
            boolean audioDownloaded  = isAudioDownloaded();

            if(audioDownloaded)
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startDownload();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder
                        (hostActivity, R.style.MyAlertDialogStyle);
                builder.setMessage("Audio was downloaded. Download it again?")
                        .setPositiveButton("Yes", listener)
                        .setNegativeButton("No", listener).show();

            }
            else
                startDownload();
        } catch (Exception e) {
            AppUtils.showAlert(hostActivity, e.getMessage());
        }
    }

    /**
     * The playback path; it matches the destination that startDownload gives DownloadManager.
     */
    private String getAudioFilePath(){
        return hostActivity.getExternalFilesDir(null).getPath() + "/" + prefsName + "/" + audioFileName;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgPlay:
                  togglePlayback();
                break;

            case R.id.imgDownload:
                onDownloadClicked();
        }
    }

    /**
     * Only the first result is checked; a grant sets the shared AppUtils flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppUtils.permissionGranted = true;
        }
    }

    public interface ContentListener {

    }

    /**
     * Builds an AdView, adds it to the layout's ad container and requests an ad sized by
     * AppUtils.getAdSize. The view shows while loading and is hidden when loading fails.
     * NoClassDefFoundError is an Error, not an Exception, so it is caught separately; if the ads
     * classes cannot be loaded at runtime, the view is hidden instead of the screen failing.
     */
    private void loadAd(View v) {

        try {
            LinearLayout adViewContainer = (LinearLayout) v.findViewById(R.id.adViewContainer);
            adView = new com.google.android.gms.ads.AdView( hostActivity);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }
                @Override public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(hostActivity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ex) {
            // adView is still null if its constructor was what failed.
            if (adView != null) adView.setVisibility(View.GONE);
        } catch (Exception ex) {
            if (adView != null) adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * prepare() blocks, so it runs off the main thread while progressDialog is shown. A failure
     * ends as a cancel does: onCancelled puts a new player in place of the old one. onPostExecute
     * marks the audio prepared and starts playback.
     */
    class AudioPreparer extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                if (!isCancelled()) {
                    // urls[0] is the audioUrl passed by startOrPrepare; the fragment's mediaPlayer
                    // is prepared on the worker thread while the dialog blocks the screen.
                    mediaPlayer.setDataSource(urls[0]);
                    mediaPlayer.prepare();
                }
            } catch (Exception e) {
                // onCancelled then runs instead of onPostExecute, on the main thread.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            audioPrepared = true;
            startPlayback();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            audioPrepared = false;
            // Undoes the flip togglePlayback made before preparing, so isPaused means paused again
            // and the next tap retries.
            isPaused = !isPaused;
            initPlayer();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }
    }


    /**
     * Copies the player position into the seek bar and reposts itself every 100 ms until the
     * player is nulled or onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            if (mediaPlayer != null) {

                    playbackPosition = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress((int) playbackPosition);

                handler.postDelayed(this, 100);
            }
        }
    };



    /**
     * Pausing keeps the position, so startPlayback resumes from the same point.
     */
    private void pausePlayback() {
        mediaPlayer.pause();
    }

    /**
     * ensurePlayer only creates a player when none exists and does not prepare it. The player must
     * already be prepared or paused for start to succeed.
     */
    private void startPlayback() {

        playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);

        ensurePlayer();

        mediaPlayer.start();
        duration = mediaPlayer.getDuration();
        playbackPosition = mediaPlayer.getCurrentPosition();

        // The max and listener are set on the first start only, using that player's duration.
        if (seekBarInitialized == 0) {
            seekBar.setMax((int) duration);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (mediaPlayer != null) {
                        if (fromUser) {
                            // Only drags by the user seek; progressUpdater's setProgress arrives
                            // with fromUser false, so it does not feed back into seekTo.
                            mediaPlayer.seekTo(progress);
                        }
                    }
                }
            });
            seekBarInitialized = 1;
        }
        seekBar.setEnabled(true);

        seekBar.setProgress((int) playbackPosition);
        handler.postDelayed(progressUpdater, 100);
    }


    /**
     * Flips isPaused and acts on the new value. With loggingEnabled true, as onCreateView sets it,
     * playing prefers the downloaded file: its source is set and prepared once per player, guarded
     * by dataSourceReady. Without the file, startOrPrepare streams from audioUrl. Pausing only
     * pauses.
     */
    private void togglePlayback() {
        isPaused = !isPaused;
        if(!loggingEnabled) {

            if (isPaused) {
                playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                pausePlayback();
            } else {
                playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                startPlayback();
            }
        }else
        {
            if (!isPaused) {
                String audioFile = getAudioFilePath();
                File f = new File(audioFile);

                if (f.exists())
                {
                    try {

                        if (!dataSourceReady) {
                            dataSourceReady = true;
                            mediaPlayer.setDataSource(audioFile);
                            mediaPlayer.prepare();
                        }
                        playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                        startPlayback();
                    } catch (Exception e) {
                        // A failing setDataSource or prepare returns with isPaused already false
                        // and the icon unchanged.
                        return;
                    }
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    startOrPrepare();
                }
            } else {
                playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                pausePlayback();

            }
        }
    }

    /**
     * An AsyncTask instance can be executed only once, so each preparing attempt makes a new
     * AudioPreparer and stores it in audioTask for the dialog's cancel listener.
     */
    private void startOrPrepare(){
        if(!audioPrepared) {
            audioTask = new AudioPreparer();
            audioTask.execute(audioUrl);
        }
        else
            startPlayback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item ) {

        // The bookmark item toggles the stored state and consumes the event; the dictionary item
        // opens the dialog, then falls through to the superclass.
        switch ( item.getItemId() ) {
            case R.id.action_bookmark:
                if(isFavorite)
                    setFavorite(getArguments().getInt("LessonID"),false);
                else
                    setFavorite(getArguments().getInt("LessonID"),true);
                return true;
            case R.id.action_dict:
                showDictionary();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a file from the prefsName folder under the external files dir, line by line. Returns
     * null when the file is missing or reading fails. With addLineBreak each line gets "\n";
     * without it lines are joined directly, so "a" and "b" become "ab".
     */
    private StringBuilder readTextFile(String filename, boolean addLineBreak) {

        // Create text variable to store text from file
        try {
        StringBuilder text = new StringBuilder();

        String filePath = hostActivity.getExternalFilesDir(null).getPath() + "/" + prefsName + "/" + filename;

        File file = new File(filePath);

        if(!file.exists())
        {
            return null;
        }

        FileInputStream fis = new FileInputStream(file);

        BufferedReader br = new BufferedReader(new InputStreamReader(fis));

        String strLine;

        while ((strLine = br.readLine()) != null) {

            text.append(strLine);
            if(addLineBreak)
                text.append("\n");
        }

        return text;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A missing file is skipped; startDownload calls this before re-downloading.
     */
    private void deleteAudioFile(){
        // Delete audio file
        String filePath =hostActivity.getExternalFilesDir(null).getPath() + "/" + prefsName + "/" + audioFileName;
        File f = new File(filePath);
        if (f.exists())
            f.delete();
    }

    /**
     * Builds lesson by LessonType: type 0 with ID 500 or more from bundle values and an asset
     * file, type 0 below 500 and types 1 and 2 from learnEnglishDb, type 8 from bundle values and
     * an asset under "database/". It then sets the action bar title to the part of lesson.text
     * before the first "|" and shows the text and image. Finally it sets audioUrl and
     * audioFileName and prepares the local audio file when one exists.
     */
    private void loadLesson() {

        if(getArguments().getInt("LessonType")==0) {
            if (getArguments().getInt("LessonID") >= 500) {

                lesson = new LearningItem(getArguments().getInt("LessonID"),
                        getArguments().getString("Title"), "", "", "");

                lesson.meaning = AppUtils.readAssetText(hostActivity, getArguments().getString("content_path"));

                // description and example both get the audio URL; example is where audioUrl is
                // read from below for every type except 8.
                lesson.description = getArguments().getString("audio_url");
                lesson.example = getArguments().getString("audio_url");
                lesson.summary = getArguments().getString("content_path");
            }
            else
                lesson = learnEnglishDb.getListening1Lesson(getArguments().getInt("LessonID"));
        }
        else if(getArguments().getInt("LessonType")==1)
            lesson = learnEnglishDb.getVoaLesson(getArguments().getInt("LessonID"));
        else if(getArguments().getInt("LessonType")==2)
            lesson = learnEnglishDb.getBbcLesson(getArguments().getInt("LessonID"));
        else if(getArguments().getInt("LessonType")==8) {
            lesson = new LearningItem(getArguments().getInt("LessonID"),
                    getArguments().getString("Title"), getArguments().getString("Desc"), "","","", "", getArguments().getString("AudioURL"), "");
            lesson.source = AppUtils.readAssetText(hostActivity,"database/" + getArguments().getString("ContentFile"));
            lesson.summary = getArguments().getString("ContentFile");
        }

        ((MainActivity) hostActivity).setActionBarTitle(lesson.text.split("\\|")[0]);

        // Doubling each "<br />" leaves a blank line between paragraphs. The image is looked up by
        // lesson number, so number 7 loads imageBaseUrl followed by "7.png".
        if(getArguments().getInt("LessonType")==0) {
            contentView.setText(Html.fromHtml(lesson.meaning.replace("<br />", "<br /><br />")));

            // Hidden until the image is ready and hidden again on failure; returning false in both
            // callbacks lets the load carry on to the target as usual.
            imageView.setVisibility(View.GONE);
            com.bumptech.glide.Glide.with(hostActivity).load(imageBaseUrl + lesson.number + ".png")
            .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    imageView.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    imageView.setBackgroundResource(0);
                    imageView.setVisibility(View.VISIBLE);
                    return false;
                }
            })
                    .into(imageView);
        }else if(getArguments().getInt("LessonType")==8) {
            imageView.setVisibility(View.GONE);
            contentView.setText(Html.fromHtml(lesson.source.replace("<br />", "<br /><br />")));
        }
        else{
            imageView.setVisibility(View.GONE);
            // A value such as "file: lesson12.html" splits on ":" into " lesson12.html", trimmed
            // to "lesson12.html", a file in the prefsName folder.
            if(lesson.meaning.startsWith("file:")){
                String filename = lesson.meaning.split("\\:")[1].trim();
                String textFile =hostActivity.getExternalFilesDir(null).getPath() + File.separator + prefsName + File.separator + filename;
                File f = new File(textFile);

                if (!f.exists()) {
                    // The text is not on disk yet: ContentDownloader saves it to the same folder
                    // and shows it when done.
                    new ContentDownloader().execute("http://content.example/americanenglish/contents/"+filename);
                } else {
                    StringBuilder text = readTextFile(filename,true);
                    if(text != null){
                        contentView.setText(Html.fromHtml(text.toString()));
                    } else
                    {
                        contentView.setText("This is a small problem. To fix this: REMOVE the app, INSTALL it again and then DOWNLOAD new lessons from server. That's it!");
                        AppUtils.showTitledAlert(hostActivity, "Learn English",
                                "The text file was removed. Reinstall the app and then Download new lessons again to fix this small problem.");

                    }
                }

            }
            else
            {
                contentView.setText(Html.fromHtml(lesson.meaning));
            }
        }

        seekBar.setEnabled(false);
        // Type 8 keeps its audio URL in description, the other types in example.
        if(getArguments().getInt("LessonType")!=8)
            audioUrl = lesson.example;
        else
            audioUrl = lesson.description;
        // One name serves both the download destination and the local playback path.
        audioFileName = AppUtils.getFileName(audioUrl);

        File f = new File(hostActivity.getExternalFilesDir(null).getPath() + "/" + prefsName + "/" + audioFileName);

        if(!loggingEnabled) {
            if (!f.exists() && !f.isFile()) {
                playButton.setEnabled(false);
            } else {
                try {
                    mediaPlayer.setDataSource(hostActivity.getExternalFilesDir(null).getPath() + "/" + prefsName + "/" + audioFileName);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                }
            }
        }else
        {
            // When the file exists, its source is set now so the first tap only has to start;
            // otherwise the stream is prepared on the first tap through startOrPrepare.
            boolean audioExists = isAudioDownloaded();

            try {
                if (audioExists) {
                    dataSourceReady = true;
                    mediaPlayer.setDataSource(getAudioFilePath());
                    mediaPlayer.prepare();
                } else {
                    audioTask = new AudioPreparer();
                }
            } catch (Exception ex) {
            }
        }
    }

    private void showDictionary() {

        WordMeaningDialog dialog = new WordMeaningDialog(hostActivity, "");
        dialog.show();}

    /**
     * Saves the text file at params[0] into the prefsName folder under the name
     * AppUtils.getFileName gives. onPostExecute then reads it back through readTextFile and shows
     * it as HTML.
     */
    class ContentDownloader extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);


                // Output stream to write file
                String filename = AppUtils.getFileName(params[0]);
                // FileOutputStream does not create directories, so the prefsName folder must
                // already exist.
                output = new FileOutputStream(hostActivity.getExternalFilesDir(null).getPath() + "/" + prefsName + "/" + filename);

                byte data[] = new byte[1024];

                long total = 0;

                int count;
                // Progress is total*100/length, so 3072 of 6144 bytes gives 50; with an unknown
                // length the raw total*100 is sent. onProgressUpdate ignores both.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if(lengthOfFile >0)
                        publishProgress("" + (int) ((total * 100) / lengthOfFile),""+total,""+lengthOfFile);
                    else
                        publishProgress("" + (int) ((total * 100)),""+total,""+lengthOfFile);
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // The streams are closed and a partial file removed, so the next open downloads
                // the text again.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
                if (output != null)
                    new File(hostActivity.getExternalFilesDir(null).getPath() + "/" + prefsName + "/" + AppUtils.getFileName(params[0])).delete();
                // Cancelling makes onCancelled run instead of onPostExecute, so the text is never
                // read back after a failure.
                this.cancel(false);
                // Views may only be changed on the main thread, so the message is posted to the
                // main looper from the worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        contentView.setText("Unable to download content. Check your internet connection.");
                    }
                });
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Derives the file name from lesson.meaning the same way loadLesson did before
                // starting the download.
                String filename = lesson.meaning.split("\\:")[1].trim();
                StringBuilder text = readTextFile(filename, true);
                if (text != null) {
                    contentView.setText(Html.fromHtml(text.toString()));
                } else {
                    contentView.setText("Download Error. To fix this: REMOVE the app, INSTALL it again and then DOWNLOAD new lessons from server. That's it!");
                    AppUtils.showTitledAlert(hostActivity, "Learn English",
                            "The text file was removed. Reinstall the app and then Download new lessons again to fix this small problem.");
                }
            } catch (SecurityException se) {

            } catch (IllegalStateException ise){

            }
        }

        @Override

        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the transfer starts, replacing any earlier text.
            contentView.setText("Loading content...\n\n(Check your internet connection and try to load lesson again if it takes very long time to load content)");
        }

        @Override
        protected void onCancelled() {
            contentView.setText("Cannot download content. Check your internet connection.");
        }
    }

    /**
     * Releases the player and puts a new idle one with no data source in its place.
     */
    private void initPlayer() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);
        if (loggingEnabled)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


    }

    /**
     * Unlike initPlayer it never releases or replaces an existing player; it only fills a null
     * field.
     */
    private void ensurePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);
            if (loggingEnabled)
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public void onPause() {
        // The ad view is paused along with the fragment and resumed in onResume.
        if(adView != null)
            adView.pause();
        super.onPause();
    }

}

/*
 * Shows one focus conversation lesson: its sentences, read from a bundled text asset, fill a list;
 * its zipped audio is fetched through the system DownloadManager, unpacked, and played as an mp3
 * with a seek bar; and the user can record and replay their own voice for it. onCreateView builds
 * the screen, replaces the lesson player and starts a background task that unpacks any zip still
 * at the download path. startDownload enqueues a download and polls it on a worker thread, while a
 * broadcast receiver unpacks the file when the download completes. The lesson player, the recorder
 * and the recording player are separate objects that onDestroy releases, along with unregistering
 * the receiver. The options menu toggles a bookmark kept through news3Db and opens a dictionary
 * dialog.
 */
package com.norvotia.learnenglish.conversation;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.norvotia.learnenglish.entities.LessonEntry;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FocusConversationDetailFragment extends Fragment implements View.OnClickListener{


    private Listener mListener;

    /**
     * Mirrors the bookmark icon; setFavoriteIcon loads it from the database and the bookmark menu
     * item flips it through setFavorite.
     */
    private boolean isFavorite=false;
    /**
     * Kept from onCreateOptionsMenu; setFavorite and setFavoriteIcon change item 1 of it, so they
     * need the menu inflated first and the bookmark item at index 1 of menu_detail.
     */
    private Menu menu;
    private AdView adView;
    private FragmentActivity activity;

    /**
     * Set in onCreateView to number + ".zip"; the audio name comes from replacing ".zip" with
     * ".mp3", so lesson 12 downloads "12.zip" and plays focusKey/"12.mp3".
     */
    private String zipFileName;
    private String downloadUrl;

    private SeekBar seekbar;
    private MediaPlayer mp;
    /**
     * Both hold MediaPlayer positions in milliseconds; they also serve as the seek bar's max and
     * progress.
     */
    private double currentPosition=0,duration=0;
    /**
     * 0 until startPlayback sets the seek bar's max and listener, then 1; onCreateView resets it
     * to 0 with each new player.
     */
    private int seekbarInitialized=0;
    private Handler handler = new Handler();
    /**
     * True while the lesson audio is paused or not yet started; togglePlayback flips it first and
     * then plays or pauses to match.
     */
    private boolean isPlayingPaused=true;
    private TextView progressText;
    private ImageButton playBut;

    /**
     * MediaPlayer accepts setDataSource only in its idle state, so this records whether mp already
     * holds the lesson file; it goes back to false whenever onCreateView makes a new player.
     */
    private boolean isDataSourceSet=false;
    private DownloadManager downloadManager;
    private DownloadCompleteReceiver downloadReceiver;
    /**
     * Id returned by enqueue; the polling thread and the receiver both filter by it, so only the
     * most recently started download is followed.
     */
    private long downloadId;
    /**
     * Written by the polling thread and read by the UI runnable that shows it as a percentage.
     */
    private int downloadProgress;

    private LessonEntry data;

    /**
     * True when the recording file was found in onCreateView or a recording was just finished; the
     * play and stop handlers do nothing while it is false.
     */
    private boolean hasRecording;
    private Chronometer recordTimer;
    private TextView startRecordingText;
    private TextView playRecordingText;
    private TextView stopPlayRecordingText;
    private boolean isRecordingPlaying=false;

    private MediaRecorder recorder=null;
    private MediaPlayer recordingPlayer=null;
    /**
     * True while recordingPlayer is playing; a pause sets it to false but keeps the player object.
     */
    private boolean isPlayingRecording=false;

    private ListView sentenceListView;
    private SentenceAdapter sentenceAdapter;
    private ArrayList<Sentence> sentences;

    /**
     * Changes the field, the menu icon and the stored bookmark together, so the icon always
     * matches what is saved.
     */
    private void setFavorite(boolean isFavorite){
        this.isFavorite=isFavorite;
        if(isFavorite){
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.favorite));
        }else{
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.infavorite));
        }
        AppUtils.news3Db.saveBookmark(data,this.isFavorite,6);
    }

    /**
     * Only asks for the permission; toggleRecording returns right after calling this, so recording
     * begins on a later tap once access is granted.
     */
    private void requestRecordPermission(){
        String[] permissions={Manifest.permission.RECORD_AUDIO};
        if(!AppUtils.hasPermissions(activity,permissions)){
            ActivityCompat.requestPermissions(activity,permissions, 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the seek bar updates while hidden; onResume posts them again if the lesson audio
        // is still playing.
        handler.removeCallbacks(UpdateSongTime);
    }

    /**
     * Checks the network, removes any leftover zip, then scans unfinished downloads for one with
     * the same file name and enqueues a new request only when none is found.
     */
    private void startDownload(){
        if(!AppUtils.isNetworkConnected(activity)){
            AppUtils.showAlert(activity,"Network unavailable!");
            return;
        }
        // Clears a previous zip at the destination path before a new one is requested for that
        // same path.
        deleteDownloadedZip();
        progressText.setVisibility(View.VISIBLE);
        DownloadManager.Query query = new DownloadManager.Query();
        // The three status flags are combined, so the query returns only downloads that have not
        // finished yet.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING);
        Cursor c = downloadManager.query(query);

        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
        boolean isExisting = false;
        // Once a match is found isExisting stays true; for example, a running download whose URI
        // ends in "12.zip" matches zipFileName "12.zip" even with different case.
        for(c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
            String currentFileName = c.getString(columnIndex);
            if(isExisting || zipFileName.equalsIgnoreCase(AppUtils.getFileName(currentFileName))){
                isExisting = true;
            }
        }
        c.close();
        if(!isExisting){
            Uri uri=Uri.parse(downloadUrl);
            DownloadManager.Request request=new DownloadManager.Request(uri);

            // Either Wi-Fi or mobile data is allowed, but not while roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);

            request.setTitle("English Conversation");
            request.setDescription("Downloading");
            // This path, under the app's external files folder, is the one cleanupZip,
            // deleteDownloadedZip and handleDownloadCursor read.
            request.setDestinationInExternalFilesDir(activity, null, AppUtils.focusKey+"/"+zipFileName);
            downloadId=downloadManager.enqueue(request);

            // Polls this one download on a worker thread; the loop ends when the status reads
            // successful or failed, or when the download is gone.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isDownloading = true;
                    while (isDownloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        Cursor cur = downloadManager.query(q);
                        // No row means the download was removed (cancelled), which ends polling.
                        if (cur.getCount() < 1) {
                            cur.close();
                            break;
                        }
                        // An empty cursor position sends the loop straight back to a new query for
                        // the same id.
                        if (!cur.moveToFirst()) {
                            cur.close();
                            continue;
                        }

                        int bytesDownloaded = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytesTotal = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Polling stops after this pass, so the final percentage is still posted
                        // before the loop exits.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            isDownloading = false;
                        }
                        if (bytesTotal > 0) {
                            // Multiplying by 100L makes the product a long, so large byte counts
                            // do not overflow an int; 5,000,000 of 20,000,000 bytes gives 25.
                            downloadProgress = (int) ((bytesDownloaded * 100L) / bytesTotal);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressText.setText(String.valueOf(downloadProgress)+"%");
                                }
                            });
                        }
                        cur.close();
                    }
                }
            }).start();
        }else{
            AppUtils.showAlert(activity,"The file is being downloaded.");
        }
    }

    private void dimPlayText(){
        // The pale cyan marks a recording control as inactive; the highlight methods set white to
        // mark it active.
        playRecordingText.setTextColor(Color.rgb(126, 237, 235));
    }

    private void dimStopText(){
        stopPlayRecordingText.setTextColor(Color.rgb(126, 237, 235));
    }

    private void startRecording(){
        try{
            dimPlayText();
            dimStopText();
            // hasRecording stays false while recording, so the play and stop handlers return early
            // until toggleRecording finishes and sets it true.
            hasRecording=false;
            // Setting the base to now makes the timer count from zero for this take.
            recordTimer.setBase(SystemClock.elapsedRealtime());
            recordTimer.start();
            startRecordingText.setText("Finish");
            // Tag "1" marks a recording in progress; toggleRecording reads the tag to choose
            // between starting and finishing.
            startRecordingText.setTag("1");

            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, output file and encoder, then
            // prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            // This path must match the one checked in onCreateView, onRecordPlayClick and
            // toggleRecording: recordingPrefix + unit + "/" + number + ".c.3gp". Focus lessons
            // have unit 0, a folder the app does not make at start.
            new File(activity.getExternalFilesDir(null),AppUtils.recordingPrefix+data.unit).mkdirs();
            recorder.setOutputFile(activity.getExternalFilesDir(null).getPath()+"/"+AppUtils.recordingPrefix+data.unit+"/"+data.number+".c.3gp");
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                recorder.prepare();
            } catch (IOException e) {
                AppUtils.showAlert(activity,e.getMessage());
            }
            recorder.start();
            Toast.makeText(activity,"Recording...",Toast.LENGTH_LONG).show();
        }catch(Exception e){
            AppUtils.showAlert(activity,e.getMessage()+"=Error. Please close this and record again.");
        }
    }

    /**
     * Can be called with no playback running; the player is only stopped and released when
     * recordingPlayer is non-null.
     */
    private void stopRecordingPlayback(){
        // Called after playback ends, on errors, before recording and in onDestroy; the label,
        // flag and stop color are reset in every case, so callers can use it to show the stopped
        // state.
        if(recordingPlayer != null) {
            recordingPlayer.stop();
            recordingPlayer.release();
            recordingPlayer = null;
        }
        playRecordingText.setText("Play");
        isPlayingRecording=false;
        dimStopText();
    }

    private void highlightPlayText(){
        playRecordingText.setTextColor(Color.rgb(255,255,255));
    }

    private void highlightStopText(){
        stopPlayRecordingText.setTextColor(Color.rgb(255,255,255));
    }

    private void loadAd(View rootView){
        try{
            // Builds a banner in code and adds it to the container; any failure, including the
            // Error thrown when ad classes cannot be loaded, hides it instead of ending the
            // screen.
            LinearLayout adViewContainer = (LinearLayout) rootView.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            // The listener hides the banner when loading fails.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }

                // shows the banner again
                @Override
                public void onAdLoaded(){
                    adView.setVisibility(View.VISIBLE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            // The size must be set before loadAd is called.
            AdSize adSize = AppUtils.getAdSize(activity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }catch(NoClassDefFoundError ex){
            if(adView != null){
                adView.setVisibility(View.GONE);
            }
        }catch(Exception ex){
            if(adView != null){
                adView.setVisibility(View.GONE);
            }
        }
    }

    private void setupSentenceList(){
        // Uses the sentences list that onCreateView builds, so it must be called after the list is
        // filled.
        sentenceAdapter = new SentenceAdapter(activity, R.layout.row_focus, sentences);
        sentenceListView.setAdapter(sentenceAdapter);
    }

    private void pausePlayback(){
        // Pausing keeps the position, so startPlayback resumes from the same place.
        mp.pause();
    }

    /**
     * Starts or resumes mp and the seek bar updates; ensureMediaPlayer makes a non-looping player
     * only if mp is null, while the one from onCreateView loops.
     */
    private void startPlayback(){
        playBut.setBackgroundResource(R.drawable.pause);
        ensureMediaPlayer();
        mp.start();
        duration = mp.getDuration();
        currentPosition = mp.getCurrentPosition();
        // The max and listener are set once per view, using the duration of the first started
        // file in milliseconds.
        if(seekbarInitialized==0){
            seekbar.setMax((int) duration);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(mp!=null && fromUser){
                        mp.seekTo(progress);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            seekbarInitialized=1;
        }
        seekbar.setEnabled(true);
        seekbar.setProgress((int)currentPosition);
        // Starts the UpdateSongTime chain, which reposts itself every 100 ms.
        handler.postDelayed(UpdateSongTime,100);
    }

    private void togglePlayback(){
        // The mp3 sits beside where the zip was downloaded, only after the zip has been unpacked.
        String fileName=AppUtils.focusKey+"/"+zipFileName.replace(".zip",".mp3");
        File file = new File(activity.getExternalFilesDir(null), fileName);
        if(!file.exists()){
            AppUtils.showAlert(activity,"Please download audio before listening.");
            return;
        }

        // First tap turns true into false and plays; the next tap turns it back to true and
        // pauses.
        isPlayingPaused = !isPlayingPaused;
        if(!isPlayingPaused){
            String filePath=activity.getExternalFilesDir(null).getPath()+"/"+fileName;
            try{
                // The file is set and prepared only on the first play of each player; later plays
                // just resume.
                if(!isDataSourceSet){
                    isDataSourceSet=true;
                    mp.setDataSource(filePath);
                    mp.prepare();
                }
                playBut.setBackgroundResource(R.drawable.pause);
                startPlayback();
            }catch(Exception e){
            }
        }else{
            playBut.setBackgroundResource(R.drawable.play);
            pausePlayback();
        }
    }

    private void deleteDownloadedZip(){
        // Removes the zip from the download path if it exists.
        File file = new File(activity.getExternalFilesDir(null), AppUtils.focusKey+"/"+zipFileName);
        if(file.exists()){
            file.delete();
        }
    }

    private void showDictionary(){
        WordMeaningDialog md=new WordMeaningDialog(activity,"");
        md.show();
    }

    private void setFavoriteIcon(){
        // Only the string "1" counts as bookmarked; any other returned value shows the empty icon.
        if(AppUtils.news3Db.isBookmarked(data.number,6).equalsIgnoreCase("1")){
            isFavorite=true;
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.favorite));
        }else{
            isFavorite=false;
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.infavorite));
        }
    }

    /**
     * Unpacks a zip left at the download path into the focusKey folder and deletes the zip only
     * when unzipFile reports success; exceptions pass on to PrepareDataTask.
     */
    private void cleanupZip(){
        try{
            File file = new File(activity.getExternalFilesDir(null), AppUtils.focusKey+"/"+zipFileName);
            if(file.exists()){
                if(AppUtils.unzipFile(activity,AppUtils.focusKey+"/"+zipFileName,AppUtils.focusKey)){
                    file.delete();
                }
            }
        }catch(Exception ex){
            throw ex;
        }
    }

    private void ensureMediaPlayer(){
        // Makes a non-looping player only when none exists, so a player from onCreateView is kept
        // as it is.
        if(mp==null){
            mp = new MediaPlayer();
            mp.setLooping(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        // Stored before setFavoriteIcon, which uses it and reads data.number, so data must be
        // loaded by this point.
        this.menu=menu;
        setFavoriteIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bookmark item flips the current state; the dictionary item opens the word dialog.
        switch(item.getItemId()){
            case R.id.action_bookmark:
                if(isFavorite){
                    setFavorite(false);
                }else{
                    setFavorite(true);
                }
                return true;
            case R.id.action_dict:
                showDictionary();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole screen; the lesson comes from the "data" argument and its text from the
        // asset database/focusen/<number>.txt.
        View rootView = inflater.inflate(R.layout.fragment_focus_conversation_detail, container, false);
        data=(LessonEntry)getArguments().getSerializable("data");
        data.vocabulary= AppUtils.readAssetText(activity,"database/focusen/"+data.number+".txt");

        //prepare sentences
        String[] sentenceList=data.vocabulary.split("\n");
        sentences=new ArrayList<Sentence>();
        int idx=0;
        for(String sts:sentenceList){
            String st=sts.trim();
            if(st.length()>0){
                Sentence s=new Sentence();
                s.text=st;
                s.index=idx;
                sentences.add(s);
                idx++;
            }
        }

        ((MainActivity)activity).setActionBarTitle(data.lessonText);
        // Opens the database before saveConvoLastVisit below and the bookmark calls in the menu
        // use news3Db.
        AppUtils.openNews3Db(activity);

        sentenceListView=(ListView)rootView.findViewById(R.id.lstList);

        progressText= (TextView) rootView.findViewById(R.id.txtProgress);
        progressText.setText("");

        zipFileName=data.number+".zip";
        downloadUrl= AppUtils.focusUrl+zipFileName;

        // Runs cleanupZip off the UI thread behind a progress dialog; it reads zipFileName, which
        // is why it starts only after that is set.
        PrepareDataTask prepareDataTask = new PrepareDataTask();
        prepareDataTask.execute("");

        seekbar=(SeekBar)rootView.findViewById(R.id.seekBar1);
        playBut= (ImageButton) rootView.findViewById(R.id.play_btn);
        // A view made again (back stack) replaces the earlier player with one that has no data
        // source yet, and a seek bar not yet set up.
        if(mp!=null)mp.release();
        mp = new MediaPlayer();
        mp.setLooping(true);
        isDataSourceSet=false;
        seekbarInitialized=0;
        isPlayingPaused=true;

        rootView.findViewById(R.id.download_btn).setOnClickListener(this);
        rootView.findViewById(R.id.play_btn).setOnClickListener(this);

        setupSentenceList();

        recordTimer=(Chronometer)rootView.findViewById(R.id.recordTime);
        startRecordingText=(TextView)rootView.findViewById(R.id.txtStartRecording);
        // Tag "0" means no recording is in progress.
        startRecordingText.setTag("0");
        playRecordingText=(TextView)rootView.findViewById(R.id.txtPlayRecording);
        stopPlayRecordingText=(TextView)rootView.findViewById(R.id.txtStopPlayRecording);

        startRecordingText.setOnClickListener(this);
        recordTimer.setOnClickListener(this);
        playRecordingText.setOnClickListener(this);
        stopPlayRecordingText.setOnClickListener(this);

        // The recording controls start dimmed, and play is lit only when a recording file already
        // exists for this lesson.
        hasRecording=false;
        dimPlayText();
        dimStopText();
        File file = new File(activity.getExternalFilesDir(null),AppUtils.recordingPrefix+data.unit+"/"+data.number+".c.3gp");
        if(file.exists()){
            hasRecording=true;
            highlightPlayText();
        }

        // The manager is needed by startDownload, the polling thread and the receiver.
        downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter downloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        activity.registerReceiver(downloadReceiver,downloadCompleteIntentFilter);

        // Saves this lesson as the last focus conversation visited.
        AppUtils.news3Db.saveConvoLastVisit("FOCUS_CON",data.number);
        loadAd(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the lesson player, any running recorder and the recording player, then
        // unregisters the receiver added in onCreateView.
        super.onDestroy();

        seekbar=null;
        if(mp!=null){
            if(mp.isPlaying()){
                mp.stop();
            }
            mp.release();
            mp=null;
        }
        // A recording or its playback still running ends with the screen.
        if(recorder!=null){
            recorder.release();
            recorder=null;
        }
        stopRecordingPlayback();
        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every member that touches activity depends on this having run first.
        activity=(FragmentActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        // Resumes the banner and, if the lesson audio still plays, posts the seek bar updates
        // removed in onStop; an exception here is ignored.
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
        try{
            if (mp!= null&&mp.isPlaying()){
                seekbar.setProgress((int)currentPosition);
                handler.postDelayed(UpdateSongTime,100);
            }
        }catch(Exception ex){
        }
    }

    public interface Listener {
    }

    /**
     * Moves the seek bar to the player's position ten times a second; the chain ends only when
     * onStop removes it or mp becomes null.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            if(mp!=null){
                currentPosition = mp.getCurrentPosition();
                seekbar.setProgress((int)currentPosition);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Caches a row's hear button so recycled rows skip findViewById for it.
     */
    private static class ViewHolder{
        public ImageButton hearButton;
    }

    private View.OnClickListener hearClickListener=new View.OnClickListener() {
        @Override
        public void onClick(final View vc) {
            String f = vc.getTag().toString() + ".mp3";
        }
    };

    /**
     * text is a trimmed non-blank line; index is its place among the kept lines, starting at 0.
     */
    private class Sentence {
        public String text;
        public int index;
    }

    /**
     * Recycles row views, re-tagging and re-showing the hear button for each position.
     */
    private class SentenceAdapter extends ArrayAdapter<Sentence> {
        private ArrayList<Sentence> values;
        public SentenceAdapter(Context context, int textViewResourceId, ArrayList<Sentence> objects) {
            super(context, textViewResourceId, objects);
            this.values = objects;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_focus, null);
                holder = new ViewHolder();
                holder.hearButton = (ImageButton) convertView.findViewById(R.id.btn_hear);
                holder.hearButton.setOnClickListener(hearClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Sentence sentence = values.get(position);
            if (sentence != null) {
                // The button's tag holds the row's Sentence.
                holder.hearButton.setTag(sentence);
                TextView sentenceText=(TextView)convertView.findViewById(R.id.txt_sentence);
                sentenceText.setText(sentence.text);
                // The button is shown first because a recycled row may come from the first
                // sentence, where it was hidden.
                holder.hearButton.setVisibility(View.VISIBLE);
                if(sentence.index==0)holder.hearButton.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Unpacks a leftover zip while a progress dialog is shown; onPreExecute runs on the UI thread
     * before doInBackground, so the dialog exists when the work starts.
     */
    private class PrepareDataTask extends AsyncTask<String,Void,String> {
        ProgressDialog progressDialog;
        protected String doInBackground(String... params) {
            try{
                // On failure the dialog is closed and the message shown; "ok" is still returned,
                // so onPostExecute closes the dialog again.
                cleanupZip();
            }catch(Exception ex){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                            AppUtils.showAlert(activity,ex.getMessage());
                        }
                    }
                });
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            progressDialog=new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            progressDialog.setMessage("Preparing data...");
            progressDialog.show();
        }
    }

    /**
     * Toggles playback of the user's recording: a tap while stopped or paused builds a new player
     * that starts the file from the beginning, and a tap while playing pauses it.
     */
    public void onRecordPlayClick(View v){
        try{
            if(!hasRecording)return;
            File file = new File(activity.getExternalFilesDir(null),AppUtils.recordingPrefix+data.unit+"/"+data.number+".c.3gp");
            if(file.exists()){
                if(!isPlayingRecording){
                    playRecordingText.setText("Pause");
                    recordingPlayer = new MediaPlayer();
                    recordingPlayer.setLooping(false);
                    highlightStopText();

                    recordingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopRecordingPlayback();
                        }
                    });

                    try {
                        recordingPlayer.setDataSource(activity.getExternalFilesDir(null).getPath()+"/"+AppUtils.recordingPrefix+data.unit+"/"+data.number+".c.3gp");
                        recordingPlayer.prepare();
                        recordingPlayer.start();
                        Toast.makeText(activity,"Playing your recording...",Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        // Nothing plays: the player goes and the controls show stopped.
                        recordingPlayer.release();
                        recordingPlayer=null;
                        stopRecordingPlayback();
                        return;
                    }
                }else{
                    playRecordingText.setText("Play");
                    if(recordingPlayer != null) {
                        recordingPlayer.pause();
                    }
                }
                // Flipped only after a branch succeeds; the IOException path returns first,
                // leaving the false value set by stopRecordingPlayback.
                isPlayingRecording = !isPlayingRecording;
            }else{
                AppUtils.showAlert(activity,"Record file missing!");
            }
        }catch(Exception ex){

        }
    }

    public void onRecordTimeClick(View v){
        // Tapping the timer acts the same as tapping the start/finish text.
        toggleRecording(v);
    }

    public void toggleRecording(View v){
        // Starts or finishes a recording depending on the text's tag; any playback of the
        // recording is stopped first.
        try{
            if(!AppUtils.hasPermissions(activity,Manifest.permission.RECORD_AUDIO)){
                requestRecordPermission();
                return;
            }
            stopRecordingPlayback();
            if(startRecordingText.getTag().toString()=="0"){
                File file = new File(activity.getExternalFilesDir(null),AppUtils.recordingPrefix+data.unit+"/"+data.number+".c.3gp");
                if(file.exists()){
                    // An existing recording is overwritten only after the user confirms; choosing
                    // no leaves everything unchanged.
                    new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                            .setTitle("Recording")
                            .setMessage("Do you want to overwrite your old recording?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which){
                                    startRecording();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_dialer)
                            .show();
                }else{
                    startRecording();
                }
            }else{
                // Finishing: play is lit, the controls are reset to "0", then the recorder is
                // stopped and released so the file is complete.
                highlightPlayText();
                hasRecording=true;
                recordTimer.stop();
                startRecordingText.setText("Start Recording");
                startRecordingText.setTag("0");

                recorder.stop();
                recorder.release();
                recorder = null;
                hasRecording=true;
                Toast.makeText(activity,"Successful.",Toast.LENGTH_LONG).show();
            }
        }catch(Exception ex){
            // On any failure the controls return to the not-recording state.
            startRecordingText.setTag("0");
            recordTimer.stop();
            startRecordingText.setText("Start Recording");
            Toast.makeText(activity,"Error. Please try again.",Toast.LENGTH_LONG).show();
        }
    }

    public void onStopPlayClick(View v){
        // Works only while a recording is actually playing.
        if(!hasRecording)return;
        if(!isPlayingRecording)return;
        stopRecordingPlayback();
        Toast.makeText(activity,"Stopped.",Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // Routes every click registered in onCreateView to its handler.
        switch(v.getId()){
            case R.id.download_btn:
                // An mp3 already present means an earlier download was unpacked, so the user is
                // asked before downloading again.
                String fileName=AppUtils.focusKey+"/"+zipFileName.replace(".zip",".mp3");
                File file = new File(activity.getExternalFilesDir(null), fileName);
                if(file.exists()){
                    new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                            .setTitle("Download")
                            .setMessage("Audio has been downloaded. Do you want to download again?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startDownload();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }else{
                    startDownload();
                }
                break;
            case R.id.play_btn:
                togglePlayback();
                break;
            case R.id.txtStartRecording:
                toggleRecording(v);
                break;
            case R.id.recordTime:
                onRecordTimeClick(v);
                break;
            case R.id.txtPlayRecording:
                onRecordPlayClick(v);
                break;
            case R.id.txtStopPlayRecording:
                onStopPlayClick(v);
                break;
        }
    }

    /**
     * The completion broadcast arrives for any download; filtering by downloadId picks out this
     * lesson's zip.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if(c.moveToFirst()){
                    handleDownloadCursor(c);
                }
            }
        }
    }

    /**
     * Maps the download status to a label; only a successful download is unpacked, and any other
     * status, such as FAILED, shows the error alert.
     */
    private void handleDownloadCursor(Cursor c){
        String status="";
        int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int downloadReason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
        switch(downloadStatus){
            case DownloadManager.STATUS_PAUSED:
                status="STATUS_PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                status="PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                status="RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                status="Download Complete.";
                break;
            case DownloadManager.STATUS_FAILED:
                status="FAILED";
                break;
        }

        if(status.equalsIgnoreCase("download complete.")){
            try{
                // Unpacks into the focusKey folder, where togglePlayback and the download button
                // look for the mp3; the zip is deleted only after unzipFile succeeds.
                boolean ok=AppUtils.unzipFile(activity,AppUtils.focusKey+"/"+zipFileName,AppUtils.focusKey);
                if(!ok){
                    AppUtils.showAlert(activity,"Error when generating audio files on your device. Please check device's storage and try to download again.");
                    return;
                }
                File file = new File(activity.getExternalFilesDir(null), AppUtils.focusKey+"/"+zipFileName);
                file.delete();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showAlert(activity,"Download Complete.");
                    }
                });
            }catch(Exception ex){

            }
        }else{
            AppUtils.showAlert(activity,"Download error. Please try again later.");
        }
    }

}

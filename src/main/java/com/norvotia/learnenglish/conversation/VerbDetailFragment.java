/*
 * Shows one irregular verb's five forms, read from the words database by the ROWID argument, and
 * plays the audio clip of whichever form the user taps, with a play/pause button and a seek bar
 * that follows playback. onCreateView opens the database, binds the views, creates the MediaPlayer
 * and calls showVerb. Taps reach onClick, which stores the chosen clip in the static currentAudio
 * and calls prepareAudio. That method either plays a file under external storage at once or, on
 * the AppUtils.loggingEnabled branch, runs AudioLoadTask, whose onPostExecute calls startPlayback.
 * The paused and loaded flags, the shared mediaPlayer and the 100 ms progressUpdater tie these
 * paths together, and onStop and onDestroy stop the updater and release the player.
 */
package com.norvotia.learnenglish.conversation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.WordMeaningDialog;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.IrregularVerb;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.IOException;

public class VerbDetailFragment extends Fragment implements
		View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the database,
	 * dialogs and ad view can use it there.
	 */
	private FragmentActivity activity;
	private AudioCallback listener;
	/**
	 * Static, so the chosen clip name is shared by every instance of this fragment; each play
	 * method writes it before prepareAudio reads it.
	 */
	private static String currentAudio = "";

	private ProgressDialog progressDialog;
	/**
	 * True after AudioLoadTask has prepared the current player; loadAudio then skips the
	 * background load and starts playback at once.
	 */
	private boolean loaded;

	private MediaPlayer mediaPlayer;
	private AsyncTask<String, String, String> loadTask;

	/**
	 * Both are in milliseconds as reported by MediaPlayer and are cast to int for the seek bar.
	 */
	private double currentPosition = 0;
	private double duration = 0;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton dictButton;
	private Handler handler = new Handler();
	private AdView adView;
	private IrregularVerb verb;
	private TextView baseFormText;
	private TextView pastSimpleText;
	private TextView pastParticipleText;
	private TextView thirdPersonText;
	private TextView gerundText;
	private boolean normalSpeed;

	private String audioFileName;
	/**
	 * 0 means the seek bar still needs its maximum and change listener; prepareAudio resets it to
	 * 0 so each new clip's duration becomes the maximum.
	 */
	private int seekSetupStage = 0;
	/**
	 * Starts true; togglePlayback flips it before acting, so the first tap on the play button
	 * takes the play branch.
	 */
	private boolean paused = true;
	/**
	 * Set once togglePlayback has handed the local file to the player, so later taps do not call
	 * setDataSource again on the same player.
	 */
	private boolean dataSourceSet = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(com.norvotia.learnenglish.R.layout.fragment_ivdetail, container,
				false);

		// Must run before showVerb, which reads the verb through AppUtils.words2Db.
		AppUtils
				.openWords2Db(activity.getApplicationContext());

		normalSpeed = true;

		baseFormText = rootView.findViewById( com.norvotia.learnenglish.R.id.txtBaseForm);
		pastSimpleText = rootView.findViewById(com.norvotia.learnenglish.R.id.txtPastSimple);
		pastParticipleText = rootView.findViewById(com.norvotia.learnenglish.R.id.txtPastParticiple);
		thirdPersonText = rootView.findViewById(com.norvotia.learnenglish.R.id.txtThirdPerson);
		gerundText = rootView.findViewById(com.norvotia.learnenglish.R.id.txtGerund);

		rootView.findViewById(com.norvotia.learnenglish.R.id.baseform)
				.setOnClickListener(this);
		rootView.findViewById( com.norvotia.learnenglish.R.id.pastsimple).setOnClickListener(this);
		rootView.findViewById( com.norvotia.learnenglish.R.id.pastparticiple)
				.setOnClickListener(this);
		rootView.findViewById( com.norvotia.learnenglish.R.id.thirdperson).setOnClickListener(this);
		rootView.findViewById( com.norvotia.learnenglish.R.id.gerund).setOnClickListener(this);
		rootView.findViewById( com.norvotia.learnenglish.R.id.cmdDefinition).setOnClickListener(this);
		rootView.findViewById(com.norvotia.learnenglish.R.id.imgDict).setOnClickListener(this);

		seekBar = rootView.findViewById(com.norvotia.learnenglish.R.id.seekBar1);
		playButton = rootView.findViewById(com.norvotia.learnenglish.R.id.imgPlay);
		dictButton = rootView.findViewById(com.norvotia.learnenglish.R.id.imgDict);
		playButton.setOnClickListener(this);
		dictButton.setOnClickListener(this);

		loaded = false;
		// Set before the player is created and before showVerb, so both take their loggingEnabled
		// branches below.
		AppUtils.loggingEnabled = true;

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(false);
		if (AppUtils.loggingEnabled) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		// Needs the seek bar, play button and player bound above, since it disables the seek bar
		// and readies audio.
		showVerb(rootView);

		progressDialog = new ProgressDialog(activity, com.norvotia.learnenglish.R.style.StyledDialog);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Loading Audio. Please wait...");

		// Cancelling the dialog cancels a running load; AsyncTask then calls onCancelled instead
		// of onPostExecute.
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
						}
					}
				});
		setupAdView(rootView);
		return rootView;
	}

	public interface AudioCallback {

	}

	/**
	 * Each play method chooses one form's clip; with a null verb nothing changes and no audio is
	 * prepared.
	 */
	private void playBaseForm() {

		if (verb != null) {
			currentAudio = verb.baseFormAudio;
			prepareAudio();
		}
	}

	private void playPastSimple() 
	{
		if (verb != null) 
		{
			currentAudio = verb.pastSimpleAudio;
			prepareAudio();
		}
	}

	private void playPastParticiple() {

		if (verb != null) 
		{
			currentAudio = verb.pastParticipleAudio;
			prepareAudio();
		}
	}

	/**
	 * Fills the five labels with HTML so each value shows bold and blue, sets the action-bar title
	 * and makes the base form's clip the current audio. The activity must be a MainActivity for
	 * the cast to succeed.
	 */
	private void showVerb(View rootView) {
		verb = loadVerb();
		((MainActivity) activity).setActionBarTitle(verb.baseForm);
		String text = "Base Form:<b>&nbsp;<font color='Blue'>" + verb.baseForm
				+ "</font></b>";
		baseFormText.setText(Html.fromHtml(text));

		text = "Past Simple:<b>&nbsp;<font color='Blue'>" + verb.pastSimple
				+ "</font></b>";
		pastSimpleText.setText(Html.fromHtml(text));

		text = "Past Participle:<b>&nbsp;<font color='Blue'>" + verb.pastParticiple
				+ "</font></b>";
		pastParticipleText.setText(Html.fromHtml(text));

		text = "3rd Person Singular:<b>&nbsp;<font color='Blue'>" + verb.thirdPerson
				+ "</font></b>";
		thirdPersonText.setText(Html.fromHtml(text));

		text = "Present Participle:<b>&nbsp;<font color='Blue'>" + verb.presentParticiple
				+ "</font></b>";
		gerundText.setText(Html.fromHtml(text));

		seekBar.setEnabled(false);
		currentAudio = verb.baseFormAudio;
		audioFileName = AppUtils.getFileName(currentAudio);
		// For example, with audioFileName go.mp3 this is the external storage root, then
		// AppUtils.prefsName, then go.mp3.
		File file = new File(Environment.getExternalStorageDirectory()
				.toString()
				+ "/"
				+ AppUtils.prefsName
				+ "/"
				+ audioFileName);
		if (!AppUtils.loggingEnabled) {
			if (file.exists() || file.isFile()) {
				try {

					mediaPlayer.setDataSource(Environment
							.getExternalStorageDirectory().toString()
							+ "/"
							+ AppUtils.prefsName + "/" + audioFileName);
					mediaPlayer.prepare();
				} catch (IOException e) {
				}

			} else {
				playButton.setEnabled(false);
			}
		} else {
			// The task is only created here, not executed, so no audio loads until a tap reaches
			// loadAudio, which makes a new task.
			try {
				loadTask = new AudioLoadTask();
			} catch (Exception e) {
			}

		}
	}

	private IrregularVerb loadVerb() {

		// The object returned by getArguments() must carry an int "ROWID". Bundle.getInt returns 0 when the
		// key is absent.
		return AppUtils.words2Db.getIrregularVerb(getArguments().getInt(
				"ROWID"));

	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		activity = (FragmentActivity) ctx;
	}

	/**
	 * Copies the player's position to the seek bar and reposts itself every 100 ms, so it keeps
	 * running until the player is null or onStop removes it. The seek bar's maximum is the clip
	 * duration in ms, so a position of 1500 puts the thumb 1.5 seconds along.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (mediaPlayer != null) {

				currentPosition = mediaPlayer.getCurrentPosition();
				seekBar.setProgress((int) currentPosition);
				handler.postDelayed(this, 100);
			}
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onClick(View v) {

		// Each form row chooses a clip, cmdDefinition opens the meaning dialog for the base form,
		// imgDict opens it with an empty word, and imgPlay toggles playback.
		switch (v.getId()) {
		case com.norvotia.learnenglish.R.id.baseform:
			playBaseForm();
			break;
		case com.norvotia.learnenglish.R.id.pastsimple:
			playPastSimple();
			break;

		case com.norvotia.learnenglish.R.id.pastparticiple:
			playPastParticiple();
			break;

		case com.norvotia.learnenglish.R.id.thirdperson:
			playThirdPerson();
			break;

		case com.norvotia.learnenglish.R.id.gerund:
			playGerund();
			break;
		case com.norvotia.learnenglish.R.id.cmdDefinition:
			showDefinition(verb.baseForm);
			break;
		case com.norvotia.learnenglish.R.id.imgDict:
			{
				showDictionary();
			}
			break;

		case com.norvotia.learnenglish.R.id.imgPlay: {

			togglePlayback();
		}
			break;
		}
	}

	private void playGerund() {
		if (verb != null) {
			currentAudio = verb.presentParticipleAudio;
			prepareAudio();
		}
	}

	private void showDictionary() {
		WordMeaningDialog dlg = new WordMeaningDialog(activity, "");
		dlg.show();
	}

	private void showDefinition(String word) {

		WordMeaningDialog dlg = new WordMeaningDialog(activity, word);
		dlg.show();

	}

	/**
	 * Replaces the player first, because a MediaPlayer takes a data source only in its idle state,
	 * then picks the normal or slow100 folder by normalSpeed. The local-file branch prepares
	 * synchronously and starts; the other branch clears loaded so loadAudio starts a new
	 * background load for the new clip.
	 */
	private void prepareAudio() {

		resetMediaPlayer();
		seekSetupStage=0;
		seekBar.setEnabled(false);
		audioFileName = AppUtils.getFileName(currentAudio);
		File file;
		if (this.normalSpeed)
			file = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ AppUtils.prefsName
					+ "/"
					+ audioFileName);
		else
			file = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ AppUtils.prefsName
					+ "/slow100"
					+ "/"
		 			+ audioFileName);

		if (!AppUtils.loggingEnabled) {
			if (file.exists() || file.isFile()) {
				try {

						if (this.normalSpeed)
							mediaPlayer.setDataSource(Environment
									.getExternalStorageDirectory().toString()
									+ "/"
									+ AppUtils.prefsName
									+ "/"
									+ audioFileName);
						else
							mediaPlayer.setDataSource(
										Environment
												.getExternalStorageDirectory()
												.toString()
							+ "/"
							+ AppUtils.prefsName + "/slow100/" + audioFileName);
					
					mediaPlayer.prepare();
					// Flips rather than sets paused: when it was true, as after a finished clip,
					// it becomes false to match the playback started next.
					paused=!paused;
					startPlayback();
					
				} catch (IOException e) {
					}

			} else {
				// The completion listener set in resetMediaPlayer enables the button again when a
				// later clip finishes.
				playButton.setEnabled(false);
			}
		} else {

			try {

				loaded = false;
                loadAudio();

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Requires a prepared player. It starts playback, reads duration and position, enables the
	 * seek bar and schedules progressUpdater; the completion listener puts paused back to true and
	 * shows the play icon so the next tap plays again.
	 */
	private void startPlayback() {

		playButton.setImageResource(com.norvotia.learnenglish.R.drawable.pause);
		ensureMediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				paused = true;

				playButton.setImageResource(com.norvotia.learnenglish.R.drawable.play);
				playButton.setEnabled(true);
			}
		});
		mediaPlayer.start();
		duration = mediaPlayer.getDuration();
		currentPosition = mediaPlayer.getCurrentPosition();
		// The seek bar listener is attached only once
		if (seekSetupStage == 0) {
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
						// Progress set by progressUpdater arrives with fromUser false, so only
						// drags seek the player and the updater does not trigger seeks.
						if (fromUser) {

							mediaPlayer.seekTo(progress);
						}
					}
				}
			});
			seekSetupStage = 1;
		}
		seekBar.setEnabled(true);
		seekBar.setProgress((int) currentPosition);
		handler.postDelayed(progressUpdater, 100);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first result is checked; an empty array, as when the request is interrupted,
		// leaves the flag unchanged.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			AppUtils.permissionGranted = true;
		}
	}

	private void pausePlayback() {
		mediaPlayer.pause();
	}

	/**
	 * loaded is cleared by prepareAudio and onCancelled and set by onPostExecute, so another play
	 * tap on an already loaded clip skips the background load.
	 */
	private void loadAudio() {
		if (!loaded) {
			// A new task is needed each time because an AsyncTask instance can be executed only
			// once; currentAudio itself, not a file path, is passed as the data source.
			loadTask = new AudioLoadTask();
			loadTask.execute(currentAudio);
		} else {
			startPlayback();

		}
	}

	/**
	 * Gives onCancelled a fresh player in place of one whose setDataSource or prepare did not
	 * finish; this one, unlike the player made elsewhere, loops.
	 */
	private void createMediaPlayer() {

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(true);
		if (AppUtils.loggingEnabled) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

	}

	/**
	 * Does nothing when the player is null, as after onDestroy. Otherwise it stops, releases and
	 * replaces the player, and the new player's completion listener restores the play icon and
	 * button.
	 */
	private void resetMediaPlayer() {

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(false);
			if (AppUtils.loggingEnabled) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					paused = true;

					playButton.setImageResource(com.norvotia.learnenglish.R.drawable.play);
					playButton.setEnabled(true);
				}
			});
		}

	}

	/**
	 * Leaves an existing player untouched, prepared or not; a player made here has no data source,
	 * so starting it needs one set and prepared first.
	 */
	private void ensureMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(false);
			if (AppUtils.loggingEnabled) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
		}

	}

	/**
	 * Prepares the shared mediaPlayer off the main thread while the progress dialog shows;
	 * onPostExecute and onCancelled both run on the main thread.
	 */
	class AudioLoadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... strings) {

			try {
				// A cancel that lands before this point skips preparing, and the task still ends
				// in onCancelled.
				if (!isCancelled()) {
					mediaPlayer.setDataSource(strings[0]);
					mediaPlayer.prepare();
				}
			} catch (Exception e) {
				// onCancelled then runs in place of onPostExecute, on the main thread: it dismisses
				// the dialog and puts a new player in place, and nothing starts it.
				cancel(false);
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(String... message) {

		}

		// Dismiss the progress dialog and start playing the prepared audio.
		@Override
		protected void onPostExecute(String message) {

			progressDialog.dismiss();
			loaded = true;

			startPlayback();
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			loaded = false;
			// After a load started from togglePlayback, which flipped paused to false, this flips
			// it back to true so the next tap tries to play again.
			paused = !paused;
			createMediaPlayer();
		}
	}

	/**
	 * Adds a banner to adViewContainer that is shown when an ad loads and hidden when loading
	 * fails; the size comes from AppUtils.getAdSize and is set before loadAd. NoClassDefFoundError
	 * is caught alongside other exceptions, so a missing ads library hides the view rather than
	 * ending onCreateView with an error.
	 */
	private void setupAdView(View view) {

		try {
			LinearLayout adViewLayout = view
					.findViewById(com.norvotia.learnenglish.R.id.adViewContainer);
			adView = new AdView(activity);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {

					adView.setVisibility(AdView.GONE);
				}

				@Override
				public void onAdLoaded() {

					adView.setVisibility(AdView.VISIBLE);
				}
			});
			adView.setVisibility(AdView.VISIBLE);
			adViewLayout.addView(adView);
			AdRequest request = new AdRequest.Builder()
					.build();		
			AdSize adSize=AppUtils.getAdSize(activity);
			adView.setAdSize(adSize);
			adView.loadAd(request);


		} catch (NoClassDefFoundError e) {
			if (adView != null) {
				adView.setVisibility(AdView.GONE);
			}
		} catch (Exception e) {
			if (adView != null) {
				adView.setVisibility(AdView.GONE);
			}
		}

	}

	private void playThirdPerson() {
		if (verb != null) {
			currentAudio = verb.thirdPersonAudio;
			prepareAudio();
		}
	}

	/**
	 * Always the normal-speed folder, built from the audioFileName last set by showVerb or
	 * prepareAudio.
	 */
	private String audioPath() {
		return Environment.getExternalStorageDirectory().toString()
				+ "/" + AppUtils.prefsName + "/" + audioFileName;
	}

	/**
	 * paused starts true, so the first tap flips it to false and plays and the next flips it back
	 * and pauses. On the loggingEnabled branch a local file is prepared once and played; without
	 * one, loadAudio starts a background load or plays the loaded clip again.
	 */
	private void togglePlayback() {

		paused = !paused;
		if (!AppUtils.loggingEnabled) {
			if (!paused) {
				playButton.setImageResource(com.norvotia.learnenglish.R.drawable.pause);
				startPlayback();

			} else {

				playButton.setImageResource(com.norvotia.learnenglish.R.drawable.play);
				pausePlayback();
			}
		} else {
			if (!paused) {
				String path = audioPath();
				File file = new File(path);
				// A locally stored file is played directly, otherwise the audio is loaded in the background
				if (file.exists()) {
					try {

						if (!dataSourceSet) {
							dataSourceSet = true;
							mediaPlayer.setDataSource(path);
							mediaPlayer.prepare();
						}

						playButton.setImageResource(com.norvotia.learnenglish.R.drawable.pause);
						startPlayback();

					} catch (Exception e) {
					}
					// Returning here keeps a local file from also being loaded through loadAudio,
					// even when setDataSource or prepare threw.
					return;

				}

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				loadAudio();

			} else {
				playButton.setImageResource(com.norvotia.learnenglish.R.drawable.play);
				pausePlayback();
			}
		}

	}

	@Override
	public void onDestroy() {

		// The ad view is destroyed before the superclass call; the player is handled afterwards.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();

		// A load still running must not reach onPostExecute, which needs the seek bar.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
			progressDialog.dismiss();
		}
		// The player is then released and set to null, so progressUpdater stops reposting and
		// resetMediaPlayer does nothing if called again.
		seekBar = null;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				// This restarts the progress loop only if audio is still playing. onStop removes it.
				seekBar.setProgress((int) currentPosition);
				handler.postDelayed(progressUpdater, 100);
			}
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops seek-bar updates while the fragment is not visible; onResume posts the updater
		// again when audio is still playing.
		handler.removeCallbacks(progressUpdater);
	}
}

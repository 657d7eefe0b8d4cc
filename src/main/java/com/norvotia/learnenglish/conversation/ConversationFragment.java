/*
 * Shows one lesson on three tabs in a ViewFlipper: a dialogue with colored speaker names, a
 * vocabulary list (or language notes when list_type is 5), and a quiz built from a line-based
 * asset script. onCreateView reads the lesson from the arguments, loads the assets, opens news3Db,
 * starts a task that unzips any lesson archive still on disk, and registers a download receiver
 * that onDestroyView unregisters. Lesson audio is downloaded as a zip into the evoaKey folder and
 * unzipped, then played from there or streamed from the URL when no local mp3 exists. A separate
 * recorder and player capture and replay the learner's voice in one 3gp file per lesson. gradeQuiz
 * walks the quiz views in order to score them once.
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
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.WordMeaningDialog;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.BlankRange;
import com.norvotia.learnenglish.entities.ClickableWordSpan;
import com.norvotia.learnenglish.entities.LessonEntry;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Every tap on the tabs, audio, recording, download and submit controls goes through the single
 * onClick switch below, keyed on the view id.
 */
public class ConversationFragment extends Fragment implements OnClickListener {

	/**
	 * Set in onAttach; every asset read, file path, dialog and toast in this class goes through
	 * it.
	 */
	FragmentActivity activity;
	private ConversationListener listener;
	private LessonEntry lesson;
	private boolean favorite = false;
	private TextView vocabText, contentText, progressText, startRecordButton, playRecordingText, stopPlayText, waitingText;
	private SeekBar seekBar;
	/**
	 * Both hold milliseconds from mediaPlayer; they are cast to int when given to the seek bar.
	 */
	private double currentPosition = 0, duration = 0;
	/**
	 * Holds 0 until startPlayback first sets the seek bar's max and listener, then 1.
	 */
	private int seekBarInitialized = 0;
	private Handler handler = new Handler();
	/**
	 * Reposts itself every 100 ms for as long as mediaPlayer is non-null, whether or not it is
	 * playing. onPause removes it, and startPlayback and onResume post it again.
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
	private ImageButton playButton;
	private AdView adView;
	/**
	 * audioPaused true means the lesson audio is not playing. audioPrepared stops toggleAudio from
	 * setting a data source twice on the same player. hasRecording gates the play and stop-play
	 * controls of the learner's recording.
	 */
	private boolean audioPaused = true, audioPrepared = false, hasRecording;
	private MediaRecorder recorder = null;
	private MediaPlayer recordingPlayer = null;
	private Chronometer recordTimer;
	private RelativeLayout tab1Selector, tab2Selector, tab3Selector;
	private TextView tab1Line, tab2Line, tab3Line, scoreText;
	private boolean recordingPlaying = false;
	/**
	 * currentTab is the flipper child on screen (0 to 2). questionCount is the number of points
	 * the quiz can give: buildContent adds to it for check groups and option groups, and
	 * buildClickableSpans adds one per blank.
	 */
	private int currentTab = 0, questionCount;
	private ViewFlipper viewFlipper;
	private FlowLayout contentContainer;
	private Menu menu;
	private String audioUrl;
	/**
	 * Name of the lesson archive, taken from lesson.extra; the playable file uses the same name
	 * with ".zip" replaced by ".mp3".
	 */
	private String audioFileName;
	private DownloadManager downloadManager;
	private int downloadProgress; // the download progress
	/**
	 * Id of the last download queued; both the polling thread and DownloadCompleteReceiver query
	 * by it.
	 */
	private long downloadId;
	private DownloadCompleteReceiver downloadReceiver;
	/**
	 * Replaced on every buildClickableSpans call; each TextView keeps its own builder as its text.
	 */
	private SpannableStringBuilder contentBuilder = null;
	private RelativeLayout waitingLayout;
	/**
	 * sentencePlayer plays the short clips behind the quiz's "Tap to Listen" buttons and is
	 * separate from the lesson player.
	 */
	private MediaPlayer mediaPlayer, sentencePlayer;
	private boolean sentencePlaying = false;
	private boolean quizSubmitted = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Cast so fields like activity can be used by FillBlankSpan; onCreateView also casts the
		// same host to MainActivity.
		activity = (FragmentActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is not called and the bookmark and dictionary
		// items do not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_detail, menu);
		this.menu = menu;
		// Reads lesson and news3Db, which onCreateView sets, and sets the icon of the menu item at
		// index 1 to match the stored bookmark.
		updateFavoriteIcon();

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_voa_conversation_detail, container, false);
    	tab1Selector=(RelativeLayout)view.findViewById(R.id.relTab1Selector);
    	tab2Selector=(RelativeLayout)view.findViewById(R.id.relTab2Selector);
    	tab3Selector=(RelativeLayout)view.findViewById(R.id.relTab3Selector);
		// The "data" argument holds the lesson. When list_type is 5 the dialogue comes from
		// conversationPath() and the third tab is hidden; otherwise it comes from tscPath().
		lesson = (LessonEntry) getArguments().getSerializable("data");
		if(getArguments().getInt("list_type") == 5) {
			// lesson.vocabulary is overwritten with the dialogue text, which loadContent splits
			// into lines.
			lesson.vocabulary = AppUtils.readAssetText(activity, lesson.conversationPath());
			tab3Selector.setVisibility(View.INVISIBLE);
		}
		else
			lesson.vocabulary = AppUtils.readAssetText(activity, lesson.tscPath());
		MainActivity main = (MainActivity) activity;
		main.setActionBarTitle(lesson.lessonText);

		// Opened before saveConvoLastVisit below and before the bookmark lookups in the options menu.
		AppUtils.openNews3Db(activity);
		viewFlipper = (ViewFlipper) view.findViewById(R.id.viewflipper);
		contentContainer = (FlowLayout) view.findViewById(R.id.flowContainer);

		tab1Line = (TextView) view.findViewById(R.id.txtTab1Line);
		tab2Line = (TextView) view.findViewById(R.id.txtTab2Line);
		tab3Line = (TextView) view.findViewById(R.id.txtTab3Line);

		waitingLayout = (RelativeLayout) view.findViewById(R.id.relWaiting);
		waitingText = (TextView) view.findViewById(R.id.textWaiting);

		if(getArguments().getInt("list_type") == 5)
		{
			TextView tab2 = (TextView) view.findViewById(R.id.txtTab2);
			tab2.setText("Language Notes");
			tab2Line.setText("Language Notes");
		}

		tab1Selector.setOnClickListener(this);
		tab2Selector.setOnClickListener(this);
		tab3Selector.setOnClickListener(this);
		view.findViewById(R.id.submit_btn).setOnClickListener(this);
		contentText = (TextView) view.findViewById(R.id.txtContent);
		vocabText = (TextView) view.findViewById(R.id.txtVocabList);
		progressText = (TextView) view.findViewById(R.id.txtProgress);
		progressText.setText("");
		
		// audioUrl points at the zip for downloads; toggleAudio streams the same URL with ".mp3"
		// in place of ".zip".
		audioFileName = lesson.extra;
		audioUrl = AppUtils.conversationUrl + lesson.extra;
		// Runs deleteAudioArchive in the background behind a progress dialog, so a zip already in
		// the evoaKey folder is unzipped before the learner taps play.
		new PrepareDataTask().execute("");
    	seekBar = (SeekBar)view.findViewById(R.id.seekBar1); 
    	playButton = (ImageButton)view.findViewById(R.id.play_btn);
    	scoreText = (TextView) view.findViewById(R.id.txtScore);
    	scoreText.setText("");

		// play audio
		mediaPlayer = new MediaPlayer();
		// A view made again (back stack) gets a new player and seek bar: both start unset.
		audioPaused = true;
		audioPrepared = false;
		seekBarInitialized = 0;
		// This player loops. initPlayer builds a non-looping one, but only when mediaPlayer is
		// null.
		mediaPlayer.setLooping(true);

		view.findViewById(R.id.download_btn).setOnClickListener(this);
		view.findViewById(R.id.play_btn).setOnClickListener(this);
		
		// Must come after contentContainer, contentText, vocabText and scoreText are found,
		// because buildContent writes into them.
		loadContent();
		
		recordTimer = (Chronometer)view.findViewById(R.id.recordTime);
		startRecordButton = (TextView) view.findViewById(R.id.txtStartRecording);
		// The tag is "0" while idle and "1" while recording; toggleRecording switches on it.
		startRecordButton.setTag("0");
		playRecordingText = (TextView) view.findViewById(R.id.txtPlayRecording);
		stopPlayText = (TextView) view.findViewById(R.id.txtStopPlayRecording);
		startRecordButton.setOnClickListener(this);
		recordTimer.setOnClickListener(this);
		playRecordingText.setOnClickListener(this);
		stopPlayText.setOnClickListener(this);
		hasRecording = false;
		dimPlayRecording();
		dimStopPlay();
		// The same path is built in toggleRecording, startRecording and togglePlayRecording. A
		// file already there enables playback from the start.
		File recordfile = new File(activity.getExternalFilesDir(null), AppUtils.recordingPrefix + lesson.unit + "/" + lesson.number + ".c.3gp");
		if (recordfile.exists()) {
			hasRecording = true;
			highlightPlayRecording();
		}

		downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		downloadReceiver = new DownloadCompleteReceiver();
		// Registered once per created view and unregistered in onDestroyView, so the two stay
		// paired.
		activity.registerReceiver(downloadReceiver, filter);

		// Shows the first tab's underline. The flipper only moves when currentTab differs from 0.
		selectTab(0);
		// Stores this lesson number as the last visit under a key built from "ACONVER_" and the
		// unit.
		AppUtils.news3Db.saveConvoLastVisit("ACONVER_" + lesson.unit, lesson.number);
		setupAdView(view);
		return view;
	}

	/**
	 * Adds an AdView to adViewContainer and loads one request. A load failure or any thrown error
	 * hides the ad instead of leaving an empty slot.
	 */
	private void setupAdView(View view) {
		try {
			LinearLayout adViewContainer = (LinearLayout) view
					.findViewById(R.id.adViewContainer);
			// Create an ad.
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
			

			// Create an ad request.
			AdRequest adRequest = new AdRequest.Builder().build();

			
		    // The size is set before loadAd, as AdView requires.
		    AdSize adSize = AppUtils.getAdSize(activity);
		    // Set the ad size.
		    adView.setAdSize(adSize);
		    
			// Start loading the ad.
			adView.loadAd(adRequest);
		} catch (NoClassDefFoundError e) {
			// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to be
			// handled here.
			if (adView != null)
				adView.setVisibility(View.GONE);
		} catch (Exception e) {
			if (adView != null)
				adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the first two tabs. Each dialogue line whose first colon is past index 0 has the text
	 * before that colon bolded in a color per speaker. Colors go to speakers in the order they
	 * first appear: for "Anna: Hi" then "Ben: Hello", Anna gets colorForIndex(0) and Ben gets
	 * colorForIndex(1). Other non-blank lines are added as they are. Each line ends with two <br>.
	 */
	private void loadContent() {
		String[] vocabs = lesson.vocabulary.split("\n");
		String vocabHtml = "", lineHtml = "", speakerHtml = "";
		Map<String, String> speakerColors = new HashMap<String, String>();
		int i = 0;
		for (String vocab : vocabs) {
			if (vocab.trim().length() <= 0)
				continue;
			if(vocab.indexOf(":") > 0)
			{
				if (speakerColors.containsKey(vocab.substring(0, vocab.indexOf(":")))
						== false) {
					speakerColors.put(vocab.substring(0, vocab.indexOf(":")),
							colorForIndex(i));
					i++;
				}
				speakerHtml = "<b><font color='@color@'>" + vocab.substring(0, vocab.indexOf(":")) + "</font></b>";
				speakerHtml = speakerHtml.replace("@color@",
						speakerColors.get(vocab.substring(0, vocab.indexOf(":"))));
				// The substring starts at the colon, so the colon stays after the colored name:
				// "Anna: Hi" becomes the colored "Anna" followed by ": Hi".
				lineHtml = speakerHtml + vocab.substring(vocab.indexOf(":"));
				vocabHtml += lineHtml + "<br><br>";
			}
			else
			{
				vocabHtml += vocab + "<br><br>";
			}
		}
		contentText.setText(Html.fromHtml(vocabHtml));
		
		// Only lists other than type 5 have a vocabulary file and a quiz; type 5 shows plain
		// language notes in the second tab instead.
		if(getArguments().getInt("list_type") != 5)
		{
			vocabHtml = "";
			String contentData = AppUtils.readAssetText(activity,
					lesson.vocabPath());
			vocabs = contentData.split("\n");
			for (String vocab : vocabs) {
				// En dashes become hyphens so both kinds split a term from its meaning: "apple – a
				// fruit" shows "apple " in bold magenta followed by "- a fruit".
				vocab = vocab.replace("\u2013", "-");
				if (vocab.trim().length() <= 0)
					continue;
				if (vocab.trim().contains("-"))
					vocabHtml += "<b><font color='#DB1CC4'>"
							+ vocab.trim()
									.substring(
											0,
											vocab.trim().indexOf(
													"-"))
							+ "</font></b>"
							+ vocab.substring(vocab.trim().indexOf(
									"-"))
							+ "<br><br>";
				else
					vocabHtml += vocab + "<br><br>";
			}
			vocabText.setText(Html.fromHtml(vocabHtml));
			// Builds the quiz tab, which also sets questionCount and the score text.
			buildContent();
		}
		else
		{
			String content = AppUtils.readAssetText(activity, lesson.conversationNotesPath());
			vocabText.setText(content);
		}
	}

	/**
	 * Unzips the lesson archive into the evoaKey folder if it is on disk, and deletes the zip only
	 * when unzipFile reports success, so a failed unzip can be tried again later.
	 */
	private void deleteAudioArchive() {
		File file = new File(activity.getExternalFilesDir(null), AppUtils.evoaKey + "/" + audioFileName);
		if (file.exists()) {
			if (AppUtils.unzipFile(activity, AppUtils.evoaKey + "/" + audioFileName,
					AppUtils.evoaKey) == true) {
				file.delete();
			}
		}
	}
	
	/**
	 * Has no effect while mediaPlayer exists; it only replaces a player that was released and set
	 * to null.
	 */
	private void initPlayer() {
		if (mediaPlayer == null) { // play audio
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(false);
		}
	}

	/**
	 * Updates the icon for any unit, but saves to news3Db only for unit 1 or 2, using the unit
	 * number as the list reference; for other units the change stays in the favorite field only.
	 */
	private void setFavorite(boolean flag) {
		favorite = flag;
		int listRef = 1;
		menu.getItem(1)
				.setIcon(
						getResources().getDrawable(
								flag ? R.drawable.favorite
										: R.drawable.infavorite));

		if (lesson.unit == 1)
			listRef = 1;
		else if (lesson.unit == 2)
			listRef = 2;
		else
			return;
		AppUtils.news3Db
				.saveBookmark(lesson, flag, listRef);
	}

	/**
	 * Turns the quiz script into views in contentContainer, one directive per line, matched by
	 * prefix in the order below. Lines starting with "//" are skipped. Blocks come in pairs:
	 * "checks:" with "chk:"/"chkx:" lines and "checks_end"; "options:" with "opt:"/"optx:" lines
	 * and "options_end"; "table:" with "tr:" lines and "table_end". Any other line becomes text, a
	 * question label, a centered line, a spacer, or a line with {label^answer} blanks.
	 */
	private void buildContent() {
		String content = AppUtils.readAssetText(activity, lesson.quizPath());
		String[] lines = content.split("\n");
		contentContainer.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = null;
		TextView optionsLabel = null;
		CheckGroup checkGroup = null;
		RadioGroup radioGroup = null;
		TableLayout tableLayout = null;
		float[] colWidth = null;
		
		// questionCount restarts here; buildClickableSpans, called while lines are read, adds one
		// for each blank.
		questionCount = 0;
		scoreText.setText("");
		quizSubmitted = false;
		
		for (String line : lines) {
			if (line.startsWith("//")) // comment
				continue;
			// The button's tag keeps the clip file name, which playSentenceAudio looks for under
			// the evoaKey folder.
			if (line.startsWith("audio:")) {
				String filename = line.substring(6);
				Button play = new Button(activity);
				play.setText("Tap to Listen");
				play.setTextColor(Color.rgb(255, 255, 255));
				play.setBackgroundResource(R.drawable.audiobutton);
				play.setTag(filename);
				play.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						playSentenceAudio(view.getTag().toString(),
								(Button) view);
					}
				});
				FlowLayout.LayoutParams parms = new FlowLayout.LayoutParams(
						AppUtils.dpToPx(130, activity),
						LayoutParams.WRAP_CONTENT);
				parms.setNewLine(true);
				contentContainer.addView(play, parms);
				continue;
			}
			
			// "chkx:" marks a correct box (key_value1 = 1) and "chk:" a wrong one (0). Both need
			// an earlier "checks:" line to have created checkGroup.
			if (line.startsWith("chkx:")) {
				CheckBox check = new CheckBox(activity);
				check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				check.setText(Html.fromHtml(line.substring(5)));
				check.setTag(R.string.key_value1, 1);
				check.setTag(R.string.key_value2, line.substring(5));
				FlowLayout.LayoutParams layoutParams =
						new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);
				contentContainer.addView(check, layoutParams);
				checkGroup.boxes.add(check);			
				continue;
			}
			
			if (line.startsWith("chk:")) {
				CheckBox check = new CheckBox(activity);
				check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				check.setText(Html.fromHtml(line.substring(4)));
				check.setTag(R.string.key_value1, 0);
				check.setTag(R.string.key_value2, line.substring(4));
				FlowLayout.LayoutParams layoutParams =
						new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);
				contentContainer.addView(check, layoutParams);
				checkGroup.boxes.add(check);	
				continue;
			}
			
			// "checks:b|2" gives answer "b" and correctCount 2 and adds 2 to questionCount. The
			// group takes the most recent "checks_q:" label, so that label line must come before
			// this one.
			if (line.startsWith("checks:")) {
				checkGroup = new CheckGroup();
				checkGroup.answer = line.substring(7).trim().split("\\|")[0];
				checkGroup.correctCount = Integer.parseInt(line.substring(7).trim().split("\\|")[1]);
				checkGroup.label = label;
				checkGroup.boxes = new ArrayList<CheckBox>();
				questionCount += checkGroup.correctCount;
				continue;
			}
			// A zero-size View tagged with the group marks where the group ends. gradeQuiz finds
			// it in child order, after all of the group's boxes.
			if (line.startsWith("checks_end")) {
				View chkend = new View(activity);
				chkend.setTag(checkGroup);
				FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(0, 0);
				contentContainer.addView(chkend, layoutParams);
				continue;
			}
			// "image:name|ratio" looks the drawable up by name and sizes it to the screen width
			// less 20 dp, with height width / ratio. Example: 1080 px wide at density 3 gives 1080
			// − 60 = 1020 px wide and 1020 / 2 = 510 px high for ratio 2.
			if (line.startsWith("image:")) {
				String drawableName = line.substring(6).split("\\|")[0].trim();
				float ratio = Float.parseFloat(line.substring(6).split("\\|")[1].trim());
				int drawable = activity.getResources().getIdentifier(drawableName,
						"drawable", activity.getPackageName());
				ImageView labelImage = new ImageView(activity);
				labelImage.setBackgroundResource(drawable);
				FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);
				layoutParams.width = getScreenWidth() - AppUtils.dpToPx(20, activity);
				layoutParams.height = (int)(layoutParams.width / ratio);
				contentContainer.addView(labelImage, layoutParams);
				continue;
			}			

			// The text after "options:" is stored as the question number. The group takes the most
			// recent "options_q:" label and adds one question.
			if (line.startsWith("options:")) { 
				radioGroup = new RadioGroup(activity);
				radioGroup.setOrientation(RadioGroup.VERTICAL);
				radioGroup.setTag(R.string.question_number, line.substring(8).trim());
				radioGroup.setTag(R.string.options_question_view, optionsLabel);
				questionCount += 1;
				continue;
			}
			
			// "opt:" options are tagged 0 and "optx:" options 1; gradeQuiz treats tag "1" as
			// correct. The tint is dark gray unchecked and orange-red checked.
			if (line.startsWith("opt:")) {
				String answerText = line.substring(4);
				RadioButton rb = new RadioButton(activity);
				rb.setText(answerText);
				rb.setTag(0);
				rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int[][] states = new int[][] { new int[] { -android.R.attr.state_checked }, 
						new int[] { android.R.attr.state_checked }
				};
				int[] colors = new int[] { Color.DKGRAY, Color.rgb(225, 57, 23) };
				ColorStateList colorStateList = new ColorStateList(states, colors);
				CompoundButtonCompat.setButtonTintList(rb,
						colorStateList);
				radioGroup.addView(rb, new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				continue;
			}
			
			if (line.startsWith("optx:")) {
				String answerText = line.substring(5);
				RadioButton rb = new RadioButton(activity);
				rb.setText(answerText);
				rb.setTag(1);
				rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int[][] states = new int[][] { new int[] { -android.R.attr.state_checked }, 
						new int[] { android.R.attr.state_checked }
				};
				int[] colors = new int[] { Color.DKGRAY, Color.rgb(225, 57, 23) };
				ColorStateList colorStateList = new ColorStateList(states, colors);
				CompoundButtonCompat.setButtonTintList(rb,
						colorStateList);
				radioGroup.addView(rb, new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				continue;
			}			

			// The radio buttons go into radioGroup as they are read; only here is the finished
			// group added to the container.
			if (line.startsWith("options_end")) {
				FlowLayout.LayoutParams layoutParams =
						new FlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);
				contentContainer.addView(radioGroup, layoutParams);
				continue;
			}
			
			// "table:0.3|0.7" gives two columns with layout weights 0.3 and 0.7. Each row's nth
			// cell uses the nth weight, inside a row whose weight sum is 1.
			if (line.startsWith("table:")) {
				tableLayout = new TableLayout(activity);
				tableLayout.setBackgroundColor(Color.rgb(224, 233, 232));
				String[] parts = line.substring(6).split("\\|");
				colWidth = new float[parts.length];
				for (int i = 0; i < parts.length; i++)
					colWidth[i] = Float.valueOf(parts[i]);
				continue;
			}
			if (line.startsWith("tr:")) {
				String rowText = line.substring(3);
				// A row starting with "-----" becomes a 1 dp gray divider with 5 dp above and
				// below, not a row of cells.
				if (rowText.startsWith("-----"))
				{
					View view = new View(activity);
					TableLayout.LayoutParams params =
							new TableLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, AppUtils.dpToPx(1, activity));
					params.setMargins(0,  AppUtils.dpToPx(5, activity), 0, AppUtils.dpToPx(5, activity));
					view.setBackgroundColor(Color.rgb(204, 212, 212));
					tableLayout.addView(view, params);
					continue;
				}
				TableRow tableRow = new TableRow(activity);				
				tableRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tableRow.setWeightSum(1);
				int index = 0;
				for (String col : rowText
						.split("\\|")) {
					// A cell with both braces holds fill-in blanks and becomes clickable; other
					// cells are plain HTML text.
					if (col.contains("{") && col.contains("}"))
					{
						TextView tv = new TextView(activity);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						tv.setTextColor(Color.BLACK);
						tv.setHighlightColor(Color.TRANSPARENT);
						float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
						tv.setLineSpacing(px, 1);
						tv.setPadding(0, 0, AppUtils.dpToPx(3, activity), 0);
						setClickableText(tv, col);
						TableRow.LayoutParams params =
								new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, colWidth[index]);
						tv.setLayoutParams(params);						
						tableRow.addView(tv);
					}
					else
					{
						TextView tv = new TextView(activity);
						tv.setText(Html.fromHtml(col));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						// Black is set only when the row has no font color markup, so colors given
						// in the script show through.
						if (rowText.contains("<font color=")
								== false)
							tv.setTextColor(Color.BLACK);
						TableRow.LayoutParams params =
								new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, colWidth[index]);
						tv.setLayoutParams(params);
						tableRow.addView(tv);
					}
					++index;
				}
				tableLayout.addView(tableRow);
				continue;
			}
			if (line.startsWith("table_end")) {
				FlowLayout.LayoutParams layoutParams =
						new FlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setNewLine(true);
				contentContainer.addView(tableLayout, layoutParams);
				continue;
			}
			
			// Lines without braces are text. A line that is exactly "<br>" (any case) becomes a 10
			// dp spacer.
			if (line.contains("{") == false && line.contains("}") == false) {
				if (line.equalsIgnoreCase("<br>") == false) {
					TextView tv = new TextView(activity);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					if (line.contains("<font color=")
							== false)
						tv.setTextColor(Color.BLACK);
					FlowLayout.LayoutParams layoutParams;
					// "checks_q:" and "options_q:" keep their raw HTML in the tag, so gradeQuiz
					// can rebuild the label with a verdict added after the original text.
					if (line.startsWith("checks_q:")) {
						label = tv;
						layoutParams =
								new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						tv.setTag(line.substring(9));
						tv.setText(Html.fromHtml(line.substring(9)));					
					}
					else if (line.startsWith("options_q:")) {
						optionsLabel = tv;
						layoutParams =
								new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						tv.setTag(line.substring(10));
						tv.setText(Html.fromHtml(line.substring(10)));						
					}
					else if (line.startsWith("center:")) {
						layoutParams =
							new FlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						tv.setText(Html.fromHtml(line.substring(line.indexOf("center:") + 7)));
					} else {
						layoutParams =
							new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						tv.setText(Html.fromHtml(line));
					}
					layoutParams.setNewLine(true);
					contentContainer.addView(tv, layoutParams);
				} else // <br>
				{
					View view = new View(activity);
					FlowLayout.LayoutParams layoutParams =
							new FlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(10, activity));
					layoutParams.setNewLine(true);
					contentContainer.addView(view, layoutParams);
				}
			} else if (line.contains("{") && line.contains("}")) 
			{
				TextView tv = new TextView(activity);
    			FlowLayout.LayoutParams params =
				new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.setNewLine(true); 
				params.setMargins(8, 8, 8, 8);
    	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    	        tv.setTextColor(Color.BLACK);
    	        tv.setHighlightColor(Color.TRANSPARENT);
    	        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    	        tv.setLineSpacing(px, 1);
    	        tv.setPadding(0, 0, AppUtils.dpToPx(3, activity), 0);
    	        setClickableText(tv, line);
   	            contentContainer.addView(tv, params);
			}
		}
		// Shows the total before submission; onClick replaces it with "Result: x/y" after grading.
		scoreText.setText(String.valueOf(questionCount) + " Questions");
	}
	
	/**
	 * Compares trimmed text ignoring case. A slash in the expected answer lists alternatives: for
	 * "is/'s", both "is" and "'s" are accepted.
	 */
	private boolean isAnswerCorrect(String userAnswer, String correctAnswer)
	{
		String uA, cA;
		uA = userAnswer.trim();
		cA = correctAnswer.trim();
		if (cA.contains("/") == false)
			return uA.equalsIgnoreCase(cA);
		String[] parts = cA.split("\\/");
		for(String part: parts)
		{
			if (part.trim().equalsIgnoreCase(uA))
				return true;
		}
		return false;
	}
	
	/**
	 * Walks contentContainer's children in screen order and returns the points earned, marking
	 * each answer on screen as it goes. Each correct blank gives 1, each option group with the
	 * correct option chosen gives 1, and each correct box ticked in a group with the right number
	 * of ticks gives 1.
	 */
	private int gradeQuiz()
	{
		int point = 0;
		
		for (int i = 0; i < contentContainer.getChildCount(); i++)
		{
			View v = contentContainer.getChildAt(i);
			if (v instanceof TextView)
			{
				TextView tv = (TextView)v;
				if (tv.getText() instanceof Spannable) {
					SpannableString value = (SpannableString) tv.getText();
					ClickableWordSpan[] list = value.getSpans(0, value.length(), ClickableWordSpan.class);
					for (ClickableWordSpan s : list) {
						// s.label starts as the text before ^ in the marker and is replaced by
						// what the learner types in FillBlankSpan; correct blanks turn green and
						// the others red.
						if (isAnswerCorrect(s.label, s.definition.answer))
						{
							point++;
							s.color = Color.rgb(14, 153, 28);
						}
						else
						{
							s.color = Color.RED;							
						}
					}
					// The text is set again from a new builder so the view redraws with the spans'
					// new colors.
					tv.setText(new SpannableStringBuilder(value), BufferType.SPANNABLE);
				}
			}
			else if (v instanceof View && v.getTag() instanceof CheckGroup)
			{
				Object tag = v.getTag();
				if (tag instanceof CheckGroup)
				{ 
					int totalCount = 0;
					CheckGroup group = (CheckGroup) tag;
					for (CheckBox box: group.boxes)
					{
						if (box.isChecked())
							totalCount++;
					}
					
					// Ticking fewer or more boxes than correctCount scores nothing for the group;
					// grading goes on with the next question.
					if (totalCount < group.correctCount)
					{
						group.label.setText(Html.fromHtml(group.label.getTag().toString() + "<b><font color='#D4981B'>MISSING</font></b>"));
						continue;
					}
					else if (totalCount > group.correctCount)
					{
						group.label.setText(Html.fromHtml(group.label.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>"));
						continue;
					}
					else
					{
						// With exactly correctCount ticks, each ticked box earns a point only if
						// it is a correct one. Example: correctCount 2, one right and one wrong
						// tick gives 1 point, a check mark and a cross.
						for (CheckBox box: group.boxes)
						{
							if (box.isChecked() == false)
								continue;
							if (box.getTag(R.string.key_value1).toString().equalsIgnoreCase("1")) {
								point++;
								box.setText(Html.fromHtml(box.getText().toString() + "&nbsp;" + "<font color='#328D42'><b>&#10003;</b></font>"));								
							} else
								box.setText(Html.fromHtml(box.getText().toString() + "&nbsp;" + "<font color='#C20E10'><b>&#10007;</b></font>"));
						}
					}
				}			
			}
			else if (v instanceof EditText)
			{
				EditText edittext = (EditText)v;
				// The number and solution come from tags with their braces removed. An empty field
				// is marked missing and the break ends grading of all later children.
				String questionNumber = v.getTag(R.string.question_number).toString().replace("{", "");
				String answerData = v.getTag(R.string.question_solution).toString().replace("}", "");
				String label = edittext.getText().toString();
				int bgRes = R.drawable.correct_textview;
				if (label.trim().length() > 0)
				{
					if (answerData.trim().equalsIgnoreCase(label.trim())) {
						bgRes = R.drawable.correct_textview;
						point++;
					}
					else
					{
						bgRes = R.drawable.wrong_textview;
					}
					edittext.setBackgroundResource(bgRes);
				}
				else
				{
					edittext.setBackgroundResource(R.drawable.missing_textview);
					break;
				}
			}
			else if (v instanceof RadioGroup)
			{
				// The correct option is marked with a check whatever was chosen; a wrong chosen
				// option gets a cross. With nothing chosen, the label shows MISSING and scores
				// nothing.
				String questionNumber = v.getTag(R.string.question_number).toString();
				TextView tv = (TextView)v.getTag(R.string.options_question_view);
				RadioGroup opts = (RadioGroup) v;
				int selectedId = opts.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) opts.findViewById(selectedId);
				String labelText = "";
				if(rb != null)
				{
					if(rb.getTag().toString().equalsIgnoreCase("1") == false)
						labelText = tv.getTag().toString() + " <b><font color='#D40B13'>WRONG</font></b>";
					else
					{
						point++;
						labelText = tv.getTag().toString() + " <b><font color='#4DA844'>CORRECT</font></b>";
					}
				}
				else
				{
					labelText =  tv.getTag().toString() + " <b><font color='#B18735'>MISSING</font></b>";
				}
				tv.setText(Html.fromHtml(labelText));
				for(int j = 0; j < opts.getChildCount(); j++)
				{
					View child = opts.getChildAt(j);
					if (child instanceof RadioButton)
					{
						RadioButton rb1 = (RadioButton)child;
						if (rb1.getTag().toString().equalsIgnoreCase("1"))
							rb1.setText(Html.fromHtml(rb1.getText().toString() + "&nbsp;" + "<font color='#328D42'><b>&#10003;</b></font>"));
						else
						{
							if (rb1.isChecked())
								rb1.setText(Html.fromHtml(rb1.getText().toString() + "&nbsp;" + "<font color='#C20E10'><b>&#10007;</b></font>"));	
						}
					}
				}
			}
			else if (v instanceof TableLayout)
			{
				// Table cells are graded like blank lines. A wrong blank left empty stops grading
				// of that cell's remaining spans.
				TableLayout tbl = (TableLayout)v;
				
				for (int i1 = 0; i1 < tbl.getChildCount(); i1++) {
					View view = tbl.getChildAt(i1);
					if (view instanceof TableRow == false)
						continue;
					TableRow tableRow = (TableRow) view;

					for (int j = 0; j < tableRow.getChildCount(); j++) {
						if (tableRow.getChildAt(j) instanceof TextView == false)
							continue;
						TextView tv = (TextView) tableRow.getChildAt(j);
						if (tv.getText() instanceof Spannable) {
							SpannableString value = (SpannableString) tv.getText();
							ClickableWordSpan[] list = value.getSpans(0, value.length(), ClickableWordSpan.class);
							for (ClickableWordSpan s : list) {
								if (isAnswerCorrect(s.label, s.definition.answer))
								{
									point++;
									s.color = Color.rgb(14, 153, 28);
								}
								else
								{
									s.color = Color.RED;
									if (s.label.trim().length() <= 0)
										break;
								}
							}
							tv.setText(new SpannableStringBuilder(value), BufferType.SPANNABLE);
						}
					}
				}				
			}
		}
		quizSubmitted = true;
		return point;
	}

	/**
	 * isBookmarked returns "1" for a bookmarked lesson. Units other than 1 and 2 always show the
	 * empty icon and set favorite to false.
	 */
	private void updateFavoriteIcon() {
		String bookmark = "";
		if (lesson.unit == 1)
			bookmark = AppUtils.news3Db.isBookmarked(
					lesson.number, 1);
		else if (lesson.unit == 2)
			bookmark = AppUtils.news3Db.isBookmarked(
					lesson.number, 2);
		else
			bookmark = "";
		if (bookmark.equalsIgnoreCase("1")) {
			favorite = true;
			menu.getItem(1)
					.setIcon(
							getResources().getDrawable(
									R.drawable.favorite));
		} else {
			favorite = false;
			menu.getItem(1).setIcon(
					getResources().getDrawable(
							R.drawable.infavorite));
		}
	}
	
	/**
	 * Starts or finishes a recording depending on the button's tag. Without microphone permission
	 * it only asks for it and returns, so the learner must tap again after granting.
	 */
	public void toggleRecording(View view) {
    	try
    	{
    		if(AppUtils.hasPermissions(activity, Manifest.permission.RECORD_AUDIO) == false)
    		{
    			requestRecordPermission();
    			return;
    		}
    		// Stops any playback of the old recording first, so the player and the recorder never
    		// use the same file at once.
    		stopPlayback();
    		// The == test works because the tag is only ever set from the literals "0" and "1",
    		// which are the same interned strings; a tag built at run time would not match.
    		if (startRecordButton.getTag().toString() == "0") {
    			// Begin recording process
    			File recordfile = new File(activity.getExternalFilesDir(null), AppUtils.recordingPrefix + lesson.unit + "/" + lesson.number + ".c.3gp");
    			if (recordfile.exists())
    			{
    				// Only Yes starts recording over the existing file; No leaves the old
    				// recording as it is.
    				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
					builder.setTitle("Recording");
					builder.setMessage("Do you want to overwrite your old recording?");
					builder.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startRecording();
								}
							});
					builder.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {}
							});
					builder.setIcon(android.R.drawable.ic_dialog_dialer);
					builder.show();
    			}
    			else
    			{
    				startRecording();
    			}
    		} else {
    			// Stop recording process
    			highlightPlayRecording();
    			hasRecording = true;
    			recordTimer.stop();
    			startRecordButton.setText("Start Recording");
    			startRecordButton.setTag("0");
    			recorder.stop();
    			recorder.release();
    			recorder = null;
    			 
    			hasRecording = true;
    			Toast.makeText(activity, "Successful.", Toast.LENGTH_LONG).show();
    		}    		
    	}
        catch (Exception e) {
        	// On any failure the button and timer return to idle so the next tap starts a new
        	// recording.
        	startRecordButton.setTag("0");
			recordTimer.stop();
			startRecordButton.setText("Start Recording");
        	Toast.makeText(activity, "Error. Please try again.", Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Asks for RECORD_AUDIO with request code 1, and only when it is not already granted.
	 */
	private void requestRecordPermission() {
		String[] permissions = {
		        Manifest.permission.RECORD_AUDIO,
		};
		
		if (AppUtils.hasPermissions(activity, permissions) == false)
			ActivityCompat.requestPermissions(activity, permissions, 1);		
	}
	
	/**
	 * hasRecording is false while capturing, so play and stop-play taps are ignored until Finish.
	 * AMR_NB in a 3GPP container matches the ".c.3gp" name.
	 */
	private void startRecording() {
		try {
			dimPlayRecording();
			dimStopPlay();
			hasRecording = false;
			recordTimer.setBase(SystemClock.elapsedRealtime());
			recordTimer.start();
			startRecordButton.setText("Finish");
			startRecordButton.setTag("1");
			recorder = new MediaRecorder();
			 recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			 recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			 recorder.setOutputFile(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.recordingPrefix + lesson.unit + "/" + lesson.number + ".c.3gp");
			 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			 try {
				// If prepare throws, an alert is shown and start() still runs; its failure then
				// goes to the outer catch.
				recorder.prepare();
			} catch (IOException e) {
				// displays error alert
				AppUtils.showAlert(activity, e.getMessage());
			}
			 recorder.start();
			Toast.makeText(activity, "Recording...", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			AppUtils.showAlert(activity, e.getMessage() + "=Error. Please close this and record again.");
		}
	}
    
    /**
     * Does nothing unless a recording exists and is playing right now.
     */
    public void stopPlayRecording(View view) {
    	if (hasRecording == false)
    		return;
    	if (recordingPlaying == false)
    		return;
    	stopPlayback();
    	Toast.makeText(activity, "Stopped.", Toast.LENGTH_LONG).show();
    }    
    
    /**
     * The dim cyan color shows the control as inactive; the highlight methods set white.
     */
    private void dimStopPlay() {
    	stopPlayText.setTextColor(Color.rgb(126,237,235));
    }
    
    private void highlightStopPlay() {
    	stopPlayText.setTextColor(Color.rgb(255,255,255));
    }
    
	/**
	 * audioPaused true means not playing, and it flips on each tap. A local mp3 is preferred;
	 * otherwise the mp3 is streamed. The audio name is the archive name with ".zip" swapped for
	 * ".mp3", so "12.zip" plays as "12.mp3".
	 */
	private void toggleAudio() { 
		// if audio is in the SD card, use that file
		File file = new File(activity.getExternalFilesDir(null), AppUtils.evoaKey + "/" + audioFileName.replace(".zip", ".mp3"));
		if (file.exists()) {
			audioPaused = !audioPaused;
			if (!audioPaused) {             
				String externalPath = activity.getExternalFilesDir(null).getPath();
				try {
					// The local file is set and prepared synchronously only on the first play;
					// later taps just resume.
					if (audioPrepared == false)
					{
						audioPrepared = true;
						String fname = AppUtils.evoaKey + "/" + audioFileName.replace(".zip", ".mp3");
						mediaPlayer.setDataSource(externalPath + "/" + fname);
						mediaPlayer.prepare();
					}
					playButton.setBackgroundResource(R.drawable.pause);
					startPlayback();
				} catch (Exception e) {
					
				}
			} else {
			    playButton.setBackgroundResource(R.drawable.play);
				pauseAudio();
			}
		} else {
			// Checked before audioPaused flips, so being offline leaves the play state unchanged.
			if (AppUtils.isNetworkConnected(activity) == false) {
				AppUtils.showAlert(activity, "No Internet Available");
				return;
			}
			audioPaused = !audioPaused;
			if (!audioPaused) {
				try {
					if (audioPrepared == false)
					{
					    audioPrepared = true;
					    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					    mediaPlayer.setDataSource(audioUrl.replace(".zip", ".mp3"));
					    // Streaming prepares in the background; the waiting overlay stays up and
					    // the pause icon is set only once onPrepared fires and starts playback.
					    mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer player) {
								waitingLayout.setVisibility(View.INVISIBLE);
							    playButton.setBackgroundResource(R.drawable.pause);
							    startPlayback();
							}
					    });
					    mediaPlayer.prepareAsync();
					    waitingText.setText("Loading... Please wait");
					    waitingLayout.setVisibility(View.VISIBLE);
					    return;
					}
					playButton.setBackgroundResource(R.drawable.pause);
					startPlayback();
				} catch (Exception e) {
			    	// A failed stream setup only hides the overlay; audioPrepared is already true
			    	// at this point.
			    	waitingLayout.setVisibility(View.INVISIBLE);
				}
			} else {
			    playButton.setBackgroundResource(R.drawable.play);
				pauseAudio();
	    	
			}
		}
	}
	
	/**
	 * The seek bar's listener and max are set only on the view's first start; the max is the
	 * duration at that moment, in milliseconds.
	 */
	private void startPlayback() {
		playButton.setBackgroundResource(R.drawable.pause);
		// Creates a player only if mediaPlayer is null; the normal path reuses the one made in
		// onCreateView.
		initPlayer();
		mediaPlayer.start();
		duration = mediaPlayer.getDuration();
		currentPosition = mediaPlayer.getCurrentPosition();
		if (seekBarInitialized == 0)
		{
			seekBar.setMax((int) duration);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    	@Override
		        public void onStopTrackingTouch(SeekBar seekBar) {
		        }

		        @Override
		        public void onStartTrackingTouch(SeekBar seekBar) {
		        }

		        @Override
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        	if(mediaPlayer != null && fromUser)
		        		mediaPlayer.seekTo(progress);
		        }
		    }); 
			seekBarInitialized = 1;
		}
		seekBar.setEnabled(true); 
		this.seekBar.setProgress((int) currentPosition);
		// Starts the 100 ms position updates for the seek bar.
		handler.postDelayed(progressUpdater, 100);
	}

	private void pauseAudio() {
		mediaPlayer.pause();
	}
	
    /**
     * Clears the old zip so the download can write to the same destination.
     */
    private void deleteDownloadedFile() {
		File file = new File(activity.getExternalFilesDir(null), AppUtils.evoaKey + "/" + audioFileName);
		if (file.exists()) {
			file.delete();
		}    
    }
	
    /**
     * Queues the lesson zip unless a pending, running or paused download already has the same file
     * name. A thread then polls its progress into progressText, and DownloadCompleteReceiver
     * unzips the file when it finishes.
     */
    private void startDownload() {
		if (AppUtils.isNetworkConnected(activity) == false) {
			AppUtils.showAlert(activity, "Network unavailable!");
			return;
		}

		deleteDownloadedFile();
		progressText.setVisibility(View.VISIBLE);

		// check if the file is already being downloaded
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_PENDING
				| DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
		Cursor cur = downloadManager.query(query);
		int col = cur.getColumnIndex(DownloadManager.COLUMN_URI);
		cur.moveToFirst();
		boolean downloadRunning = false;
		while (cur.isAfterLast() == false) {
			// Once a match is found, downloadRunning stays true for the rest of the cursor.
			if (downloadRunning == true
					|| audioFileName
							.equalsIgnoreCase(
									AppUtils.getFileName(cur
											.getString(col))))
				downloadRunning = true;
			else
				downloadRunning = false;
			cur.moveToNext();
		}
		cur.close();

		// queue downloading
		if (downloadRunning == false) {
			Uri uri = Uri.parse(audioUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
					| DownloadManager.Request.NETWORK_MOBILE); // enables download on WIFI and mobile data
			request.setAllowedOverRoaming(false);
			request.setTitle("American English"); // set app title
			request.setDescription("Downloading audio"); // displays description in the notification bar
			request.setDestinationInExternalFilesDir(activity, null, AppUtils.evoaKey + "/" + audioFileName); 
			downloadId = downloadManager.enqueue(request);
			// Polls the download by id until it succeeds, fails or disappears. UI updates go
			// through runOnUiThread because this runs off the main thread.
			new Thread(new Runnable() { // start downloading in a new thread
				@Override
				public void run() {
					boolean downloading = true;
					while (downloading) {
						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(downloadId);

						Cursor cursor = downloadManager.query(q);
						if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
							int bytesDownloaded = cursor.getInt(cursor
									.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							int bytesTotal = cursor
									.getInt(cursor
											.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

							int status = cursor.getInt(cursor
									.getColumnIndex(DownloadManager.COLUMN_STATUS));
							// stop polling once the download has finished or failed
							if (status == DownloadManager.STATUS_SUCCESSFUL
									|| status == DownloadManager.STATUS_FAILED) {
								downloading = false;
							}
							if (bytesTotal > 0) {
								// The long literal keeps the product from overflowing int on large
								// files. Example: 512000 of 2048000 bytes gives 51200000 / 2048000
								// = 25%.
								downloadProgress = (int) (bytesDownloaded * 100l / bytesTotal);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressText.setText(String
												.valueOf(downloadProgress) + "%");
									}
								});
							}
						} else {
							// the download was removed
							downloading = false;
						}
						cursor.close();
					}
				}
			}).start();
		} else
			AppUtils.showAlert(activity, "The file is being downloaded.");
	}
    
	@Override
	public void onPause() {
		super.onPause();
		// Stops the position updates while the fragment is not visible; onResume restarts them if
		// audio is still playing.
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
        try
		{
	        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) 
	        {
	            // Restores the last known position before the updates resume.
	            this.seekBar.setProgress((int) currentPosition);
	            handler.postDelayed(progressUpdater, 100);
	        }
		} catch (Exception ex) {
			
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the lesson player, any recorder still open, the recording player and the
		// sentence player, because each view creation makes new ones.
		seekBar = null;
		if (mediaPlayer != null) 
		{ 
			if (mediaPlayer.isPlaying() == true)
			{
				mediaPlayer.stop();
			}
			mediaPlayer.release(); 
			mediaPlayer = null;
		}
		// A recording, the recording's playback or a sentence still running ends with the view.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		stopPlayback();
		if (sentencePlayer != null)
			sentencePlayer.release();
		sentencePlaying = false;
		// Pairs with the registerReceiver call in onCreateView.
		activity.unregisterReceiver(downloadReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	/**
	 * LinkMovementMethod sends taps on the text to its ClickableSpans, which is how
	 * FillBlankSpan.onClick runs.
	 */
	private void setClickableText(TextView view, String input)
	{
		view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(buildClickableSpans(input), BufferType.SPANNABLE);
	}
	
	/**
	 * Returns the display width in pixels, used to size script images.
	 */
	private int getScreenWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
	
	// pads the answer with underscores or cuts it to the blank's length
	final String fitLength(String value, int targetLength) {
		// The result length always equals targetLength: fitLength("go", 5) gives "go___" and
		// fitLength("running", 5) gives "runni". A fixed length keeps the blank's start and end
		// valid after an answer is written in.
		String trimmed = value.trim(), newText = trimmed;
		int length = trimmed.length(), diff;
		if (length >= targetLength) {
			return trimmed.substring(0, targetLength);
		} else
			diff = targetLength - value.trim().length();
		for (int i = 0; i < diff; i++) 
			newText += "_";
		return newText;
	}
	
	/**
	 * Gives one underscore per character of the whole marker, braces and caret included:
	 * "{go^went}" becomes nine underscores.
	 */
	private String makeUnderscores(String value) {
		String newText =  "";
		for (int i = 0; i < value.length(); i++) 
			newText += "_";
		return newText;
	}

	/**
	 * Removes <b> tags, then replaces each {label^answer} marker with text of the same length and
	 * puts a FillBlankSpan over it. Because every replacement keeps the length, positions found in
	 * text stay valid in contentBuilder. Example: "I {go^went} home" has the marker at 2 to 11,
	 * with answer "went", label "go" and a 9-character blank. Each marker needs a ^.
	 */
	private SpannableStringBuilder buildClickableSpans(String html)
	{
		String text = html;
		text = text.replace("<b>", "");
		text = text.replace("</b>", "");
		contentBuilder = new SpannableStringBuilder(text);
	    int start = text.indexOf("{");
	    while (start != -1) {
	        int end = text.indexOf("}", start);
	        FillBlankSpan span = null;
	        end += 1;
	        // end was moved one past the closing brace, so word includes both braces.
	        String word = text.substring(start, end);
	        
	        String answer = word.split("\\^")[1].trim().replace("}", "");
	        String label = word.split("\\^")[0].trim().replace("{", "");
	        
	        String underscores = "";
	        if(getArguments().getBoolean("PassedTest") == false)
	        {
		        underscores = makeUnderscores(word);
		        contentBuilder = contentBuilder.replace(start, end, underscores);
	        }
	        else
	        {
	        	
	        	// With PassedTest set, the answer is shown in place of the blank, fitted to the
	        	// marker's length like a typed answer.
	        	contentBuilder = contentBuilder.replace(start, end, fitLength(answer, word.length()));
	        }
        	// The range keeps the answer and the blank's start and end in the view's text;
        	// FillBlankSpan writes the learner's answer into exactly this range.
        	BlankRange range = new BlankRange(answer, start, end);
        	questionCount += 1;
	        span = new FillBlankSpan(this, range, label, word.length());

	        contentBuilder.setSpan(span,
	                start,
	                end,
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // The next search starts after this marker in the original text, which has the same
	        // positions as the builder.
	        start = text.indexOf("{", end);
	    }
	    return contentBuilder;
	}	
	
	/**
	 * The broadcast comes for any finished download, so the receiver checks only the id stored in
	 * downloadId.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId); // filter by id which is stored
													// in the variable
													// downloadId
				Cursor c = downloadManager.query(query);
				if (c.moveToFirst()) { // if stored in SD card and unzip
					handleDownloadResult(c);
				}
			}
		}
	}
	
	/**
	 * Only a successful download goes on. The zip is unzipped into the evoaKey folder and deleted
	 * only if unzipping succeeds; any other status shows one generic error.
	 */
	private void handleDownloadResult(Cursor c) {
		String filePath, statusText;
		int reason;
		int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
		switch (status) {
		case DownloadManager.STATUS_PAUSED:
			statusText = "STATUS_PAUSED";
			break;
		case DownloadManager.STATUS_PENDING:
			statusText = "PENDING";
			break;
		case DownloadManager.STATUS_RUNNING:
			statusText = "RUNNING";
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			statusText = "Download Complete.";
			break;
		case DownloadManager.STATUS_FAILED:
			statusText = "FAILED";
			break;
		default:
			statusText = "";
			break;
		}
		
		if(statusText.equalsIgnoreCase("download complete.") == false)
		{
			AppUtils.showAlert(activity, "Download error. Please try again later.");	
			return;
		}

		try {
			// unzip the audio file to extract to evoa folder
			filePath = AppUtils.evoaKey + "/" + audioFileName; // original file path before unzipping

			// unzip file
			if (AppUtils.unzipFile(activity, filePath, AppUtils.evoaKey)) {
				// delete original file
				File file = new File(activity.getExternalFilesDir(null), filePath);
				file.delete();
				
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppUtils.showAlert(activity, "Download Complete.");
					}
				});
				
				return;
				
			} else
				AppUtils.showAlert(activity, "Error when generating audio files on your device. Please check device's storage and try to download again.");
		} catch (Exception ex) {
		}
	}
	
	/**
	 * One sentence clip can play at a time, shared by all audio buttons. While one plays, taps on
	 * buttons still reading "Tap to Listen" are ignored, and a tap on the button reading "Stop"
	 * stops it. A missing file asks for the download first.
	 */
	public void playSentenceAudio(String filename, final Button button)
	{
		try
		{
			if(sentencePlaying)
			{
				if( button.getText().toString().equalsIgnoreCase("Tap to Listen") )
					return;
				if(sentencePlayer != null  &&  sentencePlayer.isPlaying()) 
				{
					sentencePlayer.stop();
					sentencePlaying = false;
					button.setText("Tap to Listen");
				}
				return;
			}
			filename = AppUtils.evoaKey + "/" + filename;
			File file = new File(activity.getExternalFilesDir(null), filename);
			if(file.exists())
			{					
				sentencePlaying = true;
				if(button != null)
					button.setText("Stop");
				// MediaPlayer.create returns null when the file cannot be opened; the start() call
				// then throws and the catch resets the button.
				sentencePlayer = MediaPlayer.create(activity, Uri.parse(activity.getExternalFilesDir(null).getPath() + "/" + filename));
				sentencePlayer.start();
				sentencePlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						// On natural completion the player is released and the button returns to
						// "Tap to Listen".
						sentencePlaying = false;
						player.release();
						if(button != null)
						{
							button.setEnabled(true);
							button.setText("Tap to Listen");
						}
					}
				});
			}
			else
			{
				AppUtils.showAlert(activity, "Please download audios before listening.");
			}
		}
		catch(Exception e)
		{
			sentencePlaying = false;
			if(button != null)
			{
				button.setEnabled(true);
				button.setText("Tap to Listen");
			}
		}
	}
	
	/**
	 * Seven distinct speaker colors for indexes 0 to 6; any index from 7 up gets the same color as
	 * index 5.
	 */
	private String colorForIndex(int i) {
		if (i == 0)
			return "#4B95FE";
		else if (i == 1)
			return "#25B63D";
		else if (i == 2)
			return "#C98F28";
		else if (i == 3)
			return "#D94712";
		else if (i == 4)
			return "#CA39D1";
		else if (i == 5)
			return "#7E58DE";
		else if (i == 6)
			return "#DB6A93";
		else
			return "#7E58DE";
	}
	
	public interface ConversationListener {
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.download_btn:
			// Checks for the unzipped mp3, not the zip, to decide whether to ask before
			// downloading again.
			String path = AppUtils.evoaKey + "/" + audioFileName.replace(".zip", ".mp3");
			File file = new File(activity.getExternalFilesDir(null), path);
			if (file.exists()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
						.setTitle("Download")
						.setMessage("Audio has been downloaded. Do you want to download again?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										startDownload();
									}
								})
						.setNegativeButton(android.R.string.no, null);
				builder.show();
			} else
				startDownload();
			break;
		case R.id.play_btn:
			toggleAudio();
			break;			
		case R.id.recordTime:
			onChronometerClick(view);
			break;
		case R.id.txtPlayRecording:
			togglePlayRecording(view);
			break;
		case R.id.txtStartRecording:
			toggleRecording(view);
			break;
		case R.id.txtStopPlayRecording:
			stopPlayRecording(view);
			break;
		case R.id.relTab1Selector:
			selectTab(0);
			break;
		case R.id.relTab2Selector:
			selectTab(1);
			break;
		case R.id.relTab3Selector:
			selectTab(2);
			break;
		case R.id.submit_btn:
			// The quiz can be graded only once per build, since gradeQuiz sets quizSubmitted and
			// marks the answers in place.
			if (quizSubmitted == true)
			{
				AppUtils.showAlert(activity, "You've submitted your quiz.");
				return;
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
			.setTitle("Quiz")
			.setMessage("Do you want to submit?")
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The score is shown against questionCount, which counts every blank, option
					// group and expected correct box.
					int result = gradeQuiz();					
					scoreText.setText("Result: " + String.valueOf(result) + "/" + String.valueOf(questionCount));
				}
			})
			.setIcon(android.R.drawable.ic_dialog_info);
			alert.show();
			break;
		default:
			break;
		}
	}

	private void showDictionary() {
		// Opens the dictionary dialog with an empty starting word.
		WordMeaningDialog dialog = new WordMeaningDialog(activity, "");
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_bookmark:
			if (favorite)
				setFavorite(false);
			else
				setFavorite(true);
			return true;
		case R.id.action_dict:
			showDictionary();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * A tap on the timer acts the same as a tap on the record button.
     */
    public void onChronometerClick(View view) {
    	toggleRecording(view);
    }
	
    /**
     * Plays or pauses the saved recording. Play after a pause builds a new player and starts from
     * the beginning. The flag flips only after the start succeeded or a pause was done.
     */
    public void togglePlayRecording(View view) {
    	try
    	{
    		if (hasRecording == false)
    			return;
    		File recordfile = new File(activity.getExternalFilesDir(null), AppUtils.recordingPrefix + lesson.unit + "/" + lesson.number + ".c.3gp");
    		if (recordfile.exists() == true)
    		{
    			if (recordingPlaying == true) {
    				playRecordingText.setText("Play");
    				if (recordingPlayer != null)
    					recordingPlayer.pause();
    			} else {
    				playRecordingText.setText("Pause");
    				recordingPlayer = new MediaPlayer();
    				recordingPlayer.setLooping(false);
    				highlightStopPlay();
    				// Reaching the end releases the player and resets the controls through
    				// stopPlayback.
    				recordingPlayer.setOnCompletionListener(new OnCompletionListener() {
    					public void onCompletion(MediaPlayer player) {
    						stopPlayback();
    					}
    				});
    				try {
    					recordingPlayer.setDataSource(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.recordingPrefix + lesson.unit + "/" + lesson.number + ".c.3gp");
    					recordingPlayer.prepare();
    					recordingPlayer.start();
    					Toast.makeText(activity, "Playing your recording...", Toast.LENGTH_LONG).show();
    				} catch (IOException e) {
    					// Nothing plays: the player goes and the controls show stopped.
    					recordingPlayer.release();
    					recordingPlayer = null;
    					stopPlayback();
    					return;
    				}
    			}
    			recordingPlaying = !recordingPlaying;
    		}
    		else
    			AppUtils.showAlert(activity, "Record file missing!");
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    private void dimPlayRecording() {
    	playRecordingText.setTextColor(Color.rgb(126,237,235));
    }
    
    private void highlightPlayRecording() {
    	playRecordingText.setTextColor(Color.rgb(255,255,255));
    }

    /**
     * Used before recording, on stop, at completion and in onDestroyView. It ends any recording
     * playback and resets the label and flags to stopped.
     */
    private void stopPlayback() {
		if (recordingPlayer != null) {
			recordingPlayer.stop();
			recordingPlayer.release();
			recordingPlayer = null;
		}
		playRecordingText.setText("Play");
		recordingPlaying = false;
		dimStopPlay();
    }
	
	/**
	 * Moves the ViewFlipper from currentTab to the chosen tab with one showNext or showPrevious,
	 * relying on the flipper wrapping at its ends. From tab 0 to tab 2, showPrevious wraps from
	 * child 0 to child 2. Only the chosen tab's underline stays visible.
	 */
	public void selectTab(int tab)
	{
		tab1Line.setVisibility(View.INVISIBLE);
		tab2Line.setVisibility(View.INVISIBLE);
		tab3Line.setVisibility(View.INVISIBLE);
		
		if(tab==0)
        {
        	tab1Line.setVisibility(View.VISIBLE);
        	if(currentTab==1)
        	{
            	viewFlipper.showPrevious();
        	}
        	else if(currentTab==2)
        	{
            	viewFlipper.showNext();
        	}
            currentTab= 0;
        }
        else if(tab==1)
        {
        	tab2Line.setVisibility(View.VISIBLE);       
        	if(currentTab==0)
        	{
            	viewFlipper.showNext();
        	}
        	else if(currentTab==2)
        	{
            	viewFlipper.showPrevious();
        	}
        	currentTab= 1;        	
        }
        else if(tab==2)
        {
        	tab3Line.setVisibility(View.VISIBLE);
        	if(currentTab==0)
        	{
            	viewFlipper.showPrevious();
        	}
        	else if(currentTab==1)
        	{
            	viewFlipper.showNext();
        	}
        	currentTab= 2;        	
        }
	}
	
	/**
	 * One checkbox question: correctCount is how many boxes must be ticked, label is the question
	 * TextView whose tag holds its raw HTML, and boxes are in script order.
	 */
	private class CheckGroup  
	{
		public String answer;
		public int correctCount;
		public TextView label;
		public ArrayList<CheckBox> boxes;
	}
	
    /**
     * Shows a progress dialog while deleteAudioArchive runs in the background and dismisses it
     * when done; an error is shown only if the dialog exists.
     */
    private class PrepareDataTask extends AsyncTask<String, Void, String> {
    	ProgressDialog progressDialog;
    	
        protected String doInBackground(String... params) {
			try {
	            deleteAudioArchive();
	            return "ok";				
			} catch (final Exception e) {
		        activity.runOnUiThread(new Runnable() {
					public void run() {
						if(progressDialog != null)
						{
							progressDialog.dismiss();
							AppUtils.showAlert(activity, e.getMessage());
						}			        	
					}
		        });
			}
			return "ok";
        }

        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	if(progressDialog != null)
        	{
        		progressDialog.dismiss();
        	}
        }

        protected void onProgressUpdate(Void... voids) {
        }

        protected void onPreExecute() 
        {
        	progressDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            progressDialog.setMessage("Preparing data...");
            progressDialog.show();
        }
    }
}

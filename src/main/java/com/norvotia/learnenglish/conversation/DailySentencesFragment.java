/*
 * Runs a word-ordering exercise for one topic: sentences are read from a text asset, the words of
 * the current sentence are shuffled into tappable chips in a source row, and the user taps them
 * into a target row in order. Tapping a source chip hides it and appends a matching target chip,
 * while tapping a target chip shows the hidden source chip again and rebuilds the target row. When
 * no source chip is left visible, the joined target text is compared case-insensitively with the
 * sentence's words joined without spaces. A match locks input and advances the saved progress
 * index, and passing the last sentence records the next topic order. The fields currentIndex,
 * sentences, sourceWords and locked carry this state between the click handlers.
 */
package com.norvotia.learnenglish.conversation;

import android.animation.Animator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.Sentence;

import java.util.ArrayList;
import java.util.Collections;

import org.apmem.tools.layouts.FlowLayout;

public class DailySentencesFragment extends Fragment implements View.OnClickListener {

	private androidx.fragment.app.FragmentActivity activity;
	/**
	 * Read from the fragment arguments; on finishing the last sentence, topicOrder+1 is saved as
	 * the sentence-building progress.
	 */
	private int topicOrder=0;
	/**
	 * Names both the sentence asset file and the prefix of each audio asset.
	 */
	private String topicId="";
	private ListView	sentenceList;
	private Button clearButton;
	private Button nextButton;
	private Button backButton;
	private TextView infoText;
	private FlowLayout targetLayout;
	private FlowLayout sourceLayout;
	private TextView emptyTargetText;
	private ImageButton pronounceButton;
	private ArrayList<Sentence> sentences = null;
	/**
	 * Set only after a correct answer, so chip taps and Clear do nothing until loadCurrentSentence
	 * resets it for the next sentence.
	 */
	private boolean locked = false;
	/**
	 * Restored from saved progress in onCreateView and advanced only by showResult on a correct
	 * answer.
	 */
	private int currentIndex = 0;
	/**
	 * Shuffled once per sentence in loadCurrentSentence; Clear rebuilds the source row from this
	 * list, so it restores the same order rather than reshuffling.
	 */
	private ArrayList<String> sourceWords;
	private Boolean showingInfo = false;
	private boolean paused = false;
	private com.google.android.gms.ads.AdView adView;
	/**
	 * Replaced in loadSentences by size-1 before any comparison reads it; an empty sentence list
	 * gives -1, so every saved index counts as completed.
	 */
	private int lastIndex = 205;
	
	public interface SentenceCallback {
	}

	private DailySentencesFragment.SentenceCallback callback;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a context that is not a FragmentActivity throws ClassCastException here.
		this.activity = (androidx.fragment.app.FragmentActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void addSourceChip(String text, FlowLayout layout) {
		TextView textView = new TextView(activity);
		
		// Every reader of a chip trims its text, so this padding widens one- and two-letter chips
		// on screen without reaching the answer check; "a" is shown as "  a  " but read back as
		// "a".
		String display = text.trim();
		//padding
		if (display.length()==1) {
			display = "  " + display + "  ";
		} else if (display.length()==2) {
			display = " " + display + " ";
		} 
		
		textView.setText(display);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		textView.setTextColor(Color.rgb(255, 255, 255));
		textView.setIncludeFontPadding(false);
		textView.setPadding(22,20,22,20);
		textView.setBackgroundResource(R.drawable.button5);
		FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 10, 0, 0);
		textView.setLayoutParams(layoutParams);
		textView.setGravity(Gravity.CENTER);
		textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onSourceChipClicked((TextView) v);
            	
            }
        });
		layout.addView(textView);
	}
	
	/**
	 * Styled the same as a source chip; animate is true only for a freshly tapped word, and the
	 * target row rebuild passes false so existing chips do not flip again.
	 */
	private void addTargetChip(String text, FlowLayout layout, Boolean animate) {
		TextView textView = new TextView(activity);
		
		String display = text.trim();
		//padding
		if (display.length()==1) {
			display = "  " + display + "  ";
		} else if (display.length()==2) {
			display = " " + display + " ";
		} 
		
		textView.setText(display);
		
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		textView.setTextColor(Color.rgb(255, 255, 255));
		
		textView.setIncludeFontPadding(false);
		textView.setPadding(22,20,22,20);
		textView.setBackgroundResource(R.drawable.button5);
		FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 10, 0, 0);
		textView.setLayoutParams(layoutParams);
		textView.setGravity(Gravity.CENTER);
		textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onTargetChipClicked((TextView) v);
            	
            }
        });
		layout.addView(textView);
		if (animate) { 
			YoYo.with(Techniques.FlipInX)
			.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
			.interpolate(new AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(500)
			.repeat(0)
			.playOn(textView);
		}
	}
	
	/**
	 * Pairs the enabled state with a background so a disabled button also looks disabled.
	 */
	private void setButtonEnabled(Button button, boolean enabled) {
		button.setEnabled(enabled);
		button.setBackgroundResource(enabled?R.drawable.correctbutton:R.drawable.disablenavbutton);
	}
	
	/**
	 * Joins trimmed chip texts with no separator, e.g. chips "How", "are", "you" give "Howareyou",
	 * matching how onSourceChipClicked builds the expected answer.
	 */
	private String getAnswer() {
		String result="";
		for(int i = 0; i < this.targetLayout.getChildCount(); i++) {
		    View v = this.targetLayout.getChildAt(i);
		    if (v instanceof TextView) {
		    	TextView text = (TextView) v;
		    	result = result + text.getText().toString().trim();
		    }
		}
		return result;
	}
	
	/**
	 * Counts only visible chips, since tapped source chips are hidden rather than removed; an
	 * empty row also returns true.
	 */
	private Boolean isSourceEmpty() {
		for(int i = 0; i < this.sourceLayout.getChildCount(); i++) {
		    View v = this.sourceLayout.getChildAt(i);
		    if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
		    	return false;
		    }
		}
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_daily_sentences, container, false);
		((MainActivity)activity).setActionBarTitle("Sentences");
		topicOrder = getArguments().getInt("topic_order");
		topicId = getArguments().getString("topic_id");
		sentenceList = view.findViewById(R.id.lstList);
		clearButton = view.findViewById(R.id.btn_clear);
		nextButton = view.findViewById(R.id.btn_next);
		backButton = view.findViewById(R.id.btnBack);
		clearButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		infoText = view.findViewById(R.id.text_info);
		targetLayout = view.findViewById(R.id.flowTarget);
		sourceLayout = view.findViewById(R.id.flowSource);
		emptyTargetText = view.findViewById(R.id.textEmptyTarget);
		pronounceButton = view.findViewById(R.id.btnPronounce);
		pronounceButton.setOnClickListener(this);
		// The saved index is read before loadSentences, but the completion test below needs the
		// lastIndex that loadSentences computes, so these two steps must stay ahead of it.
		this.currentIndex = AppUtils.getSentenceBuildingIndex(activity);
		loadSentences();
		
		// Saved progress past the last sentence shows only the completion message and Back, and no
		// sentence is loaded.
		if (this.currentIndex>lastIndex) {
			infoText.setTextColor(Color.parseColor("#25E535"));
		
			setButtonEnabled(nextButton, false);
			setButtonEnabled(clearButton, false);
			pronounceButton.setEnabled(false);
			
			View targetPanel = view.findViewById(R.id.relTarget);
			targetPanel.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		    clearButton.setVisibility(View.INVISIBLE);
		    pronounceButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.VISIBLE);
			infoText.setText("You have completed all the sentences.");
		} else {
			loadCurrentSentence();
		}
		setupAd(view);
		return view;
	}
	
	/**
	 * Any failure while building the banner hides it; NoClassDefFoundError is an Error, not an
	 * Exception, so it needs its own catch for the ad library being absent at runtime.
	 */
	private void setupAd(View view) {
		try {
			LinearLayout adContainer = view.findViewById(R.id.adViewContainer);
		
			adView = new com.google.android.gms.ads.AdView(activity);
			// This is the ad unit id for a BANNER ad
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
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
		
			// Shown before loading; the listener hides it again if the load fails.
			adView.setVisibility(View.VISIBLE);
		
			adContainer.addView(adView);
		
			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		
			com.google.android.gms.ads.AdSize adSize = AppUtils.getAdSize(activity);
			adView.setAdSize(adSize);
		
			// Start loading the ad.
			adView.loadAd(adRequest);
			
		} catch(NoClassDefFoundError e) {
			if (adView != null) adView.setVisibility(View.GONE);
		} catch(java.lang.Exception e) {
			if (adView != null) adView.setVisibility(View.GONE);
		} 
	}

	/**
	 * Each asset line is read as "id|sentence". Blank lines, lines without a bar and lines
	 * starting with "//" are skipped. A kept line must have a numeric id, otherwise parseInt
	 * throws; empty text after the bar gives no sentence.
	 */
	private void loadSentences() {
		// Each piece returned by AppUtils.splitSentences that splitWords breaks into at least two
		// words becomes its own Sentence with the line's id, so several entries can share one id
		// and one audio file.
		String text = AppUtils.readAssetText(activity, "database/speaking/" + this.topicId + ".txt");
		String[] lines = text.split("\n");
		sentences =  new ArrayList<Sentence>();
		for(String line: lines){
			if (line.trim().length()>0 && line.contains("|") && line.trim().startsWith("//")==false) {
				// The -1 limit keeps a trailing empty field, so "12|" still has an index 1 and
				// yields empty text instead of an index error.
				String sentence = line.trim().split("\\|", -1)[1].trim();
				int id = Integer.parseInt(line.trim().split("\\|")[0].trim());
				for (String smallSentence:AppUtils.splitSentences(sentence)) {
					ArrayList<String> list = AppUtils.splitWords(smallSentence);
					if (list.size()>=2) {
						sentences.add(new Sentence(id, smallSentence, "", ""));
					}
				}
			}
		}
		this.lastIndex = sentences.size()-1;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_clear:
				if (! locked) {
					// The source row is empty only after a full wrong answer, when the result text
					// is still up, so only then is it hidden.
					if (isSourceEmpty()) {
						hideFeedback();
					}
					emptyTargetText.setVisibility(View.VISIBLE);
					// Clearing the target and rebuilding the source from sourceWords returns every
					// word to a visible source chip.
					targetLayout.removeAllViews();
					populateSource();
				}
				break;
			case R.id.btn_next:
				goToNext();
		        break;
			case R.id.btnBack:
				getParentFragmentManager().popBackStack();
		        break;
			case R.id.btnPronounce:
				playAudio();
		}
	}
	
	private void highlightCorrect() {
		for(int i = 0; i < this.targetLayout.getChildCount(); i++) {
		    View v = this.targetLayout.getChildAt(i);
		    if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
		    	v.setBackgroundResource(R.drawable.button4);
		    }
		}
	}
	
	/**
	 * Every child of the target row gets the wrong-answer background, whatever its type or
	 * visibility.
	 */
	private void highlightWrong() {
		
		for(int i = 0; i < this.targetLayout.getChildCount(); i++) {
		    View v = this.targetLayout.getChildAt(i);
		    if (v instanceof TextView) {
		    	int visibility = v.getVisibility();
		    }
	    	v.setBackgroundResource(R.drawable.button3);
		}
	}
	
	/**
	 * Used for both CORRECT and WRONG; showingInfo lets a later target tap know the message must
	 * be hidden.
	 */
	private void showCorrectFeedback() {
		showingInfo = true;
		infoText.setVisibility(View.VISIBLE);
		YoYo.with(Techniques.RotateInDownLeft)
		.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
		.interpolate(new AccelerateDecelerateInterpolator())
		.delay(0)
		.duration(700)
		.repeat(0)
		.playOn(infoText);
	}
	
	/**
	 * The text is cleared only after the rotate-out animation ends, so it does not go blank while
	 * still moving.
	 */
	private void hideFeedback() {
		showingInfo = false;
		YoYo.with(Techniques.RotateOutUpRight)
		.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
		.interpolate(new AccelerateDecelerateInterpolator())
		.delay(0)
		.duration(400)
		.repeat(0)
		.withListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				new Handler().post(new Runnable() {

		            @Override
		            public void run() {
		            	infoText.setText("");
		            }
		        });
				
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
		})
		.playOn(infoText);
	}
	
	/**
	 * currentIndex was already advanced by showResult, and Next is enabled only after a correct
	 * answer that is not the last, so this loads the following sentence.
	 */
	private void goToNext() {
	    	loadCurrentSentence();
	}
	
	private MediaPlayer mediaPlayer;
	/**
	 * The button stays disabled until playback completes or fails, which keeps one player at a
	 * time; each player is released in its completion listener or in the catch.
	 */
	private void playAudio() {
		try {
			pronounceButton.setEnabled(false);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	            	pronounceButton.setEnabled(true);
	        		mp.release();
	            }
	        });
			// The name joins topic and sentence id, e.g. topic "t1" and id 12 give
			// "database/speaking_audios/t1.12.mp3".
			AssetFileDescriptor descriptor = activity.getAssets().openFd("database/speaking_audios/" + this.topicId + "." + sentences.get(currentIndex).id + ".mp3");
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			// The player keeps its own reference after setDataSource, so the descriptor is closed
			// before prepare.
			descriptor.close();
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			pronounceButton.setEnabled(true);
			if (mediaPlayer != null) mediaPlayer.release();
		}
	}
	
	private void populateSource() {
		sourceLayout.removeAllViews();
		for (String word: this.sourceWords) {
			addSourceChip(word, this.sourceLayout);
		}
	}
	
	/**
	 * Resets the lock, disables Next and hides feedback before building new chips, so no state
	 * from the previous sentence carries over.
	 */
	private void loadCurrentSentence() {
		this.locked = false;
		setButtonEnabled(nextButton, false);
		hideFeedback();
		this.sourceWords = AppUtils.splitWords(this.sentences.get(currentIndex).text);
		Collections.shuffle(this.sourceWords);
		targetLayout.removeAllViews();
		emptyTargetText.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.INVISIBLE);
		populateSource();
	}
	
	/**
	 * With three sentences lastIndex is 2; a correct answer at index 2 makes currentIndex 3, which
	 * passes lastIndex, so the next topic order is saved and the saved index is reset to 0 for
	 * that topic.
	 */
	private void showResult(Boolean correct) {
		infoText.setVisibility(View.VISIBLE);
		if (correct) {
			infoText.setTextColor(Color.parseColor("#25E535"));
			infoText.setText("CORRECT");
			showCorrectFeedback();
			this.currentIndex = this.currentIndex + 1;
			AppUtils.saveSentenceBuildingIndex(activity, this.currentIndex);
			if (this.currentIndex>lastIndex) {
				AppUtils.saveSentenceBuilding(activity, this.topicOrder+1);
				AppUtils.saveSentenceBuildingIndex(activity, 0);
				infoText.setText("You have completed all the sentences.");
				backButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
			    clearButton.setVisibility(View.INVISIBLE);
			} else {
				setButtonEnabled(nextButton, true);
			}
		} else {
			infoText.setTextColor(Color.parseColor("#FFB23D"));
			infoText.setText("WRONG");
			showCorrectFeedback();
		}
	}
	
	/**
	 * The tapped chip is hidden, the texts of the still-visible target chips are collected, and
	 * the row is rebuilt from them so hidden chips never linger in getAnswer.
	 */
	private void onTargetChipClicked(TextView chip) {
		if (locked) return;
		
		if (this.showingInfo) {
			hideFeedback();
		}
		String text = chip.getText().toString().trim();
		
		// Matching is case-insensitive on trimmed text and stops at the first hidden match, so for
		// a repeated word either hidden copy may come back.
		restoreSourceChip(text);
		chip.setVisibility(View.INVISIBLE);
		ArrayList<String> targetWords = new ArrayList<String>();
		for(int i = 0; i < this.targetLayout.getChildCount(); i++) {
		    View v = this.targetLayout.getChildAt(i);
		    if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
		    	TextView targetChip = (TextView) v;
		    	targetWords.add(targetChip.getText().toString().trim());
		    }
		    
		}
		// rebuild the target row without the removed chip
		this.targetLayout.removeAllViews();
		for (String word:targetWords) {
			addTargetChip(word, this.targetLayout, false);
		}
		
		// After the rebuild only real words remain, so the child count decides whether the
		// empty-row hint shows.
		if (targetLayout.getChildCount()>0) {
			emptyTargetText.setVisibility(View.INVISIBLE);
		} else {
			emptyTargetText.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void restoreSourceChip(String text) {
		for(int i = 0; i < this.sourceLayout.getChildCount(); i++) {
		    View v = this.sourceLayout.getChildAt(i);
		    if (v instanceof TextView) {
		    	TextView sourceText = (TextView) v;
		    	String sourceWord = sourceText.getText().toString().trim();
		    	if (sourceWord.equalsIgnoreCase(text.trim()) && v.getVisibility() == View.INVISIBLE) {
		    		v.setVisibility(View.VISIBLE);
		    		break;
		    	}
		    }
		}
	}

	/**
	 * The answer is read after the new target chip is added, and the check runs only once this tap
	 * hides the last visible source chip.
	 */
	private void onSourceChipClicked(TextView chip) {
		if (locked) return;
		String text = chip.getText().toString().trim();
		addTargetChip(text, this.targetLayout, true);
		String answer = this.getAnswer();
		String correctAnswer = "";
		
		// The expected answer is rebuilt from the sentence text on each tap by joining its split
		// words without spaces, the same form getAnswer produces.
		for (String word:AppUtils.splitWords(this.sentences.get(currentIndex).text)) {
			correctAnswer = correctAnswer + word.trim();
		}
		
		chip.setVisibility(View.INVISIBLE);
		if (isSourceEmpty()) {
			Boolean correct = false; 
			if (answer.equalsIgnoreCase(correctAnswer)) {
				correct = true;
				// Locking stops further chip taps and Clear from changing the solved sentence
				// before Next is pressed.
				this.locked = true;
				highlightCorrect();
				
			} else {
				correct = false;
				highlightWrong();
				this.locked = false;
			}
			showResult(correct);
		}
		
		if (targetLayout.getChildCount()>0) {
			emptyTargetText.setVisibility(View.INVISIBLE);
		} else {
			emptyTargetText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}
}

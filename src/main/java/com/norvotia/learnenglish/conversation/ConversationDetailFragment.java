/*
 * Shows one conversation lesson with its transcript, vocabulary notes and an audio player that can
 * stream the recording or play a downloaded copy. For list types 1 and 2 it also runs two quizzes:
 * filling in one scrambled word of a sentence, and putting a sentence's shuffled words back in
 * order. onCreateView binds the views, creates the MediaPlayer and calls loadLesson, which fills
 * the texts and the quiz lists and prepares the local audio file if one exists; the quizzes are
 * then set up. Playback, downloads, tab switching and quiz buttons all go through onClick, and
 * quiz progress lives in the index and answer fields. The downloaded file sits at the external
 * files directory, then AppUtils.prefsName, then audioFileName; every audio path is built the same
 * way.
 */
package com.norvotia.learnenglish.conversation;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.WordMeaningDialog;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LearningItem;
import com.norvotia.learnenglish.entities.LessonEntry;
import com.norvotia.learnenglish.entities.Sentence;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Implements View.OnClickListener so that a single onClick serves every button registered in
 * onCreateView; the permission callback only records a granted result in
 * AppUtils.permissionGranted.
 */
public class ConversationDetailFragment extends Fragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Cleared in onDetach; no line of this class sets it to anything else, and Listener declares
     * no methods.
     */
    private Listener mListener;
    private FragmentActivity activity;
    /**
     * PRDownloader id of the last download started; downloadAudio checks its status so a second
     * download is refused while one is running. It starts at 0, before any download.
     */
    private int downloadId = 0;
    /**
     * Kept from onCreateOptionsMenu; setFavorite and updateFavoriteIcon treat item index 1 as the
     * bookmark item, so they need this set first.
     */
    private Menu menu;
    private LearningItem lesson;

    private boolean viewReady;
    private boolean isFavorite;
    /**
     * Set once AudioLoadTask has prepared the stream, so later play taps in playOrLoadAudio start
     * the player directly instead of loading again; cleared when the task is cancelled.
     */
    private boolean audioPrepared = false;
    /**
     * True when the player's data source is the downloaded file. While false, togglePlayback
     * resets the player and switches it to the file once the file exists.
     */
    private boolean audioLoadedLocally = false;
    
    /**
     * Derived from audioUrl by AppUtils.getFileName in loadLesson and used as the last part of
     * every local audio path.
     */
    private String audioFileName;

    private TextView transcriptText;
    private TextView vocabNotesText;
    private Button transcriptTabButton;
    private Button vocabTabButton;
    private Button quizTabButton;
    private Button quizTabButton2;
    private ImageButton playButton;
    private ImageButton downloadButton;
    private MediaPlayer mediaPlayer;
    /**
     * Held so the loading dialog's cancel listener can cancel the running task.
     */
    private AsyncTask<String, String, String> audioTask;
    private ProgressDialog loadingDialog;
    private SeekBar seekBar;
    /**
     * Position and length in milliseconds as MediaPlayer reports them; the seek bar is cast to int
     * from these values.
     */
    private double currentPosition = 0.0;
    private double audioDuration = 0.0;
    /**
     * 0 until the first playAudio call sets the seek bar maximum and listener, then 1, so that
     * setup happens once.
     */
    private int seekBarReady = 0;
    /**
     * Runs seekBarUpdater; playAudio and onResume post it, and onStop removes it.
     */
    private Handler handler = new Handler();
    private ViewFlipper contentFlipper;
    private ProgressBar downloadProgress;
    /**
     * Starts true, so the first play tap flips it to false and starts playback.
     */
    private boolean isPaused = true;
    private boolean isActive = true;

    /**
     * Static, so every instance of this fragment shares it; each loadLesson overwrites it with the
     * current lesson's audio URL.
     */
    private static String audioUrl = "";

    /**
     * Sets the shortest word the scramble quiz may blank: 2 letters while this is 0, or 3 when it
     * is 1.
     */
    private int minLength = 0;
    private Button clearButton;
    private Button nextButton;
    private TextView sentenceText;
    private TextView emptyTargetText;
    private TextView quizInfoText;
    private TextView vocabInfoText;

    private FlowLayout buttonsLayout;
    private FlowLayout targetLayout;
    private FlowLayout sourceLayout;
    private Button clearVocabButton;
    private Button nextVocabButton;

    /**
     * The blanked word as shown: typed letters, "_" for letters not yet typed, and the word's own
     * punctuation.
     */
    private String maskedAnswer;
    /**
     * Letters pressed so far, in the order pressed; compared with strippedWord once its length
     * matches.
     */
    private String typedLetters;
    /**
     * Once true, the Clear button leaves the finished scramble untouched until Next loads another
     * sentence.
     */
    private boolean sentenceCorrect = false;
    /**
     * Once true, taps on source and target words and the vocabulary Clear button are ignored until
     * nextVocab sets up another item.
     */
    private boolean vocabAnswered = false;

    /**
     * Words of the current scramble sentence; blankIndex points at the one being hidden.
     */
    private ArrayList<String> sentenceWords;
    /**
     * Shuffled words of the current vocabulary item; refreshSourceWords rebuilds the source row
     * from this list in this order.
     */
    private ArrayList<String> sourceWords;

    /**
     * Both lists stay null for list type 0; loadLesson fills them only for types 1 and 2, which
     * are the only types whose quizzes get set up.
     */
    private ArrayList<Sentence> sentences = null;
    private ArrayList<Sentence> vocabItems = null;
    private int sentenceIndex = 0;
    private int vocabIndex = 0;
    private int blankIndex;
    /**
     * The blanked word with ? . , ! ; removed; its letters become the buttons, and the typed
     * answer must match it.
     */
    private String strippedWord = "";
    /**
     * True while the vocabulary result label is showing, so that removing a target word first
     * rolls the label away.
     */
    private Boolean needsReset = false;
    /**
     * Screen diagonal in inches from getScreenDiagonal; screens up to 4.7 inches get smaller
     * letter buttons.
     */
    private double screenSizeInches;

    private AdView adView;
    /**
     * The lesson number and ".png" are appended to form the picture's address in loadLesson.
     */
    private String imageBaseUrl = "https://media.example/ecp/short_convo_images/";
    private ImageView conversationImage;

    /**
     * An AsyncTask instance can run only once, so each load creates a new AudioLoadTask; the task
     * plays the audio itself when preparing succeeds.
     */
    private void playOrLoadAudio() {

        if (!audioPrepared) {
            audioTask = new AudioLoadTask();
            audioTask.execute(audioUrl);

        } else {
            playAudio();
        }
    }

    /**
     * Splits on "<br />" and bolds the text before the first colon of each piece in a fixed
     * colour, ending every piece with "<br />" again. "Anna: Hi" becomes the coloured, bold
     * "Anna", then ": ", then " Hi". If any step throws, for example on null input, the input is
     * returned unchanged.
     */
    private String formatTranscript(String input) {

        try {

            String str = "";

            String[] splitted = input.split("<br />");

            for (String v : splitted) {

                if (v.contains(":")) {
                    int index = v.indexOf(":");
                    str += "<b><font color='#062ca9'>" + v.substring(0, index) + "</font></b>: " + v.substring(index + 1) + "<br />";

                } else {
                    str += v + "<br />";
                }
            }

            return str;

        } catch (Exception ex) {
            return input;
        }
    }

    /**
     * Because the row is rebuilt from sourceWords, every source word shows again in the current
     * shuffled order, including words that had been hidden after being moved to the target row.
     */
    private void refreshSourceWords() {
        sourceLayout.removeAllViews();
        
        for (String w : sourceWords) {
            addSourceWordView(w, sourceLayout);
        }
    }

    /**
     * Uses the same path as getAudioFilePath. downloadAudio calls it first so a new download never
     * lands next to an old copy of the file.
     */
    private void deleteCachedAudio() {

        String FILEPATH = activity.getExternalFilesDir(null)
                .getPath() + "/" + AppUtils.prefsName + "/" + audioFileName;

        File f = new File(FILEPATH);

        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Releases any old player before replacing it, so a failed or cancelled load leaves an idle
     * looping player that the next play tap can use.
     */
    private void createMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);

        if (AppUtils.loggingEnabled) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Cases 0 to 2 highlight one of the first three tab buttons and then fall out of the switch to
     * unhighlight quizTabButton2. Case 3 highlights only quizTabButton2 and returns early. Any
     * other value changes nothing.
     */
    private void selectTab(int i) {
        switch (i) {
            case 0:
                transcriptTabButton.setBackgroundResource(R.drawable.transcript_button);
                vocabTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                quizTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                break;

            case 1:
                transcriptTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                vocabTabButton.setBackgroundResource(R.drawable.transcript_button);
                quizTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                break;

            case 2:
                transcriptTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                vocabTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                quizTabButton.setBackgroundResource(R.drawable.transcript_button);

                break;

            case 3:
                transcriptTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                vocabTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                quizTabButton.setBackgroundResource(R.drawable.transcript_button_unselected);
                quizTabButton2.setBackgroundResource(R.drawable.transcript_button);

                return;

            default:
                return;
        }

        quizTabButton2.setBackgroundResource(R.drawable.transcript_button_unselected);
    }

    /**
     * Opens the word lookup dialog with an empty starting word; used by both the dictionary button
     * and the menu action.
     */
    private void showDictionary() {
        WordMeaningDialog dialog = new WordMeaningDialog(activity, "");
        dialog.show();
    }

    /**
     * Prepares the scramble for sentences[sentenceIndex]: hides a result label left from the last
     * sentence, disables Next, picks the word to blank, turns its letters into shuffled buttons
     * and draws the sentence with the blank.
     */
    private void setupScramble() {

        sentenceCorrect = false;
        setButtonState(nextButton, false);
        hideQuizInfo();
        sentenceText.setText(sentences.get(sentenceIndex).text);
        sentenceText.setTextColor(Color.rgb(57, 59, 59));
        maskedAnswer = "";

        sentenceWords = AppUtils.splitWords(sentences.get(sentenceIndex).text);

        int wordMinLength = 2;
        if (minLength == 1) {
            wordMinLength = 3;
        }

        int count = 0;
        do {
            blankIndex = AppUtils.randomInt(0, sentenceWords.size() - 1);
            strippedWord = stripPunctuation(sentenceWords.get(blankIndex));
            count++;
        } while (count < 10 && strippedWord.length() < wordMinLength);

        ArrayList<String> temp = new ArrayList<>();
        for (int i = 0; i < strippedWord.length(); i++) {
            temp.add(String.valueOf(strippedWord.charAt(i)));
        }

        // Shuffles only the letters of the hidden word; the buttons are added in this shuffled
        // order.
        Collections.shuffle(temp);

        buttonsLayout.removeAllViews();

        for (int i = 0; i < temp.size(); i++) {
            addLetterButton(temp.get(i));
        }

        maskedAnswer = "";
        typedLetters = "";

        // maskedAnswer must be rebuilt before buildSentenceDisplay, which places it at blankIndex.
        updateMaskedAnswer();
        sentenceText.setText(buildSentenceDisplay());
    }

    /**
     * Prepares the word-order quiz for vocabItems[vocabIndex]: disables Next, hides an old result,
     * shuffles the item's words into the source row and empties the target row.
     */
    private void setupVocabQuiz() {
        vocabAnswered = false;

        setButtonState(nextVocabButton, false);
        hideVocabInfo();

        sourceWords = AppUtils.splitWords(vocabItems.get(vocabIndex).text);

        Collections.shuffle(sourceWords);

        targetLayout.removeAllViews();
        emptyTargetText.setVisibility(View.VISIBLE);

        refreshSourceWords();
    }

    /**
     * Next is enabled only on a correct answer. After a wrong one the learner has to press Clear
     * and type the word again.
     */
    private void showScrambleResult(Boolean correct) {

        quizInfoText.setVisibility(View.VISIBLE);

        if (correct) {
            quizInfoText.setTextColor(Color.rgb(13, 113, 1));
            quizInfoText.setText("CORRECT");
            sentenceText.setTextColor(Color.rgb(28, 140, 48));

            animateQuizInfoIn();
            setButtonState(nextButton, true);

        } else {
            quizInfoText.setTextColor(Color.rgb(165, 1, 20));
            quizInfoText.setText("WRONG");
            sentenceText.setTextColor(Color.rgb(176, 0, 37));

            animateQuizInfoIn();
        }
    }

    /**
     * As with the scramble, only a correct answer enables Next; animateVocabInfoIn also sets
     * needsReset so the label can be taken away later.
     */
    private void showVocabResult(Boolean correct) {

        vocabInfoText.setVisibility(View.VISIBLE);

        if (correct) {
            vocabInfoText.setTextColor(Color.rgb(13, 113, 1));
            vocabInfoText.setText("CORRECT");

            animateVocabInfoIn();
            setButtonState(nextVocabButton, true);

        } else {
            vocabInfoText.setTextColor(Color.rgb(165, 1, 20));
            vocabInfoText.setText("WRONG");

            animateVocabInfoIn();
        }
    }

    /**
     * Sends a tapped target word back to the source row. The target row is then rebuilt from its
     * remaining visible words, without animation, so that a hidden view does not keep taking
     * space. If a result label is showing, it is hidden first because the sentence is no longer
     * complete.
     */
    private void removeTargetWord(TextView word) {

        if (vocabAnswered) {
            return;
        }

        if (needsReset) {
            hideVocabInfo();
        }

        // Restores the source word before hiding this view; the trim removes the padding that
        // addTargetWordView added to short words.
        restoreSourceWord(word.getText().toString().trim());
        word.setVisibility(View.INVISIBLE);

        ArrayList<String> temp = new ArrayList<>();

        for (int i = 0; i < targetLayout.getChildCount(); i++) {
            View v = targetLayout.getChildAt(i);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                temp.add(((TextView) v).getText().toString().trim());
            }
        }

        targetLayout.removeAllViews();

        for (String w : temp) {
            addTargetWordView(w, targetLayout, false);
        }

        if (targetLayout.getChildCount() > 0) {
            emptyTargetText.setVisibility(View.INVISIBLE);
        } else {
            emptyTargetText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes visible only the first hidden source view whose trimmed text matches, ignoring case,
     * so repeated words such as two "the" come back one at a time.
     */
    private void restoreSourceWord(String word) {

        for (int i = 0; i < sourceLayout.getChildCount(); i++) {
            View v = sourceLayout.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;

                if (tv.getText().toString().trim().equalsIgnoreCase(word.trim()) && tv.getVisibility() == View.INVISIBLE) {
                    tv.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Removes those five characters wherever they appear and keeps all others, so "don't," becomes
     * "don't".
     */
    private String stripPunctuation(String word) {
        String result = word;

        result = result.replace("?", "");
        result = result.replace(".", "");
        result = result.replace(",", "");
        result = result.replace("!", "");
        result = result.replace(";", "");

        return result;
    }

    /**
     * Disables the pressed letter so each button is used once, then redraws the blank. When as
     * many letters are typed as strippedWord has, the result is judged ignoring case: with "fine"
     * as the word, typing "fnie" shows WRONG.
     */
    private void onLetterPressed(Button button) {

        setLetterEnabled(button, false);

        typedLetters = typedLetters + button.getText().toString();

        updateMaskedAnswer();
        sentenceText.setText(buildSentenceDisplay());

        if (typedLetters.length() == strippedWord.length()) {

            sentenceCorrect = typedLetters.equalsIgnoreCase(strippedWord);

            showScrambleResult(sentenceCorrect);

        } else {

            sentenceText.setTextColor(Color.rgb(57, 59, 59));

        }
    }

    /**
     * Moves a source word to the target row. Only once every source word is hidden is the answer
     * judged: the trimmed words of the item, joined without spaces, are compared ignoring case
     * with the target row's joined text. For "How are you", the answer is "Howareyou", and "are
     * How you" gives "areHowyou", which is wrong.
     */
    private void onSourceWordClicked(TextView clickedWord) {

        if (vocabAnswered) {
            return;
        }

        String word = clickedWord.getText().toString().trim();

        addTargetWordView(word, targetLayout, true);

        // Read after the new word was added, so the text includes it.
        String targetText = getTargetText();
        String answer = "";

        ArrayList<String> words = AppUtils.splitWords(vocabItems.get(vocabIndex).text);
        for (String w : words) {
            answer += w.trim();
        }

        clickedWord.setVisibility(View.INVISIBLE);

        if (allSourceWordsUsed()) {

            Boolean correct;

            if (targetText.equalsIgnoreCase(answer)) {
                vocabAnswered = true;
                highlightCorrect();
                correct = Boolean.TRUE;

            } else {
                // A wrong answer leaves vocabAnswered false, so target words can still be tapped
                // back or cleared.
                vocabAnswered = false;
                highlightWrong();
                correct = Boolean.FALSE;
            }

            showVocabResult(correct);
        }

        if (targetLayout.getChildCount() > 0) {
            emptyTargetText.setVisibility(View.INVISIBLE);
        } else {
            emptyTargetText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recreates the player after onDestroy has released and nulled it.
     */
    private void ensureMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);

            if (AppUtils.loggingEnabled) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * Makes a square letter button whose side is the pixel size of 30sp plus 50, or plus 26 on
     * screens up to 4.7 inches. If spToPx returned 90, the side would be 140, or 116 on a small
     * screen.
     */
    private void addLetterButton(String letter) {

        int extraSpace = 50;

        if (screenSizeInches <= 4.7f) {
            extraSpace = 26;
        }

        Button button = new Button(activity);
        button.setText(letter);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        button.setTextColor(Color.rgb(52, 53, 54));
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundResource(R.drawable.button0);

        int size = extraSpace + AppUtils.spToPx(30, activity);
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(size, size);
        lp.setMargins(10, 10, 0, 0);

        button.setLayoutParams(lp);
        button.setGravity(Gravity.CENTER);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLetterPressed((Button) v);
            }
        });

        buttonsLayout.addView(button);
    }

    /**
     * The padding for one- and two-letter words becomes part of the text, so every reader of these
     * views trims it away. animate is true only when a tap adds the word; the rebuild in
     * removeTargetWord passes false.
     */
    private void addTargetWordView(String word, FlowLayout layout, Boolean animate) {

        TextView tv = new TextView(activity);

        word = word.trim();

        // pad one- and two-letter words so their buttons are not too narrow
        if (word.length() == 1) {
            word = "  " + word + "  ";
        } else if (word.length() == 2) {
            word = " " + word + " ";
        }

        tv.setText(word);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTextColor(Color.rgb(255, 255, 255));
        tv.setIncludeFontPadding(false);
        tv.setPadding(22, 20, 22, 20);
        tv.setBackgroundResource(R.drawable.button2);

        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT
        );

        lp.setMargins(10, 10, 0, 0);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTargetWord((TextView) v);
            }
        });

        layout.addView(tv);

        if (animate) {
            YoYo.with(Techniques.FlipInX)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(500)
                    .repeat(0)
                    .playOn(tv);
        }
    }

    /**
     * Same look as a target word but at 19sp; tapping it moves the word to the target row through
     * onSourceWordClicked.
     */
    private void addSourceWordView(String word, FlowLayout layout) {
        TextView tv = new TextView(activity);

        word = word.trim();

        if (word.length() == 1) {
            word = "  " + word + "  ";
        } else if (word.length() == 2) {
            word = " " + word + " ";
        }

        tv.setText(word);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tv.setTextColor(Color.rgb(255, 255, 255));
        tv.setIncludeFontPadding(false);
        tv.setPadding(22, 20, 22, 20);
        tv.setBackgroundResource(R.drawable.button2);

        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT
        );

        lp.setMargins(10, 10, 0, 0);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.CENTER);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSourceWordClicked((TextView) v);
            }
        });

        layout.addView(tv);
    }

    /**
     * Checks only whether a file exists at getAudioFilePath's location; onCreateView uses it to
     * set the download icon, and confirmDownload uses it to ask before downloading again.
     */
    private boolean isAudioDownloaded() {

        String FILEPATH = activity.getExternalFilesDir(null)
                .getPath() + "/" + AppUtils.prefsName + "/" + audioFileName;

        File audioFile = new File(FILEPATH);

        return audioFile.exists();

    }

    /**
     * Updates the flag and the icon of menu item 1, then stores the lesson through saveBookmark
     * with the same 10 that updateFavoriteIcon passes to isBookmarked.
     */
    private void setFavorite(int id, boolean favorite) {

        isFavorite = favorite;

        MenuItem bookmarkItem = menu.getItem(1);
        Drawable d;

        if (favorite) {
            d = getResources().getDrawable(R.drawable.favorite);
        } else {
            d = getResources().getDrawable(R.drawable.infavorite);
        }

        bookmarkItem.setIcon(d);
        AppUtils.news3Db.saveBookmark(new LessonEntry(id, lesson.text, lesson.summary, lesson.description), favorite, 10);
    }

    private String buildSentenceDisplay() {
        String result = "";

        for (int i = 0; i < sentenceWords.size(); i++) {
            if (i == blankIndex) {
                result += maskedAnswer + " ";
            } else {
                result += sentenceWords.get(i) + " ";
            }
        }

        return result.trim();
    }

    private void updateMaskedAnswer() {

        maskedAnswer = "";

        // punctuation stays visible, letters show as typed or as "_"
        for (int i = 0; i < sentenceWords.get(blankIndex).length(); i++) {
            if (String.valueOf(sentenceWords.get(blankIndex).charAt(i)).equalsIgnoreCase("?")
                    || String.valueOf(sentenceWords.get(blankIndex).charAt(i)).equalsIgnoreCase(".")
                    || String.valueOf(sentenceWords.get(blankIndex).charAt(i)).equalsIgnoreCase(",")
                    || String.valueOf(sentenceWords.get(blankIndex).charAt(i)).equalsIgnoreCase("!")) {
                maskedAnswer += sentenceWords.get(blankIndex).charAt(i);
            } else {
                // Letters are matched by their position in the raw word, so with "fine." and "fi"
                // typed, positions 2 and 3 show "_" and the final "." stays.
                if (i >= typedLetters.length()) {
                    maskedAnswer += "_";
                } else {
                    maskedAnswer += typedLetters.charAt(i);
                }
            }
        }
    }

    /**
     * isBookmarked returns a string; only "1" counts as bookmarked. Called only for list type 0,
     * after loadLesson has set lesson.
     */
    private void updateFavoriteIcon() {

        Drawable d;

        if (AppUtils.news3Db.isBookmarked(lesson.number, 10).equalsIgnoreCase("1")) {
            isFavorite = true;
            d = getResources().getDrawable(R.drawable.favorite);
            MenuItem favItem = menu.getItem(1);
            favItem.setIcon(d);

        } else {
            isFavorite = false;
            d = getResources().getDrawable(R.drawable.infavorite);
            MenuItem favItem = menu.getItem(1);
            favItem.setIcon(d);

        }
    }

    /**
     * Refuses to start while the previous download is running or while there is no network.
     * Otherwise it deletes the old file and downloads into the prefsName folder. The player is not
     * switched here; togglePlayback moves to the file on the next play tap while
     * audioLoadedLocally is false.
     */
    private void downloadAudio() {

        if (PRDownloader.getStatus(downloadId) == Status.RUNNING) {
            Toast.makeText(activity, "File is downloading...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!AppUtils.isNetworkConnected(activity)) {
            AppUtils.showAlert(activity, "Network unavailable!");
            return;
        }

        deleteCachedAudio();

        downloadProgress.setVisibility(View.VISIBLE);

        String DIRPATH = activity.getExternalFilesDir(null)
                .getPath() + "/" + AppUtils.prefsName;

        downloadId = PRDownloader
                .download(audioUrl, DIRPATH, audioFileName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {

                        long fileSize = progress.totalBytes;
                        long downSize = progress.currentBytes;

                        // The product is computed in long before the division, so large files do
                        // not overflow; 250000 of 1000000 bytes gives 25.
                        downloadProgress.setProgress((int) (downSize * 100 / fileSize));
                        downloadProgress.setIndeterminate(false);
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Toast.makeText(activity, "Audio Downloaded Successfully.",
                                Toast.LENGTH_SHORT).show();

                        downloadProgress.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Toast.makeText(activity, "Please check your internet connection.",
                                Toast.LENGTH_SHORT).show();

                        downloadProgress.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Disabled letter buttons get a separate background so the learner can see which letters are
     * used.
     */
    private void setLetterEnabled(Button b, boolean enabled) {
        b.setEnabled(enabled);

        if (enabled) {
            b.setBackgroundResource(R.drawable.button0);
        } else {
            b.setBackgroundResource(R.drawable.button0_disabled);
        }

    }

    /**
     * Styles the quiz Next buttons: the correct-answer look when enabled, the disabled-navigation
     * look otherwise.
     */
    private void setButtonState(Button b, boolean enabled) {
        b.setEnabled(enabled);

        if (enabled) {
            b.setBackgroundResource(R.drawable.correctbutton);
        } else {
            b.setBackgroundResource(R.drawable.disablenavbutton);
        }
    }

    /**
     * If the file already exists the learner confirms first, and Yes downloads again through
     * downloadAudio, which deletes the old copy. Any exception is shown in an alert with its
     * message.
     */
    private void confirmDownload() {

        try {

            if (isAudioDownloaded()) {

                DialogInterface.OnClickListener dialogClickListener
                        = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                downloadAudio();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);

                builder.setMessage("Audio was downloaded. Download it again?")
                        .setPositiveButton("Yes",
                                dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

            } else {
                downloadAudio();
            }
        } catch (Exception ex) {
            AppUtils.showAlert(activity, ex.getMessage());
        }
    }

    /**
     * loadLesson gives each new speaker the next index, so the first seven speakers get distinct
     * colours; index 7 and above, and any negative index, get the same value as index 5.
     */
    private String colorForIndex(int n) {

        if (n == 0) {
            return "#4B95FE";
        } else if (n == 1) {
            return "#25B63D";
        } else if (n == 2) {
            return "#C98F28";
        } else if (n == 3) {
            return "#D94712";
        } else if (n == 4) {
            return "#CA39D1";
        } else if (n == 5) {
            return "#7E58DE";
        } else if (n == 6) {
            return "#DB6A93";
        } else {
            return "#7E58DE";
        }
    }

    /**
     * The same path is built directly in deleteCachedAudio, isAudioDownloaded and loadLesson, so
     * changing the folder layout means changing all four.
     */
    private String getAudioFilePath() {
        return activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.prefsName + "/" + audioFileName;
    }

    /**
     * Joins the trimmed text of every TextView in the target row without separators, in row order,
     * to match the joined answer in onSourceWordClicked.
     */
    private String getTargetText() {

        String text = "";

        for (int i = 0; i < targetLayout.getChildCount(); i++) {
            View v = targetLayout.getChildAt(i);

            if (v instanceof TextView) {
                text += ((TextView) v).getText().toString().trim();
            }
        }

        return text;
    }

    /**
     * Converts each pixel dimension to inches through the matching dpi and applies Pythagoras.
     * 1080x1920 at 420 dpi on both axes gives about 2.57 and 4.57 inches, so a diagonal of about
     * 5.25.
     */
    private double getScreenDiagonal() {

        DisplayMetrics metrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int x = metrics.widthPixels;
        int y = metrics.heightPixels;

        double dx = (double) x / metrics.xdpi;
        double dy = (double) y / metrics.ydpi;

        return Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
    }

    /**
     * True when no visible word view remains in the source row, which includes an empty row.
     */
    private Boolean allSourceWordsUsed() {

        for (int i = 0; i < sourceLayout.getChildCount(); i++) {

            View v = sourceLayout.getChildAt(i);

            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                return false;
            }
        }

        return true;
    }

    /**
     * The ad is shown when it loads and hidden when loading fails. The size and unit id are set
     * before loadAd, which the ads library requires. NoClassDefFoundError is an Error rather than
     * an Exception, so it needs its own catch to hide the view as well.
     */
    private void loadAd(View v) {

        try {

            LinearLayout adViewContainer = (LinearLayout) v.findViewById(R.id.adViewContainer);

            adView = new AdView(activity);

            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

            adView.setVisibility(View.VISIBLE);

            adViewContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            AdSize adSize = AppUtils.getAdSize(activity);
            adView.setAdSize(adSize);

            adView.loadAd(adRequest);

        } catch (NoClassDefFoundError ex) {
            if (adView == null)
                return;

            adView.setVisibility(View.GONE);

        } catch (Exception ex) {
            if (adView == null)
                return;

            adView.setVisibility(View.GONE);
        }
    }

    /**
     * For list type 0 the lesson comes from the database by LessonID, and the bar title is the
     * part of its text before the first "|". For types 1 and 2 it is built from asset text named
     * in the arguments. Both paths then derive the audio file name and prepare the player from a
     * downloaded file if one exists.
     */
    private void loadLesson() {


        if (getArguments().getInt("list_type") == 0) {

            lesson = AppUtils.learnEnglishDb.getConversation(getArguments().getInt("LessonID"));
            ((MainActivity) activity).setActionBarTitle(lesson.text.split("\\|")[0]);

            transcriptText.setText(Html.fromHtml(formatTranscript(lesson.summary)));
            vocabNotesText.setText(Html.fromHtml(formatTranscript(lesson.extra)));

        } else if (getArguments().getInt("list_type") == 1 || getArguments().getInt("list_type") == 2) { // for Everyday conversation/short conversations

            ((MainActivity) activity).setActionBarTitle(getArguments().getString("title"));

            String rawTranscript = AppUtils.readAssetText(activity, getArguments().getString("transcript_path"));
            String[] dialog = rawTranscript.split("\n");

            Map<String, String> speakers = new HashMap<>();
            int index = 0;

            sentences = new ArrayList<>();
            vocabItems = new ArrayList<>();

            String txt = "";
            int snumber = 0;

            // Each non-empty line with a colon after its first character is a speaker line. Its
            // text after the colon becomes sentence number snumber, counting from 1, and each part
            // from splitSentences with at least 3 words becomes a vocabulary item with the same
            // number. Other lines are added as plain text.
            for (String line : dialog) {
                if (line.trim().length() > 0) {

                    if (line.indexOf(":") > 0) {

                        snumber++;

                        String sentence = line.substring(line.indexOf(":") + 1).trim();

                        sentences.add(new Sentence(snumber, sentence, "", ""));

                        ArrayList<String> list = AppUtils.splitSentences(sentence);

                        for (String s : list) {

                            ArrayList<String> words = AppUtils.splitWords(s);

                            if (words.size() >= 3) {
                                vocabItems.add(new Sentence(snumber, s, "", ""));
                            }
                        }

                        // A speaker gets a colour the first time their name appears and keeps it
                        // on every later line, so all of one speaker's lines share a colour.
                        if (!speakers.containsKey(line.substring(0, line.indexOf(":")))) {

                            speakers.put(line.substring(0, line.indexOf(":")), colorForIndex(index));
                            index++;
                        }

                        String style = "<b><font color='@color@'>" + line.substring(0, line.indexOf(":")) + "</font></b>";

                        style = style.replace("@color@", speakers.get(line.substring(0, line.indexOf(":"))));
                        style += line.substring(line.indexOf(":"));
                        txt += style + "<br><br>";

                    } else {
                        txt += line + "<br><br>";
                    }
                }
            }

            transcriptText.setText(Html.fromHtml(txt));

            // Only type 1 has a vocabulary notes asset; onCreateView hides the notes tab for type
            // 2.
            if (getArguments().getInt("list_type") == 1) { // Everyday conversations
                vocabNotesText.setText(AppUtils.readAssetText(activity, getArguments().getString("vocab_path")));
            }

            // A lesson object is built from the arguments so that the code below can read the
            // audio URL from description for every list type.
            lesson = new LearningItem(getArguments().getInt("LessonID"), "", "", "", "");
            lesson.description = getArguments().getString("audio_url");

            // The picture stays hidden unless Glide loads it. Both listener methods return false
            // so that Glide still handles the result itself.
            conversationImage.setVisibility(View.GONE);
            Glide.with(activity).load(imageBaseUrl + lesson.number + ".png").listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    conversationImage.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    conversationImage.setBackgroundResource(0);
                    conversationImage.setVisibility(View.VISIBLE);
                    return false;
                }
            }).into(conversationImage);

        }

        // Stays disabled until playAudio starts playback.
        seekBar.setEnabled(false);

        audioUrl = lesson.description;
        audioFileName = AppUtils.getFileName(audioUrl);

        File audioFile = new File(activity.getExternalFilesDir(null).getPath()
                + "/" + AppUtils.prefsName + "/" + audioFileName);

        // ==== audio ====

        if (!AppUtils.loggingEnabled) {
            // True when no file exists; the play button is then disabled, since this branch has no
            // streaming path.
            if (!audioFile.exists() && !audioFile.isFile()) {
                playButton.setEnabled(false);

            } else {

                try {
                    mediaPlayer.setDataSource(activity.getExternalFilesDir(null)
                            .getPath() + "/" + AppUtils.prefsName + "/" + audioFileName);

                    mediaPlayer.prepare();
                } catch (IOException e) {
                }
            }

        } else {

            // onCreateView sets AppUtils.loggingEnabled to true just before calling this method,
            // so this branch is the one taken there.
            boolean audioDownloaded = isAudioDownloaded();

            try {
                if (audioDownloaded) {
                    audioLoadedLocally = true;
                    mediaPlayer.setDataSource(getAudioFilePath());
                    mediaPlayer.prepare();

                } else {
                    // The task is only created here; playOrLoadAudio makes and runs a new one on
                    // the first play tap.
                    audioTask = new AudioLoadTask();
                }

            } catch (Exception e) {
                // Not prepared: togglePlayback tries the file again on a reset player.
                audioLoadedLocally = false;
            }
        }
    }

    /**
     * Marks the visible target words with the correct-answer background.
     */
    private void highlightCorrect() {
        for (int i = 0; i < targetLayout.getChildCount(); i++) {
            View v = targetLayout.getChildAt(i);

            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                v.setBackgroundResource(R.drawable.button4);
            }
        }
    }

    /**
     * Gives every child of the target row the wrong-answer background.
     */
    private void highlightWrong() {

        for (int i = 0; i < targetLayout.getChildCount(); i++) {
            View v = targetLayout.getChildAt(i);

            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {

            }
            v.setBackgroundResource(R.drawable.button3);
        }
    }

    /**
     * Sets the label visible before the roll-in animation starts.
     */
    private void animateQuizInfoIn() {
        quizInfoText.setVisibility(View.VISIBLE);

        YoYo.with(Techniques.RollIn)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(quizInfoText);
    }

    /**
     * Sets needsReset so that removeTargetWord takes away this result label before changing the
     * answer.
     */
    private void animateVocabInfoIn() {
        vocabInfoText.setVisibility(View.VISIBLE);
        needsReset = true;

        YoYo.with(Techniques.RollIn)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(vocabInfoText);
    }

    /**
     * Rolls the label out over 400 ms and clears its text afterwards in a posted runnable; the
     * view itself stays VISIBLE with empty text.
     */
    private void hideQuizInfo() {

        YoYo.with(Techniques.RollOut)
                .pivot(Float.MAX_VALUE,
                        Float.MAX_VALUE)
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
                                quizInfoText.setText("");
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
                .playOn(quizInfoText);
    }

    /**
     * needsReset is cleared at once rather than when the animation ends, so repeated removals do
     * not start the roll-out again.
     */
    private void hideVocabInfo() {
        needsReset = false;

        YoYo.with(Techniques.RollOut)
                .pivot(Float.MAX_VALUE,
                        Float.MAX_VALUE)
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
                                vocabInfoText.setText("");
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
                .playOn(vocabInfoText);
    }

    /**
     * Wraps back to the first sentence after the last: with 5 sentences, index 4 moves to 5, which
     * is past the last index, so it becomes 0.
     */
    private void nextSentence() {

        sentenceIndex++;

        if (sentenceIndex > sentences.size() - 1) {
            sentenceIndex = 0;
        }

        setupScramble();
    }

    /**
     * Wraps the same way as nextSentence, over vocabItems.
     */
    private void nextVocab() {

        vocabIndex++;

        if (vocabIndex > vocabItems.size() - 1) {
            vocabIndex = 0;
        }

        setupVocabQuiz();
    }

    /**
     * Re-posts itself every 100 ms while mediaPlayer exists. Nulling the player, or
     * removeCallbacks in onStop, ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (mediaPlayer != null) {
                currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress((int) currentPosition);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Pauses without removing seekBarUpdater, which keeps polling the now still position.
     */
    private void pauseAudio() {
        mediaPlayer.pause();
    }

    /**
     * Starts playback, recreating the player first if onDestroy had released it, and takes the
     * duration for the seek bar. The maximum and the seek listener are set only on the first call;
     * the listener seeks only for user drags, so the updater's own progress changes do not seek.
     */
    private void playAudio() {

        playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
        ensureMediaPlayer();
        mediaPlayer.start();

        audioDuration = mediaPlayer.getDuration();

        currentPosition = mediaPlayer.getCurrentPosition();

        if (seekBarReady == 0) {
            seekBar.setMax((int) audioDuration);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (mediaPlayer != null && fromUser) {
                        mediaPlayer.seekTo(progress);
                    }
                }
            });

            seekBarReady = 1;
        }

        seekBar.setEnabled(true);

        seekBar.setProgress((int) currentPosition);

        // Starts the 100 ms polling that moves the seek bar during playback.
        handler.postDelayed(seekBarUpdater, 100);
    }

    /**
     * isPaused flips first. Playing from a downloaded file sets the data source once, on a reset
     * player that may still hold the stream; without a file the audio is streamed through
     * playOrLoadAudio. Reaching the end means pausing.
     */
    private void togglePlayback() {

        isPaused = !isPaused;

        // In this branch nothing loads on the tap: playback uses whatever loadLesson prepared.
        if (!AppUtils.loggingEnabled) {
            if (!isPaused) {
                playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                playAudio();
                return;
            }
        } else {
            if (!isPaused) {

                String path = getAudioFilePath();
                File f = new File(path);

                if (f.exists()) {

                    try {

                        if (!audioLoadedLocally) {
                            audioLoadedLocally = true;
                            // Reset is needed because a player that already has a data source,
                            // such as the stream, cannot take a new one.
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.prepare();
                        }

                        playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
                        playAudio();
                        return;

                    } catch (Exception ex) {
                        // Not playing: the next tap tries the file again.
                        audioLoadedLocally = false;
                        isPaused = true;
                        return;
                    }

                } else {

                    // Sets the stream type before playOrLoadAudio, whose task sets the data
                    // source.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    playOrLoadAudio();
                    return;
                }
            }
        }

        // Reached only when the flip made isPaused true.
        playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
        pauseAudio();
    }

    /**
     * onStop removed the updater, so it is posted again here if audio is still playing.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            seekBar.setProgress((int) currentPosition);
            handler.postDelayed(seekBarUpdater, 100);
        }
    }

    /**
     * Stops only the seek bar updates; the player keeps playing.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(seekBarUpdater);
    }

    /**
     * Prepares the player from the URL off the main thread, then dismisses the dialog, marks the
     * audio prepared and plays. A failed prepare ends as a cancel does.
     */
    class AudioLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... filePath) {

            try {

                // Does nothing if the task was cancelled before it started.
                if (!isCancelled()) {
                    mediaPlayer.setDataSource(filePath[0]);
                    mediaPlayer.prepare();
                }

            } catch (Exception e) {
                // onCancelled then runs instead of onPostExecute, on the main thread, and puts a
                // fresh player in place for the next tap.
                cancel(false);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after a successful prepare; the dialog shown in onPreExecute
            // is dismissed before playback starts.
            loadingDialog.dismiss();
            audioPrepared = true;
            playAudio();
        }

        @Override
        protected void onCancelled() {
            loadingDialog.dismiss();

            audioPrepared = false;

            // togglePlayback had set isPaused to false before loading; flipping it back means the
            // next tap tries to play again.
            isPaused = !isPaused;
            createMediaPlayer();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog.show();
        }
    }

    /**
     * The host must be a FragmentActivity; loadLesson also casts it to MainActivity to set the
     * title, and every view built in code uses it as the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.activity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Without setHasOptionsMenu, onCreateOptionsMenu would not be called and menu would stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Item 1 is the bookmark action: it reflects the stored state for list type 0 and is hidden
     * for the others. updateFavoriteIcon reads lesson, which loadLesson sets.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_lessondetail, menu);

        this.menu = menu;

        if (getArguments().getInt("list_type") == 0) {
            updateFavoriteIcon();
        } else {
            this.menu.getItem(1).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Order matters here: the database is opened and the player created before loadLesson reads
     * the lesson and may set the player's data source, and the quizzes are set up only after
     * loadLesson has filled their lists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_conversationdetail, container, false);

        AppUtils.openLearnEnglishDb(activity.getApplicationContext());

        viewReady = true;
        screenSizeInches = getScreenDiagonal();

        conversationImage = (ImageView) v.findViewById(R.id.imgImage);
        transcriptText = (TextView) v.findViewById(R.id.txtTranscript);
        vocabNotesText = (TextView) v.findViewById(R.id.txtVocabularyNotes);

        // ==== audio ====

        seekBar = (SeekBar) v.findViewById(R.id.seekBar1);
        playButton = (ImageButton) v.findViewById(R.id.imgPlay);
        downloadButton = (ImageButton) v.findViewById(R.id.imgDownload);

        transcriptTabButton = (Button) v.findViewById(R.id.cmdTranscript);
        vocabTabButton = (Button) v.findViewById(R.id.cmdVocabNotes);
        quizTabButton = (Button) v.findViewById(R.id.cmdQuiz);
        quizTabButton.setOnClickListener(this);
        quizTabButton2 = (Button) v.findViewById(R.id.cmdQuiz_2);
        quizTabButton2.setOnClickListener(this);

        contentFlipper = (ViewFlipper) v.findViewById(R.id.viewflipper);
        downloadProgress = (ProgressBar) v.findViewById(R.id.progress);

        // ==== vocabulary quiz ====

        sentenceText = (TextView) v.findViewById(R.id.text_sentence);
        quizInfoText = (TextView) v.findViewById(R.id.text_info);
        buttonsLayout = (FlowLayout) v.findViewById(R.id.flowButtons);

        clearButton = (Button) v.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);

        nextButton = (Button) v.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        vocabInfoText = (TextView) v.findViewById(R.id.text_info_2);

        clearVocabButton = (Button) v.findViewById(R.id.btn_clear_2);
        clearVocabButton.setOnClickListener(this);

        nextVocabButton = (Button) v.findViewById(R.id.btn_next_2);
        nextVocabButton.setOnClickListener(this);

        targetLayout = (FlowLayout) v.findViewById(R.id.flowTarget);
        sourceLayout = (FlowLayout) v.findViewById(R.id.flowSource);
        vocabInfoText = (TextView) v.findViewById(R.id.text_info_2);

        emptyTargetText = (TextView) v.findViewById(R.id.textEmptyTarget);

        playButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        transcriptTabButton.setOnClickListener(this);
        vocabTabButton.setOnClickListener(this);

        downloadButton.setVisibility(View.VISIBLE);

        audioPrepared = false;
        // Setting this static to true makes loadLesson and togglePlayback take the
        // download-or-stream paths.
        AppUtils.loggingEnabled = true;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);

        if (AppUtils.loggingEnabled) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        loadLesson();

        selectTab(0);


        // Only these types have sentences and vocabulary items, so type 0 skips both quizzes; its
        // quiz tabs are hidden below.
        if (getArguments().getInt("list_type") == 1 || getArguments().getInt("list_type") == 2) {
            sentenceIndex = 0;
            setupScramble();
            vocabIndex = 0;
            setupVocabQuiz();
        }

        // AudioLoadTask shows and dismisses this dialog; because it is cancelable, dismissing it
        // cancels the running task, which then ends in onCancelled.
        loadingDialog = new ProgressDialog(activity, R.style.StyledDialog);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading Audio. Please wait...");

        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (audioTask != null) {
                    audioTask.cancel(true);
                }
            }
        });

        if (isAudioDownloaded()) {
            downloadButton.setImageResource(R.drawable.ic_offline_pin_black_24dp);
        }

        // Records the last visited lesson under a key built from the list type and its topic
        // argument.
        if (getArguments().getInt("list_type") == 0) {
            AppUtils.news3Db.saveConvoLastVisit("CONVO_1_" + lesson.example, lesson.number);

            quizTabButton.setVisibility(View.GONE);
            quizTabButton2.setVisibility(View.GONE);
        } else {

            if (getArguments().getInt("list_type") == 1) {
                AppUtils.news3Db.saveConvoLastVisit("EVERYDAY_CONVO_" + getArguments().getInt("topic_id"), lesson.number);
            } else if (getArguments().getInt("list_type") == 2) {
                AppUtils.news3Db.saveConvoLastVisit("SHORT_CONVO_" + getArguments().getString("topic"), lesson.number);
            }
        }

        if (getArguments().getInt("list_type") == 2) {
            vocabTabButton.setVisibility(View.GONE);
        }

        loadAd(v);

        return v;
    }

    /**
     * Releases the player and sets it to null, which also ends the seekBarUpdater loop;
     * ensureMediaPlayer creates a new one if playback is asked for again.
     */
    @Override
    public void onDestroy() {

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
        seekBar = null;

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * One handler for the audio, tab and quiz buttons, chosen by view id; each tab case highlights
     * its button and shows the ViewFlipper page with the same index.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imgPlay:
                togglePlayback();
                break;

            case R.id.imgDict:

                showDictionary();
                break;

            case R.id.imgDownload:
                confirmDownload();
                break;

            // Ignored once the scramble is correct. If all letters were typed, a WRONG label is
            // showing and is rolled away; the typed letters are then cleared, the blank redrawn
            // and every letter button enabled again.
            case R.id.btn_clear:
                if (!sentenceCorrect) {
                    if (typedLetters.length() == strippedWord.length()) {
                        hideQuizInfo();
                    }

                    typedLetters = "";
                    maskedAnswer = "";
                    updateMaskedAnswer();
                    sentenceText.setText(buildSentenceDisplay());
                    sentenceText.setTextColor(Color.rgb(57, 59, 59));

                    for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
                        View view = buttonsLayout.getChildAt(i);

                        if (view instanceof Button) {
                            setLetterEnabled((Button) view, true);
                        }
                    }
                }
                break;

            case R.id.btn_next:
                nextSentence();
                break;

            // Ignored once the vocabulary answer is correct. A full row means a result label is
            // showing, so it is hidden; then the target row is emptied and every source word shown
            // again in the same shuffled order.
            case R.id.btn_clear_2:

                if (!vocabAnswered) {

                    if (allSourceWordsUsed()) {
                        hideVocabInfo();
                    }

                    emptyTargetText.setVisibility(View.VISIBLE);
                    targetLayout.removeAllViews();
                    refreshSourceWords();
                }

                break;

            case R.id.btn_next_2:
                nextVocab();
                break;

            case R.id.cmdTranscript:
                selectTab(0);
                contentFlipper.setDisplayedChild(0);
                break;

            case R.id.cmdVocabNotes:
                selectTab(1);
                contentFlipper.setDisplayedChild(1);
                break;

            case R.id.cmdQuiz:
                selectTab(2);
                contentFlipper.setDisplayedChild(2);
                break;

            case R.id.cmdQuiz_2:
                selectTab(3);
                contentFlipper.setDisplayedChild(3);
                break;
        }
    }

    /**
     * Sets the shared flag only when the first result is a grant; a denial leaves it as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AppUtils.permissionGranted = true;
        }
    }

    public interface Listener {
    }

    /**
     * The bookmark action flips the current state and stores it for the LessonID argument.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_dict:
                showDictionary();
                return true;

            case R.id.action_bookmark:

                if (isFavorite) {
                    setFavorite(getArguments().getInt("LessonID"), false);
                } else {
                    setFavorite(getArguments().getInt("LessonID"), true);
                }

                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Pauses the ad before the fragment itself pauses; onResume resumes it.
     */
    @Override
    public void onPause() {

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }
}

/*
 * Lists the phrases of one speaking topic and plays a phrase's audio clip when a button in its row
 * is tapped. onCreateView reads the topic id from the arguments, and showPhrases parses the
 * topic's asset text file into Phrase objects that PhraseAdapter binds to the list. getView
 * records each Phrase's row position and tags the row's buttons with it. The click listeners build
 * an mp3 name from topicId and the phrase code, then pass it and the position to playAudio.
 * playAudio lets one clip play at a time through isPlaying and flags the phrase as playing so its
 * row is drawn green until playback ends or fails.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SpeakingPhrasesFragment extends Fragment  {

    /**
     * Set in onAttach and used for assets, the inflater service and the ad view, so the fragment
     * must be attached before onCreateView runs.
     */
    private FragmentActivity activity;
    private PhraseCallback listener;

    /**
     * Taken from the "topic_id" argument; it is the prefix of both the phrase list file and every
     * audio file name.
     */
    private String topicId;
    /**
     * Shared by the adapter and playAudio, which indexes it by the row position stored in each
     * Phrase.
     */
    private ArrayList<Phrase> phrases;
    private PhraseAdapter adapter;
    private MediaPlayer mediaPlayer;
    private ListView listView;

    private AdView adView;
    /**
     * Gate that lets only one clip play; set by playAudio and cleared by the completion listener
     * or the catch block.
     */
    private boolean isPlaying = false;

    /**
     * Builds the banner in code, adds it to the layout's container, sizes it with
     * AppUtils.getAdSize and starts a load. Any failure only hides the banner, so the phrase list
     * still works when the ads library is unavailable at runtime.
     */
    private void setupAds(View rootView) {
        try {
            // Create the AdView in code, add it to the container and load a request.
            LinearLayout adViewContainer =
                    rootView.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // The banner stays shown after a successful load and is removed from layout (GONE)
            // when the load fails.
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

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            AdSize adSize = AppUtils.getAdSize(activity);
            // Set the adaptive ad size on the ad view.
            adView.setAdSize(adSize);
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
        catch (NoClassDefFoundError ex) {
            // NoClassDefFoundError is an Error, not an Exception, so the next catch would not
            // cover it.
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tapping the phrase text plays the default clip, e.g. topicId "t1" and code "05" give
     * "t1.05.mp3".
     */
    private OnClickListener phraseClickListener = new OnClickListener() {
        public void onClick(View v) {
            Phrase phrase = (Phrase)v.getTag();
            String fileName = topicId + "." + phrase.code + ".mp3";
            playAudio(fileName, phrase.position);
        };
    };

    /**
     * Inserts "uk" after the topic id, e.g. "t1.uk.05.mp3".
     */
    private OnClickListener ukSpeakListener = new OnClickListener() {
        public void onClick(View v) {
            Phrase phrase = (Phrase)v.getTag();
            String fileName = topicId + ".uk." + phrase.code + ".mp3";
            playAudio(fileName, phrase.position);
        }
    };

    /**
     * Builds the same file name as the phrase button.
     */
    private OnClickListener usSpeakListener = new OnClickListener() {
        public void onClick(View v) {
            Phrase phrase = (Phrase)v.getTag();
            String fileName = topicId + "." + phrase.code + ".mp3";
            playAudio(fileName, phrase.position);
        }
    };

    /**
     * Reads database/speaking/<topicId>.txt from the assets and replaces the adapter, so listView
     * must already be found before this runs.
     */
    private void showPhrases() {
        phrases = readPhrases(activity,"database/speaking/" + topicId + ".txt");
        adapter = new PhraseAdapter(activity,R.layout.row_speaking_phrase, phrases);
        listView.setAdapter(adapter);
    }

    // Each line is "code|text"; a line without a code becomes a section label.
    private ArrayList<Phrase> readPhrases(Context context, String filename) {
        ArrayList<Phrase> ret = null;
        try {
            ret = new ArrayList<Phrase>();
            InputStream inputStream = context.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines whose trimmed text starts with "//" are comments in the file and produce
                // no row; blank lines are skipped too.
                if (line.trim().startsWith("//")) {
                    continue;
                }

                if (line.trim().length() <= 0) {
                    continue;
                }

                // The pipe is escaped because split takes a regex; only the first two fields are
                // used. "05 | How are you?" gives code "05" and text "How are you?". "Greetings"
                // becomes a label. "a|" also becomes a label, because split drops the trailing
                // empty field.
                String[] values = line.split("\\|");
                if (values.length > 1) {
                    String code = values[0].trim();
                    String text = values[1].trim();
                    ret.add(new Phrase(code, text));
                }
                else {
                    ret.add(new Phrase("", line.trim()));
                }
            }
            reader.close();
            inputStream.close();
        } catch (Exception e) {
            // Any read failure yields null rather than a partial list.
            ret = null;
        }

        return ret;
    }

    /**
     * index is the list position stored on the Phrase by getView; it is used to flag and later
     * unflag the same row.
     */
    public void playAudio(String fileName, int index) {
        try {

            // A tap while a clip is playing is ignored rather than queued.
            if (isPlaying) {
                return;
            }
            isPlaying = true;
            // The row is flagged before preparation starts, so it turns green at once.
            phrases.get(index).playing = true;
            adapter.notifyDataSetChanged();

            mediaPlayer = new MediaPlayer();
            // On completion the player is released and the flag cleared, which returns the row to
            // grey and allows the next tap.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlaying = false;
                    mp.release();
                    phrases.get(index).playing = false;
                    adapter.notifyDataSetChanged();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            // Clips live under database/speaking_audios; if the asset is missing or cannot be
            // opened, the catch resets the playing state.
            AssetFileDescriptor descriptor =
                    activity.getAssets().openFd("database/speaking_audios/" + fileName);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            descriptor.close();
            // Returns immediately; playback begins in onPrepared once the player is ready.
            mediaPlayer.prepareAsync();
        }
        catch (Exception e) {
            // Undoes the flags set above so the row is not left green and later taps are not
            // blocked.
            isPlaying = false;
            phrases.get(index).playing = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; onCreateView further requires it to be a
        // MainActivity.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the action bar menu; it adds no items of its own.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold "title" and "topic_id". listView is looked up before showPhrases
        // because showPhrases sets its adapter.
        View rootView = inflater.inflate(R.layout.fragment_speaking_phrases, container, false);

        ((MainActivity)activity).setActionBarTitle(getArguments().getString("title"));

        topicId = getArguments().getString("topic_id");
        listView = rootView.findViewById(R.id.lstList);
        showPhrases();

        setupAds(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.listener = null;
    }

    public interface PhraseCallback {
    }

    /**
     * position stays -1 until getView binds the phrase to a row.
     */
    private class Phrase {
        public String text = "";
        public String code = "";
        public boolean playing = false;
        public int position = -1;

        public Phrase(String code, String text) {
            this.code = code;
            this.text = text;
            this.playing = false;
            this.position = -1;
        }
    }

    /**
     * Caches the row's views so recycled rows skip the findViewById lookups.
     */
    private class PhraseViewHolder {
        public Button button;
        public TextView label;
        public RelativeLayout panel;
        public ImageButton ukButton;
        public ImageButton usButton;
    }

    /**
     * Binds phrases to rows; label entries and playable entries share one row layout and differ by
     * which part is visible.
     */
    private class PhraseAdapter extends ArrayAdapter<Phrase>{

        private ArrayList<Phrase> phrases;

        public PhraseAdapter(Context context, int textViewResourceId,
                                ArrayList<Phrase> phrases) {
            super(context, textViewResourceId, phrases);

            this.phrases = phrases;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhraseViewHolder holder;

            // Listeners are attached once per inflated row; the data for each bind reaches them
            // through the button tags.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_speaking_phrase, null);

                holder = new PhraseViewHolder();
                holder.button = convertView.findViewById(R.id.btnPhrase);
                holder.label = convertView.findViewById(R.id.txtLabel);
                holder.button.setOnClickListener(phraseClickListener);
                holder.panel = convertView.findViewById(R.id.relPhrase);

                holder.ukButton = convertView.findViewById(R.id.btnSpeakUK);
                holder.ukButton.setOnClickListener(ukSpeakListener);

                holder.usButton = convertView.findViewById(R.id.btnSpeakUS);
                holder.usButton.setOnClickListener(usSpeakListener);

                convertView.setTag(holder);
            } else {
                holder = (PhraseViewHolder) convertView.getTag();
            }

            Phrase phrase = phrases.get(position);
            if (phrase != null) {
                // Stored so a later click can pass the right index to playAudio.
                phrase.position = position;

                // readPhrases gives section labels an empty code. Every other row is shown as a
                // playable phrase.
                if (!phrase.code.isEmpty()) {
                    holder.panel.setVisibility(View.VISIBLE);
                    holder.label.setVisibility(View.INVISIBLE);
                    holder.button.setTag(phrase);
                    holder.ukButton.setTag(phrase);
                    holder.usButton.setTag(phrase);
                    holder.button.setText(phrase.text);

                    // The grey background is reset on every bind because a recycled row may still
                    // be green from another phrase.
                    holder.button.setBackgroundColor(Color.parseColor("#636568"));
                    if (phrase.playing) {
                        holder.button.setBackgroundColor(Color.parseColor("#64A469"));
                    }
                }
                else {
                    // Label rows hide the button panel and show only the text.
                    holder.panel.setVisibility(View.INVISIBLE);
                    holder.label.setVisibility(View.VISIBLE);
                    holder.label.setText(phrase.text);
                }
            }

            return convertView;
        }
    }
}

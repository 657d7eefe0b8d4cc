/*
 * Shows a fixed, hard-coded list of lesson series in a ListView with a banner ad below it, and
 * opens the lesson lookup screen for a tapped series. onAttach stores the host activity, and
 * onCreateView then uses it to title the action bar, build the list and its adapter, and create
 * the ad. A tap stores the chosen Lesson in a field, and openLesson reads that field to build the
 * navigation arguments. The host activity must be a MainActivity, because it is cast to one both
 * when the view is built and when a lesson is opened.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.entities.Lesson;
import com.norvotia.learnenglish.database.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

/**
 * The fragment depends on onAttach running before onCreateView, since every later step reads the
 * stored activity.
 */
public class BbcListFragment extends Fragment {
    private Callback callback;
    private ListView lessonList;
    private Lesson selectedLesson;
    private ArrayList<Lesson> lessons;
    /**
     * Set in onAttach. It serves as the Context for the adapter, the inflater and the AdView.
     */
    private FragmentActivity activity;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bbclist, container, false);
        // A host that is not a MainActivity throws ClassCastException here.
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.setActionBarTitle("BBC - Learning English");
        lessonList = view.findViewById(R.id.lstList);
        // The lessons must exist before bindAdapter runs, because the adapter is built over this
        // list.
        loadLessons();
        bindAdapter();
        lessonList = view.findViewById(R.id.lstList);
        lessonList.setOnItemClickListener(
                (parent, view1, position, id) -> {
                    // The item is taken back from the adapter, so the position maps to the same
                    // Lesson that the row displays.
                    selectedLesson = (Lesson) lessonList.getItemAtPosition(position);
                    openLesson();
                });

        initAds(view);
        return view;
    }

    private void loadLessons() {
        // Each call replaces the list with a new one. The order of the add calls sets the row
        // order on screen, which is why the ids do not appear in numeric order.
        lessons = new ArrayList<>();
        lessons.add(new Lesson("0", "6 Minute English", "6MinuteEnglish", "Literacy heroes, The Ebola outbreak, Dealing with boredom, Star signs, Brazilian economy, Are faster cyclists more attractive?, ...", R.drawable.bbc6minute));
        lessons.add(new Lesson("10", "6 Minute Vocabulary (Lower-Intermediate)", "6MinuteVocabulary1", "Learning about vocabularies for lower-intermediate learners.", R.drawable.bbc6vocab1));
        lessons.add(new Lesson("11", "6 Minute Grammar (Lower-Intermediate)", "6MinuteGrammar1", "Learning about grammar for lower-intermediate learners.", R.drawable.bbc6grammar1));
        lessons.add(new Lesson("12", "6 Minute Vocabulary (Intermediate)", "6MinuteVocabulary2", "Learning about vocabularies for intermediate learners.", R.drawable.bbc6vocab2));
        lessons.add(new Lesson("13", "6 Minute Grammar (Intermediate)", "6MinuteGrammar2", "Learning about grammar for intermediate learners.", R.drawable.bbc6grammar2));
        lessons.add(new Lesson("7", "Lingohack", "Lingohack", "Get up-to-date with the latest news and understand it too with Lingohack.", R.drawable.lingohack));
        lessons.add(new Lesson("8", "Drama", "Drama", "Lucky. Success. Secrets. Angry,...", R.drawable.drama));
        lessons.add(new Lesson("9", "News Report", "NewsReport", "Improve your listening skills with lastest News.", R.drawable.newsreport));
        lessons.add(new Lesson("3", "The English We Speak", "TheEnglishWeSpeak", "Frogmarch, Proof is in the pudding, Someone is a dinosaur, Have a lot on my plate, Bells and whistles,...", R.drawable.bbcspeak));
        lessons.add(new Lesson("1", "English At Work", "EnglishAtWork", "The Business Trip, Prepare for take off, Sign on the dotted line, Putting the feelers out, ...", R.drawable.bbcwork));
        lessons.add(new Lesson("2", "Express English", "ExpressEnglish", "Freedom, Jealousy, What's your ideal date?, Three wishes, Computer games, Sweet or savoury?, Wedding vows, Eccentric, ...", R.drawable.bbcexpress));
        lessons.add(new Lesson("4", "Talking Business", "TalkingBusiness", "Telephone - Connecting, Telephone - Messages, Telephone - Flights, Meetings - Agenda setting,...", R.drawable.bbcbusiness));
        lessons.add(new Lesson("5", "Words In The News", "wordsinthenews", "Colourful football fan, Stone from the sky, Road of nails, Sumo in decline, Battle of the Oranges, Sanctuary in Indonesia, Death of a traditional craft,...", R.drawable.bbcnews));
    }

    /**
     * Any failure while building or loading the ad is caught, so the lesson list still works
     * without an ad.
     */
    private void initAds(View rootView) {
        try {
            LinearLayout adViewContainer = rootView.findViewById(R.id.adViewContainer);
            adView = new AdView(activity);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) { // error
                    // Hiding the view on a failed load means an empty banner takes up no layout
                    // space.
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

            });

            adViewContainer.addView(adView);

            // The view is made visible before the request goes out; the listener then settles the
            // final visibility once the load succeeds or fails.
            adView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            AdSize adSize = AppUtils.getAdSize(activity);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError e) {
            // adView is still null if the failure happened before the constructor returned, so
            // only an ad view that was actually created gets hidden.
            if (adView != null)
                adView.setVisibility(View.GONE);
        } catch (Exception e) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    private void bindAdapter() {
        // If adapter construction throws, the exception is swallowed and the list is left without
        // an adapter, so no rows appear.
        try {
            LessonAdapter dataAdapter = new LessonAdapter(activity, R.layout.itemrow, lessons);
            lessonList.setAdapter(dataAdapter);

        } catch (Exception ignored) {

        }
    }

    private void openLesson() {
        // This returns early if no row has been tapped yet.
        if (selectedLesson == null) return;

        String lessonId = selectedLesson.id;
        // Each id that loadLessons assigns is a string literal that appears in this list of
        // allowed ids. Only a lesson that passes this check leads to navigation.
        if (lessonId == "0" || lessonId == "1" || lessonId == "2" || lessonId == "3" || lessonId == "4"
                || lessonId == "5" || lessonId == "7" || lessonId == "8" || lessonId == "9"
                || lessonId == "10" || lessonId == "11" || lessonId == "12" || lessonId == "13"
                || lessonId == "14" || lessonId == "15") {

            Bundle args = new Bundle();
            // The lookup screen receives a fixed type of 2, the lesson's category, and a favourite
            // flag of 0.
            args.putInt("LessonType", 2);
            args.putString("Category", selectedLesson.category);
            args.putInt("Favorite", 0);

            // The shared static flag is set before navigating, so that ShortLessonLookupFragment
            // can see it when it opens.
            AppUtils.forceRefresh = true;

            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.navigateTo(ShortLessonLookupFragment.class, "BBC_LESSONS_LIST", args);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host is not a FragmentActivity.
        activity = (FragmentActivity) context;
    }

    public interface Callback {
    }

    /**
     * Rows bind from the same list object that was passed to the superclass, so getView(position)
     * and getItemAtPosition(position) return the same Lesson.
     */
    private class LessonAdapter extends ArrayAdapter<Lesson> {
        private ArrayList<Lesson> lessons;

        public LessonAdapter(Context context, int textViewResourceId,
                             ArrayList<Lesson> lessons) {
            super(context, textViewResourceId, lessons);
            this.lessons = lessons;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is; a new one is inflated only when there is nothing
            // to recycle.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated without a parent, so the root layout parameters from the XML
                // file are not applied.
                v = vi.inflate(R.layout.itemrow, null);
            }
            Lesson lesson = lessons.get(position);
            // A null entry is returned without its views being rebound.
            if (lesson != null) {
                TextView lessonTitle = v.findViewById(R.id.toptext);
                TextView lessonLink = v.findViewById(R.id.bottomtext);
                ImageView lessonImage = v.findViewById(R.id.icon);

                lessonTitle.setText(lesson.title);
                lessonLink.setText(lesson.description);

                lessonImage.setImageResource(lesson.imageResId);
            }
            return v;
        }
    }
}

/*
 * Shows the home screen as a set of tiles and turns each tile tap into a navigation call on the
 * hosting MainActivity. onCreateView registers this fragment as the click listener on fifteen
 * tiles, and onClick maps each tile id to a private open method. Each open method sets the static
 * AppUtils.forceRefresh flag to true and then calls navigateTo with a destination fragment class,
 * a tag string and an optional argument Bundle. Every navigation goes through the host stored in
 * onAttach, so that callback must run before any view or click callback. The fragment also adds an
 * options menu whose bookmarks item opens a lesson lookup screen.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and cast to MainActivity at each use, so a host of any other type throws
     * ClassCastException in onCreateView or on the first tap.
     */
    private FragmentActivity activity;
    private Listener listener;

    public interface Listener {
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the context is not a FragmentActivity; the stored
        // host is what every later navigation call uses.
        this.activity = (FragmentActivity) context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework does not call onCreateOptionsMenu, and the menu items
        // never appear.
        this.setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home_v2, container, false);
        ((MainActivity) activity).setActionBarTitle("Home");
        // Each tile registered here needs a matching case in onClick; a tile whose id has no case
        // there does nothing when tapped.
        view.findViewById(R.id.relShortConversations).setOnClickListener(this);
        view.findViewById(R.id.relDailySentences).setOnClickListener(this);
        view.findViewById(R.id.relLearnEnglish1).setOnClickListener(this);
        view.findViewById(R.id.relLearnEnglish2).setOnClickListener(this);
        view.findViewById(R.id.relSpeakingEnglish).setOnClickListener(this);
        view.findViewById(R.id.relNews).setOnClickListener(this);
        view.findViewById(R.id.relAskTeacher).setOnClickListener(this);
        view.findViewById(R.id.relShortStories).setOnClickListener(this);
        view.findViewById(R.id.relFamousPeople).setOnClickListener(this);
        view.findViewById(R.id.relVocab).setOnClickListener(this);
        view.findViewById(R.id.relVerbs).setOnClickListener(this);
        view.findViewById(R.id.relIV).setOnClickListener(this);
        view.findViewById(R.id.relIdiomCategories).setOnClickListener(this);
        view.findViewById(R.id.relAllIdioms).setOnClickListener(this);
        view.findViewById(R.id.relBookmarks).setOnClickListener(this);
        return view;
    }

    @Override public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * The ask-teacher tile passes 4 and the news tile passes 2, so both open the same
     * NewsListFragment and differ only in this "level" int.
     */
    private void openLevel(int level) {
        // The flag is set before navigating so the destination sees it when it loads; this class
        // only ever sets it to true.
        AppUtils.forceRefresh = true;
        Bundle params = new Bundle();
        params.putInt("level", level);
        ((MainActivity) this.activity).navigateTo(NewsListFragment.class, "", params);
    }

    private void openShortConversations() {
        AppUtils.forceRefresh = true;
        ((MainActivity) activity).navigateTo(TopicsFragment.class, "", null);
    }

    /**
     * Passes the tag "LISTENING_LIST", as the speaking English and famous people screens do; the
     * other destinations get an empty tag.
     */
    private void openShortStories() {
        AppUtils.forceRefresh = true;
        ((MainActivity) activity).navigateTo(StoryTagsFragment.class, "LISTENING_LIST", null);
    }

    private void openDailySentences() {
        AppUtils.forceRefresh = true;
        ((MainActivity) activity).navigateTo(SentenceProgressFragment.class, "", null);
    }

    /**
     * Arguments are built only for type 1 or 2, and any other value leaves params null, so nothing
     * is set and no navigation happens. For example, type 2 gives list_type 3 and the title ending
     * in "[2]".
     */
    private void openLearnEnglish(int type) {
        Bundle params = null;
        switch (type) {
            case 1:
                AppUtils.forceRefresh = true;
                params = new Bundle();
                params.putInt("list_type", 2);
                params.putString("title", "Let's Learn English [1]");
                break;
            case 2:
                AppUtils.forceRefresh = true;
                params = new Bundle();
                params.putInt("list_type", 3);
                params.putString("title", "Let's Learn English [2]");
                break;
        }
        // The two display flags are shared by both list types, so they are added once after the
        // switch instead of in each case.
        if (params != null) {
            params.putBoolean("bold_text", false);
            params.putBoolean("one_title", false);

            ((MainActivity) activity).navigateTo(LessonListFragment.class, "", params);
        }
    }

    private void openSpeakingEnglish() {
        AppUtils.forceRefresh = true;
        ((MainActivity) activity).navigateTo(SpeakingTopicsFragment.class, "LISTENING_LIST", null);
    }

    private void openVocab() {
        AppUtils.forceRefresh = true;
        Bundle params = new Bundle();
        // The key here is "Level" with a capital L, which is a different key from "level" in
        // openLevel because Bundle keys are case-sensitive.
        params.putInt("Level", 0);
        ((MainActivity) this.activity).navigateTo(VocabListFragment.class, "", params);
    }

    private void openVerbs() {
        AppUtils.forceRefresh = true;
        ((MainActivity) activity).navigateTo(PhrasalVerbsFragment.class, "", null);
    }

    private void openIrregularVerbs() {
        AppUtils.forceRefresh = true;
        ((MainActivity) activity).navigateTo(IrregularVerbsFragment.class, "", null);
    }

    private void openIdiomCategories() {
        AppUtils.forceRefresh = true;
        ((MainActivity) activity).navigateTo(IdiomCategoriesFragment.class, "", null);
    }

    /**
     * Opens the same IdiomListFragment as openBookmarks; the two screens differ only in the
     * bookmarks flag (0 here, 1 there) and category_id (99990 here, 99999 there).
     */
    private void openAllIdioms() {
        AppUtils.forceRefresh = true;
        Bundle params = new Bundle();
        params.putInt("bookmarks", 0);
        params.putInt("category_id", 99990);
        ((MainActivity) activity).navigateTo(IdiomListFragment.class, "", params);
    }

    private void openBookmarks() {
        AppUtils.forceRefresh = true;
        Bundle params = new Bundle();
        params.putInt("bookmarks", 1);
        params.putInt("category_id", 99999);
        ((MainActivity) activity).navigateTo(IdiomListFragment.class, "", params);
    }

    private void openFamousPeople() {
        AppUtils.forceRefresh = true;
        Bundle params = new Bundle();
        // The famous people screen gets LessonType 8 with Favorite 0, while the menu's bookmarks
        // item sends LessonType 99 with Favorite 1 to a different fragment.
        params.putInt("LessonType", 8);
        params.putInt("Favorite", 0);

        ((MainActivity) activity).navigateTo(FamousPeopleFragment.class, "LISTENING_LIST", params);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource is inflated into the menu before the superclass call.
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * After the bookmarks item navigates, the method still returns the superclass result, so every
     * item's return value comes from super. Unlike the tiles, this path does not set
     * AppUtils.forceRefresh.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bookmarks:
                Bundle params = new Bundle();
                params.putInt("LessonType", 99);
                params.putInt("Favorite", 1);
                // An empty Category is passed along with the favorite filter instead of leaving
                // the key unset.
                params.putString("Category", "");
                ((MainActivity) activity).navigateTo(ShortLessonLookupFragment2.class, "", params);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v) {
        // The switch matches on the tapped view's id; any id not listed falls through without
        // navigating.
        switch (v.getId()) {
            case R.id.relBookmarks:
                openBookmarks();
                break;
            case R.id.relAllIdioms:
                openAllIdioms();
                break;
            case R.id.relIdiomCategories:
                openIdiomCategories();
                break;
            case R.id.relIV:
                openIrregularVerbs();
                break;
            case R.id.relVerbs:
                openVerbs();
                break;
            case R.id.relVocab:
                openVocab();
                break;
            case R.id.relAskTeacher:
                openLevel(4);
                break;
            case R.id.relNews:
                openLevel(2);
                break;
            case R.id.relSpeakingEnglish:
                openSpeakingEnglish();
                break;
            case R.id.relLearnEnglish1:
                openLearnEnglish(1);
                break;
            case R.id.relLearnEnglish2:
                openLearnEnglish(2);
                break;
            case R.id.relShortConversations:
                openShortConversations();
                break;
            case R.id.relShortStories:
                openShortStories();
                break;
            case R.id.relFamousPeople:
                openFamousPeople();
                break;
            case R.id.relDailySentences:
                openDailySentences();
                break;
        }
    }
}

/*
 * Shows one news lesson from its "data" argument: three HTML text sections, a picture loaded with
 * Glide from the level's image URL, a bookmark toggle and a play button for its audio.
 * onCreateView must run before the options menu is built, because onCreateOptionsMenu reads data
 * and the news3Db that onCreateView opens. Playback follows mediaPlayer and prepared. The first
 * tap creates and prepares a player, later taps pause or resume once it is prepared, and an error
 * or onDestroy releases it back to the first state.
 */
package com.norvotia.learnenglish.conversation;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.WordMeaningDialog;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;
import com.norvotia.learnenglish.entities.LessonEntry;

import java.io.File;

/**
 * Shows one news lesson passed as "data": number, lessonText = title, vocabulary = content,
 * translation = vocabulary list, romanization = quiz, unit = level. The audio is played from the
 * level's download folder when it is there, otherwise it is streamed.
 */
public class NewsDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach, and cast to MainActivity in onCreateView to set the title.
     */
    private FragmentActivity activity;
    private LessonEntry data;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and releasePlayer, so taps made while preparing are ignored.
     */
    private boolean prepared = false;
    private ImageButton playButton;
    /**
     * Kept from onCreateOptionsMenu so showFavorite can change the bookmark icon later. It is null
     * until the menu is built.
     */
    private Menu optionsMenu;
    /**
     * Mirrors the bookmark icon, and is flipped before the new state is saved.
     */
    private boolean isFavorite;

    public NewsDetailFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the bookmark and dictionary items
        // do not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_newsdetail, container, false);
        // Precondition: the fragment must be created with a "data" argument, because every later
        // method reads data.
        data = (LessonEntry) getArguments().getSerializable("data");

        ((MainActivity) activity).setActionBarTitle(data.lessonText);
        // Opened before saveConvoLastVisit below and before the menu queries bookmarks through
        // AppUtils.news3Db.
        AppUtils.openNews3Db(activity);

        ((TextView) v.findViewById(R.id.txtContent)).setText(Html.fromHtml(textOf(data.vocabulary)));
        ((TextView) v.findViewById(R.id.txtVocab)).setText(Html.fromHtml(textOf(data.translation)));
        ((TextView) v.findViewById(R.id.txtQuiz)).setText(Html.fromHtml(textOf(data.romanization)));

        ImageView imageView = v.findViewById(R.id.imgImage);
        // The picture URL is the level's image base plus the number, e.g. lesson 42 loads
        // imagesUrl() + "42.jpg".
        Glide.with(activity).load(imagesUrl() + data.number + ".jpg").into(imageView);

        playButton = v.findViewById(R.id.imgPlay);
        playButton.setOnClickListener(this);

        // NewsListFragment highlights the lesson last read at this level; level-1 news is listed
        // under level 2.
        AppUtils.news3Db.saveConvoLastVisit("NEWS_" + (data.unit == 1 ? 2 : data.unit), data.number);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        optionsMenu = menu;
        // The stored flag is compared with "1", and any other value shows the empty icon.
        showFavorite(AppUtils.news3Db.isBookmarked(data.number, bookmarkType()).equals("1"));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_bookmark) {
            // The icon and flag are flipped first so that saveBookmark receives the new state.
            showFavorite(!isFavorite);
            AppUtils.news3Db.saveBookmark(data, isFavorite, bookmarkType());
            return true;
        } else if (item.getItemId() == R.id.action_dict) {
            new WordMeaningDialog(activity, "").show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgPlay) {
            togglePlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and frees any player when the fragment goes away. releasePlayer does nothing when
        // no player exists.
        releasePlayer();
    }

    /**
     * Bookmarks of news are stored as exam type level + 2: 3, 4 and 6 for levels 1, 2 and 4, the
     * types the bookmark lists open here.
     */
    private int bookmarkType() {
        return data.unit + 2;
    }

    private void showFavorite(boolean favorite) {
        isFavorite = favorite;
        // Item 1 of menu_detail is the bookmark.
        optionsMenu.getItem(1).setIcon(favorite ? R.drawable.favorite : R.drawable.infavorite);
    }

    private void togglePlayback() {
        // No player yet: this is the first tap, or the first tap after a failure released the
        // player.
        if (mediaPlayer == null) {
            startPlayer();
        } else if (prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
            } else {
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
            }
        }
    }

    /**
     * Prepares in the background and starts once ready; a failure releases the player so the next
     * tap tries again.
     */
    private void startPlayer() {
        String fileName = data.number + ".mp3";
        // The local path is the app's external files folder, then NewsListFragment's folder for
        // this lesson, then the file name, e.g. 42.mp3 for lesson 42.
        File file = new File(activity.getExternalFilesDir(null), NewsListFragment.getFolderPath(data) + "/" + fileName);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Marks the player ready for later taps, then starts playback without waiting for
                // another tap.
                prepared = true;
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is kept after completion, so the next tap finds it not playing and
                // calls start again to replay it.
                playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                releasePlayer();
                playButton.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                AppUtils.showAlert(activity, "Unable to play audio. Check your internet connection.");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            // A downloaded file is used first; otherwise the same file name is appended to the
            // level's audio base URL.
            mediaPlayer.setDataSource(file.exists() ? file.getPath() : audioUrl() + fileName);
            mediaPlayer.prepareAsync();
            // The pause icon shows during preparation, before any sound plays.
            playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
        } catch (Exception ex) {
            // setDataSource can throw, for example on a bad path. Releasing here resets the state
            // so the next tap starts over.
            releasePlayer();
            AppUtils.showAlert(activity, "Unable to play audio. Check your internet connection.");
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even when no player exists, so a newly built player is never treated as ready.
        prepared = false;
    }

    private static String textOf(String html) {
        return html == null ? "" : html;
    }

    private String audioUrl() {
        // Levels 1 to 5 map to their base URLs, and any other level falls through to the empty
        // base below.
        switch (data.unit) {
            case 1: return AppUtils.news1Url;
            case 2: return AppUtils.news2Url;
            case 3: return AppUtils.news3Url;
            case 4: return AppUtils.news4Url;
            case 5: return AppUtils.news5Url;
        }
        return "";
    }

    private String imagesUrl() {
        switch (data.unit) {
            case 1: return AppUtils.news1ImagesUrl;
            case 2: return AppUtils.news2ImagesUrl;
            case 3: return AppUtils.news3ImagesUrl;
            case 4: return AppUtils.news4ImagesUrl;
            case 5: return AppUtils.news5ImagesUrl;
        }
        return "";
    }
}

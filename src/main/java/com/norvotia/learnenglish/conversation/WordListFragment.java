/*
 * Shows one vocabulary set as a searchable list. Each row can play the word's audio clip, check
 * the user's pronunciation through the speech recognizer, or open a meaning dialog. The "wordset"
 * argument picks three things: the word list read from the words database, the zip archive to
 * download, and the folder under the external files directory where clips are unpacked. Tapping
 * the status text queues that archive with DownloadManager; a background thread writes progress
 * into the text, and a receiver registered in onCreate and removed in onDestroy unzips the archive
 * when the download completes. Playback works only after that unzip has placed files named after
 * each word plus ".mp3" in the folder.
 */
package com.norvotia.learnenglish.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.WordMeaningDialog;
import com.norvotia.learnenglish.activity.MainActivity;
import com.norvotia.learnenglish.database.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class WordListFragment extends Fragment implements View.OnClickListener {

	public interface Listener {
	}

	private ListView wordListView;
	private ArrayList<String> allWords;
	private Typeface typeface;
	private FragmentActivity activity;

	/**
	 * Set while a clip plays, so a tap on any row's listen button is ignored until the completion
	 * listener or the failure path clears it.
	 */
	private boolean isPlaying = false;

	private WordAdapter adapter;

	// download
	private DownloadManager downloadManager;
	/**
	 * Id returned by enqueue. The polling thread and the completion receiver both query
	 * DownloadManager by this id, so only the most recently enqueued archive is tracked.
	 */
	private long downloadId;
	private DownloadReceiver downloadReceiver;
	/**
	 * Written by the polling thread and read inside the runnable it posts to the UI thread.
	 */
	private int downloadPercent;
	private TextView statusText;
	private String downloadUrl;
	private String fileName;

	private Listener listener;

	private final int speechRequestCode = 1234;
	/**
	 * The lowercase, trimmed word the recognizer was launched for; onActivityResult compares the
	 * recognizer's result against it.
	 */
	private String spokenWord;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == requestCode) {

			// EXTRA_RESULTS is ordered best guess first, so only the top match is checked against
			// spokenWord.
			if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK && data != null) {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String strSpeech2Text = matches.get(0);

				AppUtils.showAlert(activity, checkPronunciation(strSpeech2Text, spokenWord));
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a FragmentActivity; onCreate and later code use this field, so it has
		// to be set before them.
		this.activity = (FragmentActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The word being checked outlives a recreation while the recognizer is open.
		if (savedInstanceState != null) {
			spokenWord = savedInstanceState.getString("spokenWord");
		}
		// The receiver lives for the fragment's whole lifetime, paired with the unregister in
		// onDestroy, so a download that finishes while the view is rebuilt is still handled.
		downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		downloadReceiver = new DownloadReceiver();
		activity.registerReceiver(downloadReceiver, filter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("spokenWord", spokenWord);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_lessonlookup, menu);
		MenuItem searchItem = menu.findItem(R.id.menu_search);

		// The host must be MainActivity with a support action bar; the bar's themed context makes
		// the search field match the bar's styling.
		SearchView searchView = new SearchView(((MainActivity) activity).getSupportActionBar().getThemedContext());

		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		searchItem.setActionView(searchView);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String s) {
				// Text cleared after a search, as on collapsing the field, shows the whole list again.
				if (s.isEmpty() && wordListView.getCount() < allWords.size()) {
					updateWordList(false, "");
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				// Submitting filters the list by substring; a blank query shows the full list.
				updateWordList(true, s);
				return false;
			}
		});

		// The field appears already expanded as a text box rather than as a search icon.
		searchView.setIconifiedByDefault(false);
		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});

		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View createdView = inflater.inflate(R.layout.fragment_wordlist, container, false);

		wordListView = createdView.findViewById(R.id.lstList);

		// Touching the list hides the keyboard left open by the search field. Returning false lets
		// the list still scroll and handle row clicks.
		wordListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {

					InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(Activity.INPUT_METHOD_SERVICE);

					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				} catch (Exception e) {
				}

				return false;
			}
		});

		statusText = createdView.findViewById(R.id.txtDownload);

		statusText.setOnClickListener(this);

		AppUtils.openWords2Db(activity);

		// Loaded once per view creation; searching filters this list and never reloads it.
		allWords = AppUtils.words2Db.getWordList(getArguments().getInt("wordset"));

		updateWordList(false, "");

		// download external
		int wordSet = getArguments().getInt("wordset");
		downloadUrl = "http://downloads.example/vocab2/";
		// Only sets 0 to 4 have an archive name; for any other value fileName stays null and the
		// URL ends with "null".
		if (wordSet == 0) {
			fileName = "mostcommon.zip";
		} else if (wordSet == 1) {
			fileName = "ielts_academic.zip";
		} else if (wordSet == 2) {
			fileName = "toeic.zip";
		} else if (wordSet == 3) {
			fileName = "toefl.zip";
		} else if (wordSet == 4) {
			fileName = "kidwords.zip";
		}

		downloadUrl += fileName;

		return createdView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		activity.unregisterReceiver(downloadReceiver);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.txtDownload) {
			// Asks for confirmation first, because the download replaces any archive already saved
			// for this set.
			new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
					.setTitle("Vocabulary Listening")
					.setMessage("Do you want to download audios?")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startDownload();
						}
					}).setIcon(android.R.drawable.ic_dialog_info).show();

		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * Audio files live at <external files dir>/<videoPrefix><wordset>/<word>, for example
	 * "apple.mp3" under the folder for set 2.
	 */
	public void playAudio(String word, final ImageButton button) {
		try {
			if (isPlaying) {
				return;
			}

			String audioPath = AppUtils.videoPrefix + getArguments().getInt("wordset") + "/" + word;
			File file = new File(activity.getExternalFilesDir(null), audioPath);
			if (!file.exists()) {
				AppUtils.showAlert(activity, "Please download audios before listening.");
				return;
			}

			// The button is disabled and shows the speaking icon until playback ends; the
			// completion listener or the catch block restores it.
			isPlaying = true;
			if (button != null) {
				button.setEnabled(false);
				button.setImageResource(R.drawable.speaking);
			}
			MediaPlayer mp = MediaPlayer.create(activity,
					Uri.parse(activity.getExternalFilesDir(null).getPath() + "/" + audioPath));

			mp.start();
			// Releases the player when the clip ends, so each tap creates and frees its own
			// player.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					isPlaying = false;
					mp.release();
					if (button != null) {
						button.setEnabled(true);
						button.setImageResource(R.drawable.speak);
					}
				}
			});
		} catch (Exception e) {
			isPlaying = false;
			if (button != null) {
				button.setEnabled(true);
				button.setImageResource(R.drawable.speak);
			}
		}
	}

	/**
	 * Adapter over whatever list it is given, either allWords itself or a filtered copy.
	 */
	private class WordAdapter extends ArrayAdapter<String> {
		private ArrayList<String> words;

		public WordAdapter(Context context, int textViewResourceId, ArrayList<String> wordsList) {
			super(context, textViewResourceId, wordsList);
			this.words = wordsList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			ViewHolder holder;

			// Inflates a row and wires its three shared listeners only for a new view. Recycled
			// rows just get new tags, and the listeners read the word from the tapped button's
			// tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_vocab2, null);

				holder = new ViewHolder();
				holder.listenButton = v.findViewById(R.id.cmdListen);
				holder.listenButton.setOnClickListener(listenClickListener);

				holder.speakButton = v.findViewById(R.id.cmdListen1);
				holder.speakButton.setOnClickListener(speakClickListener);

				holder.dictButton = v.findViewById(R.id.cmdDict);
				holder.dictButton.setOnClickListener(dictClickListener);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// The same lowercase, trimmed form names the audio file and becomes the recognizer's
			// target, so both stay consistent with what the row shows.
			String word = words.get(position).toLowerCase().trim();

			if (word != null) {
				holder.listenButton.setTag(word);
				holder.speakButton.setTag(word);
				holder.dictButton.setTag(word);

				TextView wordText = v.findViewById(R.id.bottomtext);
				wordText.setTypeface(typeface);
				wordText.setText(word);

			}

			return v;
		}
	}

	private static class ViewHolder {
		public ImageButton listenButton;
		public ImageButton speakButton;
		public ImageButton dictButton;
	}

	private View.OnClickListener listenClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The ".mp3" suffix is added here, so playAudio receives a full file name.
			String word = v.getTag().toString() + ".mp3";
			playAudio(word, (ImageButton) v);
		}
	};

	private View.OnClickListener speakClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stored before the recognizer opens, because the result arrives later in
			// onActivityResult; onSaveInstanceState keeps it across recreation.
			spokenWord = v.getTag().toString().trim().toLowerCase();
			startSpeechRecognition(v.getTag().toString());
		}
	};

	private View.OnClickListener dictClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			WordMeaningDialog dialog = new WordMeaningDialog(activity, v.getTag().toString().trim());
			dialog.show();
		}
	};

	// download

	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				DownloadManager.Query query = new DownloadManager.Query();
				// Any completion broadcast triggers a lookup of downloadId only, whichever
				// download actually finished.
				query.setFilterById(downloadId);
				Cursor c = downloadManager.query(query);
				if (c.moveToFirst()) {
					handleDownloadStatus(c);
				}
				c.close();
			}
		}
	}

	private void startDownload() {

		if (!AppUtils.isNetworkConnected(activity)) {
			AppUtils.showAlert(activity, "Network unavailable!");
			return;
		}

		// Scans pending, running and paused downloads. If any URI ends in the same file name,
		// ignoring case, no second request is queued.
		boolean isDownloading = false;
		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
				| DownloadManager.STATUS_PAUSED);
		Cursor cursor = downloadManager.query(q);
		int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (isDownloading) {
				break;
			} else {
				if (fileName.equalsIgnoreCase(AppUtils.getFileName(cursor.getString(columnIndex)))) {
					// same file is already queued or downloading
					isDownloading = true;
				}
			}
		}
		cursor.close();

		if (isDownloading) {
			AppUtils.showAlert(activity, "The data is being downloaded.");
		} else {
			// delete old file
			deleteDownloadedFile();

			Uri uri = Uri.parse(downloadUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// Both mobile and Wi-Fi are allowed, but not while roaming.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
					| DownloadManager.Request.NETWORK_WIFI);

			request.setAllowedOverRoaming(false);
			request.setTitle("English Vocabulary");
			request.setDescription("Downloading data");

			request.setDestinationInExternalFilesDir(activity, null,
					AppUtils.videoPrefix + getArguments().getInt("wordset") + "/" + fileName);

			downloadId = downloadManager.enqueue(request);

			// Polls the download's row repeatedly. It stops on success or failure, or when the row
			// no longer exists (for example after the user cancels the download).
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					boolean downloading = true;

					while (downloading) {

						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(downloadId);

						Cursor cursor = downloadManager.query(q);
						if (cursor.getCount() < 1) {
							// the download is no longer known to the DownloadManager
							downloading = false;
						} else {
							if (cursor.moveToFirst()) {
								int bytesDownloaded = cursor.getInt(cursor
										.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								int bytesTotal = cursor.getInt(cursor
										.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
								int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
								if (status == DownloadManager.STATUS_SUCCESSFUL
										|| status == DownloadManager.STATUS_FAILED) {
									downloading = false;
								}

								if (bytesTotal > 0) {

									// The 100L keeps the product in long. A 30,000,000-byte file
									// at full size would give 3,000,000,000, which is beyond int
									// range. Example: 2,500,000 of 10,000,000 bytes gives 25.
									downloadPercent = (int) (bytesDownloaded * 100L / bytesTotal);

									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											statusText.setText("Downloading... " + String.valueOf(downloadPercent) + "%");
											// At 100% the text switches to a saving message, which
											// stays until handleDownloadStatus writes "Completed."
											// after unzipping.
											if (downloadPercent >= 100) {
												statusText.setText("Saving files... Do NOT quit the app.");
											}
										}
									});
								}
							}
						}
						cursor.close();
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Called from the receiver on the main thread with the cursor on downloadId's row. Every
	 * status other than successful shows the connection error text, including paused, pending and
	 * running.
	 */
	private void handleDownloadStatus(Cursor c) {

		String statusMessage = "";
		int reason = 0;
		int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

		switch (status) {
			case DownloadManager.STATUS_FAILED:
				statusMessage = "FAILED";
				break;

			case DownloadManager.STATUS_PAUSED:
				statusMessage = "STATUS_PAUSED";
				break;

			case DownloadManager.STATUS_PENDING:
				statusMessage = "PENDING";
				break;

			case DownloadManager.STATUS_RUNNING:
				statusMessage = "RUNNING";
				break;

			case DownloadManager.STATUS_SUCCESSFUL:
				statusMessage = "Download Complete.";
				break;
		}

		if (!statusMessage.equalsIgnoreCase("download complete.")) {
			this.statusText.setText("Error. Please check your internet connection.");
		} else {

			try {

				// Unzips the archive into the set's audio folder. If the unzip fails, an alert is
				// shown and the zip is left in place.
				Boolean unzipSuccess = AppUtils.unzipFile(activity, AppUtils.videoPrefix + getArguments().getInt("wordset")
						+ "/" + fileName,AppUtils.videoPrefix + getArguments().getInt("wordset"));
				if (!unzipSuccess) {
					AppUtils.showAlert(
							activity,
							"Error when generating audio files on your device. Please check device's storage and try to download again.");
					return;
				}

				// delete zip file
				File zipFile = new File(activity.getExternalFilesDir(null), AppUtils.videoPrefix
						+ getArguments().getInt("wordset") + "/" + fileName);
				// The zip is deleted only after a successful unzip; the extracted clips are what
				// playAudio looks for.
				zipFile.delete();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WordListFragment.this.statusText.setText("Completed.");
					}
				});

			} catch (Exception e) {

			}

		}
	}

	private void deleteDownloadedFile() {
		File file = new File(activity.getExternalFilesDir(null), AppUtils.videoPrefix
				+ getArguments().getInt("wordset") + "/" + fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Builds a new adapter on each call rather than updating the old one. Exceptions, for example
	 * when this runs before the view exists, are swallowed.
	 */
	private void updateWordList(boolean searching, String filterWord) {
		try {
			if (searching) {

				ArrayList<String> searchResults = filterWords(filterWord);
				adapter = new WordAdapter(activity, R.layout.row_vocab2, searchResults);
				wordListView.setAdapter(adapter);

			} else {
				adapter = new WordAdapter(activity, R.layout.row_vocab2, allWords);
				wordListView.setAdapter(adapter);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Case-insensitive substring match that keeps the original spelling; "ap" matches both "Apple"
	 * and "grape". A blank filter returns the allWords list itself, not a copy.
	 */
	private ArrayList<String> filterWords(String filterWord) {

		if (filterWord.trim().isEmpty()) {
			return allWords;
		}

		ArrayList<String> filterWords = new ArrayList<String>();
		for (String word : allWords) {
			String lower = word.toLowerCase();

			if (lower.contains(filterWord.toLowerCase())) {
				filterWords.add(word);
			}
		}

		return filterWords;

	}

	/**
	 * Requests US English free-form recognition with the word shown in the prompt. Devices without
	 * a recognizer throw ActivityNotFoundException, which becomes a toast.
	 */
	private void startSpeechRecognition(String word) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Repeat Word:\n" + word);
		try {
			startActivityForResult(intent, speechRequestCode);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(activity, getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Strips ?, ., ! and commas and lowercases both strings before comparing, so a result of
	 * "Hello." counts as correct for "hello". Any other difference, including extra words, is
	 * marked wrong.
	 */
	private String checkPronunciation(String recognizedWord, String mainWord) {

		String expected = "", recognized = "";
		expected = mainWord.replace("?", "").replace(".", "").replace("!", "").replace(",", "").toLowerCase().trim();
		recognized = recognizedWord.replace("?", "").replace(".", "").replace("!", "").replace(",", "").toLowerCase().trim();

		if (expected.equalsIgnoreCase(recognized)) {
			return "AWESOME!\n\nYour pronunciation is correct.";
		} else {
			return "WRONG!\n\nTRY AGAIN";
		}

	}
}

/*
 * Tracks one DownloadManager download for a row of ShortLessonLookupFragment2. The constructor
 * captures the row's views. run, on a worker thread, posts ProgressStartRunnable, then queries the
 * download in a loop. Whenever the total size is known, it writes the percent into
 * fragment.progressByPosition under the row's position and posts a
 * ShortLessonProgressUpdateRunnable that reads it back.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.LearningItem;

/**
 * Runs on a background thread and keeps querying this one download until it ends, posting progress
 * to the UI thread.
 */
class ShortLessonDownloadTask implements Runnable {

    /**
     * Provides lessonList, activity, downloadManager and progressByPosition.
     */
    final ShortLessonLookupFragment2 fragment;
    final int position;
    final long downloadId;
    final LearningItem lesson;
    /**
     * Replaced by ShortLessonProgressUpdateRunnable each time it runs while the row is visible.
     */
    View rowView;
    TextView progressText;
    ImageButton downloadButton;

    ShortLessonDownloadTask(ShortLessonLookupFragment2 fragment, int position, long downloadId, LearningItem lesson) {
        this.fragment = fragment;
        this.position = position;
        this.downloadId = downloadId;
        this.lesson = lesson;
        // Must be built on the UI thread while the row is on screen. The adapter position is
        // turned into a child index, e.g. position 12 with first visible 10 gives child 2.
        this.rowView = fragment.lessonList.getChildAt(position - fragment.lessonList.getFirstVisiblePosition());
        this.progressText = rowView.findViewById(R.id.text_progress);
        this.downloadButton = rowView.findViewById(R.id.btn_download);
    }

    @Override
    public void run() {
        try {
            // Posted first, so the start state is queued before any progress update.
            fragment.activity.runOnUiThread(new ProgressStartRunnable(this));
            boolean downloading = true;
            // poll the download and publish its progress until it is over
            while (downloading) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = fragment.downloadManager.query(query);
                // If the download's row is gone, polling stops.
                if (cursor.getCount() < 1 || !cursor.moveToFirst()) {
                    downloading = false;
                } else {
                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Success or failure only ends the loop after this pass, so the final percent
                    // is still published.
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL || downloadStatus == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // The total size is not positive until it is known, so no percent is published
                    // before then.
                    if (bytesTotal > 0) {
                        // The long math avoids int overflow on large files, e.g. 1,500,000 of
                        // 6,000,000 bytes gives 25.
                        final int progress = (int) (bytesDownloaded * 100L / bytesTotal);
                        // Written on the worker thread and read on the UI thread by the posted
                        // runnable, which sees the newest value in the map when it runs.
                        fragment.progressByPosition.put(this.position, progress);
                        fragment.activity.runOnUiThread(new ShortLessonProgressUpdateRunnable(this));
                    }
                }
                // There is no pause between passes, so the next query follows right after this
                // cursor is closed.
                cursor.close();
            }
        } catch (Exception ex) {
        }
    }
}

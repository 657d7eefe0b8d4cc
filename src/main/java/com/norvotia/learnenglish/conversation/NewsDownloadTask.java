/*
 * Follows one DownloadManager download for a row of NewsListFragment from a background thread. The
 * constructor runs on the calling thread and captures the row's views. run posts
 * DownloadStartRunnable, then queries the download over and over. Whenever the total size is
 * known, it stores the percent in fragment.downloadProgress under the row's position and posts
 * DownloadProgressRunnable to the UI thread.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.LessonEntry;

/**
 * Polls DownloadManager for a single download on its own thread and posts progress updates to the
 * UI thread.
 */
class NewsDownloadTask implements Runnable {
    /**
     * Supplies the activity, downloadManager and downloadProgress map that run uses.
     */
    final NewsListFragment fragment;
    final ListView listView;
    final int position;
    final long downloadId;
    final LessonEntry lesson;

    View rowView;
    TextView progressView;
    ImageButton downloadButton;

    NewsDownloadTask(NewsListFragment newsListFragment, ListView listView, int position, long downloadId, LessonEntry lesson) {
        this.fragment = newsListFragment;
        this.listView = listView;
        this.position = position;
        this.downloadId = downloadId;
        this.lesson = lesson;

        // Captures the row on the calling thread, at the offset of position from the first visible
        // row.
        rowView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // Precondition: the row must be on screen when the task is built. Otherwise getChildAt
        // gives null and this call throws.
        progressView = rowView.findViewById(R.id.text_progress);
        downloadButton = rowView.findViewById(R.id.btn_download);
    }

    @Override
    public void run() {
        try {
            // Posted before the first query, so it is queued ahead of every progress update on the
            // same UI thread.
            fragment.activity.runOnUiThread(new DownloadStartRunnable(this));

            boolean downloading = true;

            // Polls with no delay between queries. The loop ends once the download is successful,
            // failed or removed, or when an exception leaves it.
            while (downloading) {

                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);

                Cursor cursor = fragment.downloadManager.query(q);
                // An empty cursor means the download was removed.
                if (cursor.getCount() < 1) {
                    downloading = false;
                } else {
                    // When moveToFirst fails, downloading stays true and the next pass queries
                    // again.
                    if (cursor.moveToFirst()) {
                        int bytesDownloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytesTotal = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        int progress = 0;

                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Status is checked before progress, so a finished download still stores
                        // and posts its final percent in this pass before the loop stops.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        // The total size is not known at first, so progress is reported only once
                        // it is positive.
                        if (bytesTotal > 0) {
                            // Multiplying by 100L avoids int overflow. For example, 1,500,000 of
                            // 6,000,000 bytes gives 25.
                            progress = (int) (bytesDownloaded * 100L / bytesTotal);
                            fragment.downloadProgress.put(position, progress);

                            // Update UI
                            fragment.activity.runOnUiThread(new DownloadProgressRunnable(this));
                        }

                    }
                }

                // Each pass opens a new cursor, which is closed here before the next query.
                cursor.close();
            }
        } catch (Exception ex) {
        }
    }
}

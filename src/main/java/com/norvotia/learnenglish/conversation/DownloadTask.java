/*
 * Polls the system DownloadManager on a background thread for one queued lesson audio download and
 * reports its progress to one list row. The constructor runs on the thread that creates the task
 * and captures that row's views. run() first posts StartProgressRunnable and then queries the
 * download by id in a loop. Each time the total size is known, it stores the percentage in the
 * fragment's downloadProgress map under the row position and posts ProgressUpdateRunnable to the
 * UI thread. The loop ends when the download succeeds, fails or no longer exists.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.LearningItem;

class DownloadTask implements Runnable {
    final LessonLookupFragment fragment;
    final int position;
    final long downloadId;
    final LearningItem lesson;

    View row;
    TextView progressText;
    ImageButton downloadButton;

    DownloadTask(LessonLookupFragment fragment, int position, long downloadId, LearningItem lesson)
    {
        this.fragment = fragment;
        this.position = position;
        this.downloadId = downloadId;
        this.lesson = lesson;

        // The child index is relative to the first visible row: for row 12 with row 10 at the top,
        // this takes child 2.
        row = fragment.listView.getChildAt(position - fragment.listView.getFirstVisiblePosition());
        progressText = row.findViewById(R.id.text_progress);
        downloadButton = row.findViewById(R.id.btn_download);
    }

    @Override
    public void run() {
        try {
            // Posted before the first poll so the row shows 0 % even while the total size is still
            // unknown.
            fragment.activity.runOnUiThread(new StartProgressRunnable(this));

            // poll the download manager until the download ends
            boolean isDownloading = true;
            while (isDownloading) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);

                Cursor cursor = fragment.downloadManager.query(q);
                if (cursor.getCount() >= 1) {
                    if (cursor.moveToFirst()) {
                        int downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // The status is read before the progress update, so the last poll of a
                        // successful download still posts its final percentage.
                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL
                                || downloadStatus == DownloadManager.STATUS_FAILED)
                            isDownloading = false;

                        // A total that is not positive skips the update, which avoids dividing by
                        // zero.
                        if (total > 0) {
                            // The long cast keeps 100 * downloaded from overflowing int. For
                            // example, 1,500,000 of 3,000,000 bytes gives 150,000,000 / 3,000,000
                            // = 50.
                            int downloadPercent = (int) (100 * ((long) downloaded) / total);
                            fragment.downloadProgress.put(position, downloadPercent);
                            fragment.activity.runOnUiThread(new ProgressUpdateRunnable(this));
                        }
                    }
                }
                else isDownloading = false; // the download was removed
                // A new cursor is opened on every pass, so each one is closed before the next
                // query.
                cursor.close();
            }
        }
        catch(Exception ex)
        {

        }
    }
}

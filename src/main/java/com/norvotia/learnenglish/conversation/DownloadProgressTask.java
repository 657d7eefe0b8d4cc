/*
 * Polls the system DownloadManager on a background thread for one enqueued download, turning byte
 * counts into a percentage and pushing label updates to the UI thread. The constructor captures
 * the list row's progress label and download button. run() resets the label to zero, then
 * repeatedly stores the percentage in the fragment's downloadProgress map under the row position
 * until the download ends.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.LessonEntry;

class DownloadProgressTask implements Runnable {
    final LessonListFragment fragment;
    final int position;
    final long downloadId;
    final LessonEntry lesson;
    View rowView;
    TextView progressView;
    ImageButton rowDownloadButton;
    DownloadProgressTask(LessonListFragment fragment, int position, long downloadId, LessonEntry lesson) {
        this.fragment = fragment;
        this.position = position;
        this.downloadId = downloadId;
        this.lesson = lesson;

        // Child indexes are relative to the first visible row, so the row must be on screen here:
        // position 12 with row 10 at the top gives child 2.
        this.rowView = fragment.lessonList.getChildAt(this.position - fragment.lessonList.getFirstVisiblePosition());
        this.progressView = rowView.findViewById(R.id.text_progress);
        this.rowDownloadButton = rowView.findViewById(R.id.btn_download);
    }

    @Override
    public void run() {
        try {
            // Posted before the loop, so the UI thread shows "0 %" ahead of any progress update
            // the loop queues.
            fragment.activity.runOnUiThread(new ZeroProgressRunnable(this));
            boolean downloading = true;
            // Exits once the download has succeeded, failed or been removed. Each pass issues a new
            // query with no wait between passes.
            while (downloading) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);

                Cursor cursor = fragment.downloadManager.query(q);
                // An empty cursor means no row for this id: the download was removed.
                if (cursor.getCount() >= 1 && cursor.moveToFirst()) {
                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));


                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // The total size stays -1 until it is known; this guard also keeps the
                    // division below from dividing by zero.
                    if (bytesTotal > 0) {
                        // The 100L makes the product a long, so it cannot overflow int before
                        // dividing: 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000 =
                        // 50.
                        final int progress = (int)((bytesDownloaded * 100L) / bytesTotal);
                        fragment.downloadProgress.put(position, progress);
                        fragment.activity.runOnUiThread(new LessonProgressUpdateRunnable(this));
                    }
                } else downloading = false;
                cursor.close();
            }
        } catch (Exception e) {

        }
    }


}

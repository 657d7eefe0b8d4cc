/*
 * Pushes one lesson's download progress to the screen. It stores the percentage text on the lesson
 * so the adapter can redraw it, and marks the lesson downloaded at 100. When the row is visible,
 * it also updates the row's progress text and swaps its button to the delete icon.
 */
package com.norvotia.learnenglish.conversation;

import com.norvotia.learnenglish.R;

class DownloadProgressRunnable implements Runnable {
    final NewsDownloadTask task;

    DownloadProgressRunnable(NewsDownloadTask downloadTask) {
        this.task = downloadTask;
    }

    @Override
    public void run() {
        // Update UI
        task.lesson.extraNote = task.fragment.downloadProgress.get(task.position) + " %";
        if (task.fragment.downloadProgress.get(task.position) >= 100) {
            task.lesson.hasNotes = true;
        }

        // Rows that are off screen are skipped; the adapter shows lesson.extraNote when they
        // scroll back in, so an off-screen row finished at 100 still shows "100 %".
        if (task.position >= task.listView.getFirstVisiblePosition() && task.position <= task.listView.getLastVisiblePosition()) {
            task.rowView = task.fragment.getItemView(task.position, task.listView);
            task.progressView = task.rowView.findViewById(R.id.text_progress);
            task.downloadButton = task.rowView.findViewById(R.id.btn_download);
            task.progressView.setText(task.lesson.extraNote);
            if (task.fragment.downloadProgress.get(task.position) >= 100 && task.downloadButton != null) {
                task.downloadButton.setBackgroundResource(R.drawable.delete_file);

                // Reset download progress
                task.lesson.extraNote = "";
            }
        }
    }
}

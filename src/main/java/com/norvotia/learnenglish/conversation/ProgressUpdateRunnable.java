/*
 * Runs on the UI thread after each successful poll of a DownloadTask. It writes the row's
 * percentage into lesson.note, so later rebinding shows it, and marks the lesson studied once it
 * reaches 100. If the row is on screen, it also re-fetches the row's views and updates the text
 * and button.
 */
package com.norvotia.learnenglish.conversation;

import com.norvotia.learnenglish.R;

class ProgressUpdateRunnable implements Runnable {
    final DownloadTask task;
    ProgressUpdateRunnable(DownloadTask task) {
        this.task = task;
    }
    public void run() {
        task.lesson.note = task.fragment.downloadProgress.get(task.position)+" %";
        if(task.fragment.downloadProgress.get(task.position) >= 100)
        {
            task.lesson.studied = true;
        }

        // Off-screen rows are left alone, and getView shows the saved note when they scroll back.
        if(task.position >= task.fragment.listView.getFirstVisiblePosition() && task.position <= task.fragment.listView.getLastVisiblePosition()){
            task.row = task.fragment.getVisibleChild(task.position, task.fragment.listView);
            task.progressText = task.row.findViewById(R.id.text_progress);
            task.downloadButton = task.row.findViewById(R.id.btn_download);
            task.progressText.setText(task.lesson.note);

            if(task.fragment.downloadProgress.get(task.position) >= 100)
            {
                if(task.downloadButton != null)
                    task.downloadButton.setBackgroundResource(R.drawable.delete_file);
            }
        }
    }
}

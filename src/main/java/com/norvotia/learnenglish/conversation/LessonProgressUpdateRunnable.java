/*
 * Turns the percentage that a DownloadProgressTask last stored in the fragment's downloadProgress
 * map into the lesson's note text. When the row is visible, it also shows that percentage on the
 * row's progress label and button. The map is read each time this runs, so it shows the value
 * current at run time, not the one current when it was posted.
 */
package com.norvotia.learnenglish.conversation;

import com.norvotia.learnenglish.R;

/**
 * Runs on the UI thread after each new percentage is recorded in downloadProgress.
 */
class LessonProgressUpdateRunnable implements Runnable {
    /**
     * The shared task whose row view fields are replaced on every run that finds the row visible.
     */
    final DownloadProgressTask task;
    LessonProgressUpdateRunnable(DownloadProgressTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The text is stored on the lesson so getView shows it again when the row is rebound.
        task.lesson.extraNote = task.fragment.downloadProgress.get(task.position) + " %";

        // Set before the visibility check so an offscreen row still shows the delete icon once it
        // is bound.
        if (task.fragment.downloadProgress.get(task.position) >= 100) {
            task.lesson.hasNotes = true;
        }

        //if row is out of sight, just return
        if (task.position < task.fragment.lessonList.getFirstVisiblePosition() || task.position > task.fragment.lessonList.getLastVisiblePosition()) {
            return;
        }

        // Fetched again because recycled views may now show other positions.
        task.rowView = task.fragment.getListItemView(task.position, task.fragment.lessonList);
        task.progressView = task.rowView.findViewById(R.id.text_progress);
        task.rowDownloadButton = task.rowView.findViewById(R.id.btn_download);
        task.progressView.setText(task.lesson.extraNote);

        // At 100 or more the button becomes a delete icon. A row without that button keeps only
        // the text update.
        if (task.fragment.downloadProgress.get(task.position) >= 100) {
            if (task.rowDownloadButton != null) {
                task.rowDownloadButton.setBackgroundResource(R.drawable.delete_file);
            }
        }
    }
}

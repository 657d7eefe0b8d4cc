/*
 * On the UI thread, shows the percent that ShortLessonDownloadTask last stored in
 * progressByPosition for the task's row. It writes the percent to the lesson first and then, while
 * the row is visible, to the row's views.
 */
package com.norvotia.learnenglish.conversation;

import com.norvotia.learnenglish.R;

/**
 * Runs on the UI thread. The percent is stored in lesson.note so getView shows it again when the
 * row is rebound after scrolling.
 */
class ShortLessonProgressUpdateRunnable implements Runnable{
    /**
     * The task whose lesson, position and view fields this runnable reads and replaces.
     */
    final ShortLessonDownloadTask task;

    ShortLessonProgressUpdateRunnable(ShortLessonDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The map is read when this runs, so two queued runnables that both run after the map
        // reached 40 both show "40 %".
        task.lesson.note = String.valueOf(task.fragment.progressByPosition.get(task.position)) + " %";
        // Reaching 100 marks the audio as on disk so the button switches to delete.
        if (task.fragment.progressByPosition.get(task.position) >= 100) {
            task.lesson.studied = true;
        }

        // Views are updated only while the position is on screen. The row is looked up again each
        // time because reused row views may now hold other lessons.
        if (task.position >= task.fragment.lessonList.getFirstVisiblePosition()
                && task.position <= task.fragment.lessonList.getLastVisiblePosition()) {
            task.rowView = task.fragment.getRowView(task.position, task.fragment.lessonList);
            task.progressText = task.rowView.findViewById(R.id.text_progress);
            task.downloadButton = task.rowView.findViewById(R.id.btn_download);
            task.progressText.setText(task.lesson.note);
            // A row without a download button keeps only the text update.
            if (task.fragment.progressByPosition.get(task.position) >= 100 && task.downloadButton != null) {
                task.downloadButton.setBackgroundResource(R.drawable.delete_file);
            }
        }
    }
}

/*
 * Sets the given download task's progress label to "0 %" each time it runs, and holds no other
 * state.
 */
package com.norvotia.learnenglish.conversation;

class ProgressStartRunnable implements Runnable{
    final ShortLessonDownloadTask task;

    ProgressStartRunnable(ShortLessonDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.progressText.setText("0 %");
    }
}

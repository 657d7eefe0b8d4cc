/*
 * Shows "0 %" in the task's progress view when a lesson download begins.
 */
package com.norvotia.learnenglish.conversation;

class DownloadStartRunnable implements Runnable {
    final NewsDownloadTask task;

    DownloadStartRunnable(NewsDownloadTask downloadTask) {
        this.task = downloadTask;
    }

    @Override
    public void run() {
        // Update UI
        task.progressView.setText("0 %");
    }
}

/*
 * Runs on the UI thread to reset a download task's progress label to "0 %".
 */
package com.norvotia.learnenglish.conversation;

class ZeroProgressRunnable implements Runnable {
    final DownloadProgressTask task;
    ZeroProgressRunnable(DownloadProgressTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.progressView.setText("0 %");
    }
}

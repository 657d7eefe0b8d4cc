/*
 * Posted once to the UI thread before polling starts, to set the captured row's progress text to 0
 * %.
 */
package com.norvotia.learnenglish.conversation;

class StartProgressRunnable implements Runnable {
    final DownloadTask task;

    StartProgressRunnable( DownloadTask task ) {
        this.task = task;
    }

    @Override
    public void run() {
        task.progressText.setText("0 %");
    }
}

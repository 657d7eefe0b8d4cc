/*
 * Shows 0 % in the row the task cached, as soon as monitoring starts.
 */
package com.norvotia.learnenglish.conversation;

class DownloadStartedUpdater implements Runnable {

	AudioDownloadTask task;

	DownloadStartedUpdater (AudioDownloadTask task) 
    {   
		this.task = task;
    }

    public void run() 
    {
        task.progressText.setText("0 %");
    }
}

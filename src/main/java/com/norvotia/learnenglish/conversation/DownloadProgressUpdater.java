/*
 * Runs on the UI thread with the latest percentage for a task's lesson. It stores the value as the
 * lesson's note and marks the lesson studied at 100 %. If the row is on screen, it also writes the
 * note into the row and switches the button to the delete icon.
 */
package com.norvotia.learnenglish.conversation;

import com.norvotia.learnenglish.R;

class DownloadProgressUpdater implements Runnable {

	AudioDownloadTask task;

	DownloadProgressUpdater(AudioDownloadTask task) 
    {   
		this.task = task;
    }

    public void run() 
    {
        task.lesson.note = task.fragment.downloadProgress.get(task.lessonPosition) + " %";
        
        if (task.fragment.downloadProgress.get(task.lessonPosition) >= 100)
        	task.lesson.studied = true;
        
        if (task.lessonPosition >= task.fragment.listView.getFirstVisiblePosition() 
        	&& task.lessonPosition <= task.fragment.listView.getLastVisiblePosition())
    	{
			// Looks the row up again because scrolling may have recycled the views the task
			// cached.
			task.itemView =  task.fragment.getListItemView(task.lessonPosition, task.fragment.listView);
			task.progressText = task.itemView.findViewById(R.id.text_progress);
			task.downloadButton = task.itemView.findViewById(R.id.btn_download);
			task.progressText.setText(task.lesson.note);
			
        	if (task.fragment.downloadProgress.get(task.lessonPosition) >= 100 
				&& task.downloadButton != null)
		    	task.downloadButton.setBackgroundResource(R.drawable.delete_file);
    	}
    }
}

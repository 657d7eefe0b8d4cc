/*
 * Polls the system DownloadManager on a background thread for one enqueued download and reports
 * its percentage to the lesson's list row. The constructor runs on the calling thread and caches
 * the row's views. run posts DownloadStartedUpdater once, then loops over status queries. Each
 * pass stores the percentage in the fragment's downloadProgress map and posts a
 * DownloadProgressUpdater to the UI thread, which reads the map back. The loop ends when the
 * download succeeds, fails or can no longer be found, and any exception ends it silently.
 */
package com.norvotia.learnenglish.conversation;

import android.app.DownloadManager;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.entities.LearningItem;

class AudioDownloadTask implements Runnable {

	final FamousPeopleFragment fragment;
	final int lessonPosition;
    final long downloadId;
    final LearningItem lesson;
    
    View itemView;
	TextView progressText;
	ImageButton downloadButton;
    
    
    AudioDownloadTask (FamousPeopleFragment fragment, int lessonPosition, long downloadId, LearningItem lesson) 
    {   
        this.fragment = fragment;
        this.lessonPosition = lessonPosition;
        this.downloadId = downloadId;
        this.lesson = lesson;
        
        // Converts the list position to a child index among the rows on screen, so the row must be
        // visible when the task is built; getChildAt returns null otherwise.
        itemView =  fragment.listView.getChildAt(lessonPosition - fragment.listView.getFirstVisiblePosition());
		progressText = itemView.findViewById(R.id.text_progress);
		downloadButton = itemView.findViewById(R.id.btn_download);
    }
    
    public void run() 
    {
    	try
    	{
    		fragment.activity.runOnUiThread(new DownloadStartedUpdater(this));
    		
    		boolean download = true;
    		
        	while (download)
        	{
	        	DownloadManager.Query query = new DownloadManager.Query();
	        	query.setFilterById(downloadId);
	        	
	        	Cursor c = fragment.downloadManager.query(query);
				
	        	if (c.getCount() >= 1 && c.moveToFirst())
	        	{
		        	int downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		        	int total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		        	int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		
		        	// Stop monitoring once the download has finished or failed
		        	if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
		        	{
		        		download = false;
		        	}
		        	
		        	if (total > 0) 
		        	{
		        		// Widens to long before multiplying so large files don't overflow int:
		        		// 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
		        		int progress = (int)((long)downloaded * 100 / total);
		        		
		        		fragment.downloadProgress.put(lessonPosition, progress);
		        		fragment.activity.runOnUiThread(new DownloadProgressUpdater(this));
		        	}
	        	}
	        	else
	        	{
	        		// The download no longer exists
	        		download = false;
	        	}
	        	
	        	c.close();
        	}

    	}
    	catch(Exception ex)
    	{
    		
    	}

    }
}

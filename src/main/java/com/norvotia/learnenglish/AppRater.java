/*
 * Counts app launches in private preferences. Once the count reaches six, it asks the Play in-app
 * review API to show its review flow, and does so again on every later launch.
 */
package com.norvotia.learnenglish;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class AppRater {
    public static void appLaunched(Activity activity){


        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long launch_count = prefs.getLong("launch_count", 0L);
        ++launch_count;
        // Clamped so the stored value stays small. A stored 5 becomes 6 and then 7, and every
        // later launch stays at 7, so the review branch keeps running.
        if(launch_count >= 6L) launch_count = 7L;
        editor.putLong("launch_count", launch_count);

        if (launch_count >= 6L) {
            showReviewFlow(activity);
        }

        editor.commit();
    }

    public static void showReviewFlow(Activity activity){

        final ReviewManager reviewManager = ReviewManagerFactory.create(activity);

        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            // The flow is launched only when the request for review info succeeds; a failed
            // request is dropped without notice.
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                reviewManager.launchReviewFlow(activity, task.getResult()).addOnCompleteListener(task1 -> {
                    // The flow has finished; the result is not used.
                });
            }
        });

    }
}

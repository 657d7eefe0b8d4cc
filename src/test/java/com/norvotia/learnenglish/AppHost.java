/*
 * Hosts MainActivity under Robolectric for tests and plays the parts a device would. A shared
 * ContentServer, set as the JVM proxy, serves the network; a media-info provider handles
 * MediaPlayer sources; completeDownloads and the Downloads shadow handle DownloadManager. Building
 * an AppHost starts the server once per JVM, installs the provider, creates the activity and
 * drains the main looper. Tests then drive screens through drawer, tap and view, and read state
 * through screen and title. Results from background threads appear only after idle or waitFor runs
 * the main looper.
 */
package com.norvotia.learnenglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.norvotia.learnenglish.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** MainActivity under Robolectric, with the content server stand-in as its network (an HTTP proxy). */
public final class AppHost {
    /**
     * One server per JVM, shared by every AppHost and created on first use by server().
     */
    private static ContentServer server;
    public final MainActivity activity;

    public AppHost() {
        server();
        // Installed before the activity is built, so any MediaPlayer it creates already uses
        // media.
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::media);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * synchronized so two callers cannot start two servers. The proxy properties are set only on
     * the first call.
     */
    public static synchronized ContentServer server() {
        if (server == null) {
            try {
                server = ContentServer.start(0);
            } catch (IOException e) {
                // Rethrown unchecked so the constructor and callers need not declare IOException.
                throw new UncheckedIOException(e);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.tlsPort()));
        }
        return server;
    }

    public static void idle() {
        // Runs every task queued on the main looper now, including tasks posted by runOnUiThread
        // from worker threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds (background work posts its results there). */
    public static void waitFor(BooleanSupplier cond) {
        // The deadline is ten seconds from the call and is checked before each idle, so a
        // condition that never holds fails after about ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                // The pause gives worker threads time to post before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Plays the host's part for MediaPlayer (a shadow here): a data source that is a file on the
     * device, or a URL the content server answers, plays for one second; any other reports an
     * I/O error when it starts.
     */
    private static MediaInfo media(DataSource source) {
        // Every source reports a 1000 ms duration and no preparation delay.
        MediaInfo info = new MediaInfo(1000, 0);
        try {
            // DataSource keeps the path in a private field, which is read here by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = (String) field.get(source);
            // A source starting with http is fetched through the proxy. Any other source must be
            // an existing regular file.
            boolean found = path.startsWith("http") ? fetch(path) != null : new File(path).isFile();
            // MEDIA_ERROR_IO as the extra code makes the app's error listener run as it would for
            // a failed stream.
            if (!found) info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return info;
    }

    /** The body the content server answers for url, or null when it has none. */
    public static byte[] fetch(String url) {
        try {
            // The connection goes through the proxy properties, so the content server answers
            // instead of the named host.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including an error status from the server, gives null.
            return null;
        }
    }

    /**
     * Plays the host's part for DownloadManager (it only records requests here): fetches each
     * pending request's URL from the content server into its destination, marks it successful
     * (or failed when the server has no such file) and, as on a device, where the app's polling
     * threads see the new status before the broadcast arrives, sends ACTION_DOWNLOAD_COMPLETE once
     * they have stopped (or after two seconds).
     */
    public void completeDownloads() throws IOException {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        List<Long> finished = new ArrayList<>();
        // Ids are scanned from 0 until as many requests as were recorded have been seen, up to id
        // 999. For example, with requests at ids 1, 2 and 4, the loop stops after id 4.
        for (long id = 0, seen = 0; seen < downloads.getRequestCount() && id < 1000; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) continue;
            seen++;
            ShadowDownloadManager.ShadowRequest pending = shadowOf(request);
            // Requests finished by an earlier call are skipped, so a repeat call handles only new
            // ones and does not broadcast the old ones again.
            if (pending.getStatus() == DownloadManager.STATUS_SUCCESSFUL || pending.getStatus() == DownloadManager.STATUS_FAILED) continue;
            byte[] body = fetch(pending.getUri().toString());
            if (body == null) {
                pending.setStatus(DownloadManager.STATUS_FAILED);
            } else {
                File file = new File(pending.getDestination().getPath());
                // The destination's folders are created first so the write below has somewhere to
                // go.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                // Total and bytes so far are equal, so a polling thread computes 100 %, e.g. 5000
                // * 100 / 5000.
                pending.setTotalSize(body.length);
                pending.setBytesSoFar(body.length);
                pending.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
            finished.add(id);
        }
        long end = System.currentTimeMillis() + 2000;
        // Spins without sleeping and stops as soon as no app thread is left, so a quick exit costs
        // no waiting.
        while (appThreadRunning() && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
        // Runs the progress updates those threads posted before the completion broadcasts are
        // handled.
        idle();
        for (long id : finished) {
            // Sent only for the requests finished in this call, each carrying its own id.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        idle();
    }

    /** Whether a thread other than the main one is running the app's code. */
    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The main thread runs app code as well, so it is excluded.
            if (thread.getKey() == Looper.getMainLooper().getThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                // Any frame from the conversation package counts, such as a thread inside
                // NewsDownloadTask.run.
                if (frame.getClassName().startsWith("com.norvotia.learnenglish.conversation")) return true;
            }
        }
        return false;
    }

    /**
     * DownloadManager's cursor as a device gives it (Robolectric's has no isAfterLast, ignores the
     * status filter and reads only the status with getInt): one consistent row per download, the
     * status read first, a request not yet marked counting as pending. Test classes whose screens
     * query downloads use it through @Config(shadows = AppHost.Downloads.class).
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        private static final String[] COLUMNS = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The query's status filter, which is null when none was set.
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            MatrixCursor copy = new MatrixCursor(COLUMNS);
            try (Cursor rows = super.query(query)) {
                while (rows.moveToNext()) {
                    int status = rows.getInt(rows.getColumnIndex(COLUMNS[0]));
                    // A status of 0 means the request was never marked, so it is reported as
                    // pending.
                    if (status == 0) status = DownloadManager.STATUS_PENDING;
                    // Status values are single bits, so a filter of STATUS_RUNNING (2) drops a
                    // successful row (8), because 2 & 8 is 0.
                    if (statuses != null && (statuses & status) == 0) continue;
                    // Reason is always 0. The values are copied so that the returned cursor stays
                    // usable after the shadow's cursor is closed.
                    copy.addRow(new Object[]{status, 0, rows.getString(rows.getColumnIndex(COLUMNS[2])),
                            rows.getLong(rows.getColumnIndex(COLUMNS[3])), rows.getLong(rows.getColumnIndex(COLUMNS[4]))});
                }
            }
            return copy;
        }
    }

    public Fragment screen() {
        // The current screen is whatever fragment sits in R.id.frame, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    public String title() {
        CharSequence title = activity.getSupportActionBar().getTitle();
        // A title that was never set gives null rather than the text "null".
        return title == null ? null : title.toString();
    }

    public void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Fires the item as if it were chosen in the drawer, then idles so the new screen is
        // attached.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public <T extends View> T view(int id) {
        // Searches only inside the current screen's view, which must already exist.
        return screen().getView().findViewById(id);
    }

    public void tap(int id) {
        view(id).performClick();
        // Idles after the click so the work it posted runs before the test checks anything.
        idle();
    }
}

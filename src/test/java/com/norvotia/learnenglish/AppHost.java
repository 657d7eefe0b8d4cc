package com.norvotia.learnenglish;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.norvotia.learnenglish.activity.MainActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** MainActivity under Robolectric, with the content server stand-in as its network (an HTTP proxy). */
public final class AppHost {
    private static ContentServer server;
    public final MainActivity activity;

    public AppHost() {
        server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    public static synchronized ContentServer server() {
        if (server == null) {
            try {
                server = ContentServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds (background work posts its results there). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    public String title() {
        CharSequence title = activity.getSupportActionBar().getTitle();
        return title == null ? null : title.toString();
    }

    public void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    public void tap(int id) {
        view(id).performClick();
        idle();
    }
}

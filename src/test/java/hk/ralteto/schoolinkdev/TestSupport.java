/*
 * Helpers for the Robolectric tests. server() starts a SchoolServer and rewrites the application's
 * manifest metadata so that API, OAuth and CDN requests go to it; the tests call it before
 * launch(). idleUntil() and waitFor() pump the main looper while responses arrive on OkHttp
 * threads. failRequests() makes chosen requests fail, and visibleTexts() collects what a user
 * would read on screen.
 */
package hk.ralteto.schoolinkdev;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.server.SchoolServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the tests and LaunchApp: the server stand-in, the app's settings, looper and views. */
public final class TestSupport {
    /**
     * The most recently started server, kept so that the next call can shut it down first.
     */
    private static SchoolServer server;

    private TestSupport() {
    }

    /**
     * A new server stand-in with the state of dataFile (null: the default data), and the app's
     * domain settings pointed at it.
     */
    public static synchronized SchoolServer server(File dataFile, int port) throws Exception {
        if (server != null) {
            server.shutdown();
        }
        server = SchoolServer.start(dataFile, port);
        // Robolectric keeps the package info mutable, so the metadata is changed in place.
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        for (String key : new String[]{"API_DOMAIN", "OAUTH_DOMAIN"}) {
            metaData.putString(key, "127.0.0.1:" + server.getPort());
        }
        // CDN files are served under the /cdn path of the same server.
        metaData.putString("CDN_DOMAIN", "127.0.0.1:" + server.getPort() + "/cdn");
        return server;
    }

    public static SchoolServer server() throws Exception {
        // Null data selects the default state.
        return server(null, 0);
    }

    /** From now on the app's requests to the path fail as a lost connection would. */
    public static void failRequests(String path) {
        // The private field is replaced through reflection with a client built from the current
        // one, which keeps its settings and adds the interceptor. encodedPath leaves out the
        // query, so every request to that path fails whatever its parameters.
        ReflectionHelpers.setField(APIHttpClient.getInstance(), "httpClient", APIHttpClient.getHttpClient().newBuilder()
                .addInterceptor(chain -> {
                    if (chain.request().url().encodedPath().equals(path)) {
                        throw new IOException("no connection");
                    }
                    return chain.proceed(chain.request());
                }).build());
    }

    /** Starts MainActivity from the manifest. */
    public static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its first fragment is
        // being shown when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper until the condition holds (work posted from OkHttp's threads). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Callers get 15 seconds before the AssertionError fails the test.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // idle() runs only the tasks already posted; the short sleep gives the network threads
            // time to post more.
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the screen shown is of the given class. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitFor(MainActivity activity, Class<T> type) throws InterruptedException {
        // A non-null view is also required, so callers can look up the fragment's widgets as soon
        // as this returns.
        idleUntil(() -> type.isInstance(current(activity)) && current(activity).getView() != null);
        return (T) current(activity);
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        // A subtree that is not VISIBLE is skipped as a whole; texts are collected depth-first,
        // and empty ones are left out.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}

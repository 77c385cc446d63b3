package com.telrero.petbar_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrero.petbar_android.server.BackendServer;
import com.telrero.petbar_android.view.PetbarFormEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app as a person would: the stand-in backend on a loopback port, the launcher activity
 * from the manifest, then whatever activity the shown one starts. Shared by the start command
 * (StartApp) and the job tests.
 */
public class AppRun {
    private static BackendServer shared;
    public final BackendServer server;
    public Activity activity;
    /** Drives the shown activity's life cycle, as leaving the app and coming back does. */
    public ActivityController<? extends Activity> controller;

    /**
     * One backend for the whole run: the app keeps its base URL in statics from the first start
     * on, as a real process does.
     */
    public AppRun() throws IOException {
        synchronized (AppRun.class) {
            if (shared == null) {
                shared = BackendServer.start(Integer.getInteger("petbar.port", 0));
                System.setProperty("petbar.api.base", shared.baseUrl());
            }
        }
        server = shared;
        // A new process has no receivers yet: the screens of earlier tests stop getting the app's broadcasts.
        try {
            java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, and lets background tasks work, until the condition holds (at most 10 s). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Test input: one call to the backend stand-in, as another user's app would make it. */
    public static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("petbar.api.base") + "api/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    public static String first(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** {token, id} of the user's master profile; the user signs up on first use. */
    public static String[] user(String name, String password) throws Exception {
        String login = call("POST", "login", "userName=" + name + "&password=" + password);
        if (!login.contains("loginToken")) {
            login = call("POST", "account/", "{\"userName\":\"" + name + "\",\"password\":\"" + password + "\",\"fullName\":\"" + name
                    + "\",\"emailAddress\":\"" + name + "@example.com\",\"acceptedTOC\":\"true\",\"dateOfBirth\":\"1990-01-01\"}");
        }
        return new String[]{first("\"loginToken\":\"(\\w+)\"", login), first("\"id\":(\\d+)", login)};
    }

    /** Starts the launcher activity, the way the home screen does, and lets it settle. */
    public Activity launch() throws Exception {
        installProviders();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        if (info.providers == null) return;
        for (android.content.pm.ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(
                    (Class<? extends android.content.ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Logs in from the launcher through the app's own log-in screen; returns the activity then shown. */
    public Activity logIn(String user, String password) throws Exception {
        Activity start = launch();
        start.findViewById(R.id.login_button).performClick();
        settle();
        ((PetbarFormEditText) start.findViewById(R.id.username_input)).setText(user);
        ((PetbarFormEditText) start.findViewById(R.id.password_input)).setText(password);
        start.findViewById(R.id.log_in_button).performClick();
        waitFor(() -> !start.findViewById(R.id.log_in_button).isEnabled());
        waitFor(() -> start.findViewById(R.id.log_in_button).isEnabled() || start.isFinishing());
        settle();
        return activity;
    }

    /** Starts the activity the intent names and follows the activities it starts in turn. */
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Lets background tasks finish and the main looper run what they post; follows started activities. */
    public void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                start(next);
                return;
            }
        }
    }

    /** The texts the screen shows, top to bottom. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (hiddenScreen(view)) return;
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** A screen the container keeps hidden below the shown one (Back shows it again). */
    private static boolean hiddenScreen(View view) {
        return view.getVisibility() == View.GONE && view.getParent() instanceof View
                && ((View) view.getParent()).getId() == R.id.container_fragment;
    }

    /** The view with the id on the shown screen, not on one the container keeps hidden below it. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, int id) {
        return (T) first(activity.getWindow().getDecorView(), AppRun::hiddenScreen, v -> v.getId() == id);
    }

    /** The TextView under the view that shows exactly the text, if any (hidden screens left out). */
    public static TextView findText(View view, String text) {
        return (TextView) first(view, AppRun::hiddenScreen,
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view, depth first, that matches, leaving out the views under a skipped one. */
    public static View first(View view, Predicate<View> skip, Predicate<View> match) {
        if (skip.test(view)) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), skip, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Measures and lays the view out on a phone-sized screen (lists bind their rows then). */
    public static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Lays the screen out until the text shows; null when it does not within the wait. */
    public static TextView shown(Activity activity, String text) throws Exception {
        return shown(activity.getWindow().getDecorView(), text);
    }

    public static TextView shown(View root, String text) throws Exception {
        waitFor(() -> {
            layOut(root);
            return findText(root, text) != null;
        });
        return findText(root, text);
    }

    /** The pull-to-refresh gesture of a list: runs the listener its screen set. */
    public static void pullToRefresh(View refresher) throws Exception {
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
    }

    /** The list row (the item view) that holds the view. */
    public static View rowOf(View view) {
        View v = view;
        while (v.getParent() instanceof View && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Draws the screen into a PNG file. */
    public void screenshot(String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

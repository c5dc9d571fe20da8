package com.torromex.rupee.host;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torromex.rupee.controller.core.MainLoaderActivity;
import com.torromex.stubserver.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the game as the Android host would under Robolectric, for the tests and the start command: the
 * loopback stand-in server, the launcher activity, each activity that the game starts (the one on top is
 * resumed, the one below it stopped), and game time that passes on the main looper while the server's
 * answers come in on their own threads.
 */
public final class GameDriver {
    public static final int SERVER_PORT = 18090;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts the stand-in server and the launcher; the Application was made from the manifest already. */
    public static GameDriver launch(Intent launchIntent) {
        // frames come as game time passes, as on a device, not each as soon as the one before ends
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        createDeclaredProviders();
        StandInServer.start(SERVER_PORT);
        GameDriver driver = new GameDriver();
        Intent intent = launchIntent != null ? launchIntent
                : new Intent(RuntimeEnvironment.getApplication(), MainLoaderActivity.class);
        driver.push(Robolectric.buildActivity(MainLoaderActivity.class, intent));
        return driver;
    }

    /** The manifest's content providers, which the system creates at start and Robolectric doesn't. */
    private static void createDeclaredProviders() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void push(ActivityController<? extends Activity> controller) {
        if (!stack.isEmpty()) top().pause();
        controller.setup();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = top();
            below.stop();
            if (below.get().isFinishing()) {
                below.destroy();
                stack.remove(below);
            }
        }
        stack.add(controller);
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    public Activity activity() {
        return top().get();
    }

    /** Lets the given seconds of game time pass, in steps, starting each activity that the game starts. */
    public void run(double seconds) {
        long steps = Math.max(1, Math.round(seconds * 20));
        for (long i = 0; i < steps; i++) {
            step(Duration.ofMillis(50));
        }
    }

    private void step(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // the server and Volley answer on their own threads: give them a moment of real time
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        startNextActivities();
    }

    private void startNextActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            String name = next.getComponent().getClassName();
            Activity current = stack.isEmpty() ? null : activity();
            if (current != null && current.getClass().getName().equals(name)
                    && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
                top().newIntent(next);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
                push(Robolectric.buildActivity(type, next));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // drop activities that finished themselves
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.get(i).destroy();
                stack.remove(i);
            }
        }
    }

    /** Runs game time until an activity of the given class is on top; fails after the given seconds. */
    public <T extends Activity> T runUntil(Class<T> type, double maxSeconds) {
        for (long i = 0; i < Math.round(maxSeconds * 20); i++) {
            if (!stack.isEmpty() && type.isInstance(activity())) return type.cast(activity());
            step(Duration.ofMillis(50));
        }
        throw new AssertionError(type.getSimpleName() + " not on top after " + maxSeconds
                + " s; on top: " + activity().getClass().getSimpleName() + "; texts: " + texts());
    }

    /** The view of that id name in the dialog on top, else in the top activity. */
    public View view(String idName) {
        Activity activity = activity();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        for (View root : roots()) {
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null) return view;
        }
        throw new AssertionError("no view " + idName + " on " + activity.getClass().getSimpleName());
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        if (!stack.isEmpty()) roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    public void click(String idName) {
        View view = view(idName);
        if (!view.performClick()) {
            // views that act on touch rather than click
            long now = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        }
        run(0.1);
    }

    public void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        run(0.1);
    }

    public void back() {
        activity().onBackPressed();
        run(0.1);
    }

    /** The texts of the shown text views of the top activity, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}

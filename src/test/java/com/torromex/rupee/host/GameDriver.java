package com.torromex.rupee.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.torromex.rupee.controller.core.MainLoaderActivity;
import com.torromex.stubserver.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the game as the Android host would under Robolectric, for the tests and the start command: the
 * loopback stand-in server, the launcher activity, each activity that the game starts (the one on top is
 * resumed, the one below it stopped; when the top one finishes, the one below comes back), and game time
 * that passes on the main looper while the server's answers come in on their own threads.
 */
public final class GameDriver {
    public static final int SERVER_PORT = 18090;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;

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
        // a finished top activity goes; the one below comes back, or the last one stays on top, destroyed
        if (activity().isFinishing() && !activity().isDestroyed()) {
            ActivityController<? extends Activity> finished = top();
            finished.pause();
            if (stack.size() > 1) {
                stack.remove(finished);
                top().restart().resume();
            }
            finished.stop().destroy();
        }
    }

    /** Whether the last activity has finished: the game has ended, as when the player quits it. */
    public boolean ended() {
        return activity().isDestroyed();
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

    /** The view of that id name in the dialog on top, else in the top activity; else of the framework's id (android.R.id). */
    public View view(String idName) {
        Activity activity = activity();
        for (String idPackage : new String[]{activity.getPackageName(), "android"}) {
            int id = activity.getResources().getIdentifier(idName, "id", idPackage);
            for (View root : roots()) {
                View view = id == 0 ? null : root.findViewById(id);
                if (view != null) return view;
            }
        }
        throw new AssertionError("no view " + idName + " on " + activity.getClass().getSimpleName());
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        View dialog = dialogRoot();
        if (dialog != null) roots.add(dialog);
        if (!stack.isEmpty()) roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    /** The window of the dialog that shows on top, or null. */
    public View dialogRoot() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Where the dialog's window stands on the activity's screen: centred, as the window manager places a dialog. */
    public int[] dialogOffset(View dialog) {
        View screen = activity().getWindow().getDecorView();
        return new int[]{(screen.getWidth() - dialog.getWidth()) / 2, (screen.getHeight() - dialog.getHeight()) / 2};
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

    /** A tap at that point of the screen (the screenshot's pixels), in the window on top, as a finger's. */
    public void touch(float x, float y) {
        drag(x, y, x, y);
    }

    /** A quick drag between two points of the screen, as a flick, in the window on top. */
    public void drag(float x1, float y1, float x2, float y2) {
        View root = dialogRoot();
        float dx = 0, dy = 0;
        if (root != null) {
            int[] offset = dialogOffset(root);
            dx = offset[0];
            dy = offset[1];
        } else {
            root = activity().getWindow().getDecorView();
        }
        long down = android.os.SystemClock.uptimeMillis();
        int moves = x1 == x2 && y1 == y2 ? 0 : 10;
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x1 - dx, y1 - dy, 0));
        for (int i = 1; i <= moves; i++) {
            float f = (float) i / moves;
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * f - dx, y1 + (y2 - y1) * f - dy, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + moves * 10 + 10, android.view.MotionEvent.ACTION_UP, x2 - dx, y2 - dy, 0));
        run(0.1);
    }

    /** The texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : shown.subList(toastsSeen, shown.size())) {
            if (toast.getView() != null) {
                collect(toast.getView(), texts);
            } else {
                texts.add(String.valueOf(ReflectionHelpers.getField(Shadow.extract(toast), "text")));
            }
        }
        toastsSeen = shown.size();
        return texts;
    }

    public void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
        run(0.1);
    }

    public void back() {
        activity().onBackPressed();
        run(0.1);
    }

    /** How many receivers of the given class (its inner classes') are subscribed to the game's broadcasts. */
    public static int subscribed(Class<?> owner) {
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers");
        int count = 0;
        for (BroadcastReceiver receiver : receivers.keySet()) {
            if (receiver.getClass().getEnclosingClass() == owner) count++;
        }
        return count;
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

package com.elrolor.turckrfid2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrolor.turckrfid2.activities.LauncherActivity;

import org.junit.Assert;
import org.junit.Assume;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Hosts the app in Robolectric the way Android's activity manager would: activities that the app
 * starts are created on top of a task stack, finished ones are destroyed and the one below resumes.
 * Intents for other apps are kept in {@link #external} for the caller to answer.
 */
public class AppHost {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();
    private final List<Activity> paused = new ArrayList<>();
    /** The host of the test before, whose activities would otherwise live on in the SDK's lists. */
    private static AppHost previous;

    /** The JS engine's native library exists for x86_64 Linux only. */
    public static void assumeJ2V8() {
        String arch = System.getProperty("os.arch");
        Assume.assumeTrue("J2V8 has no Linux Arm build", arch.contains("64") && !arch.startsWith("aarch"));
    }

    /** Puts a reader file where the reader stand-in looks for it (the app's files folder). */
    public static File plugInReader(File readerJson) throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reader.json");
        Files.copy(readerJson.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** Starts LauncherActivity, as the home screen or a launch URI would, and lets the app run. */
    public Activity launch(Uri uri, int ms) {
        if (previous != null && previous != this) {
            previous.close();
            // UgiLocation keeps its client, bound to the earlier test's app, for the process' life
            for (String field : new String[] { "lastLocation", "googleApiClient" })
                ReflectionHelpers.setStaticField(UgiLocation.class, field, null);
        }
        previous = this;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(uri == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, uri);
        intent.setClass(context, LauncherActivity.class);
        start(intent);
        return pump(ms);
    }

    /** Runs the app until done holds, giving other threads (servers, HTTP sends) real time too. */
    public void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(20000000);
            pump(100);
        }
        Assert.assertTrue("the app did not get there in time", done.getAsBoolean());
    }

    /** Runs the app until the server stand-in's outbox holds a mail, and returns the first. */
    public String waitForMail(File outbox) throws Exception {
        waitFor(() -> outbox.list((folder, name) -> name.endsWith(".txt")).length > 0);
        return new String(Files.readAllBytes(outbox.listFiles((folder, name) -> name.endsWith(".txt"))[0].toPath()), "UTF-8");
    }

    /** Ends every activity, top first, as when the task is removed. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            try {
                if (!paused.remove(controller.get()))
                    controller.pause().stop();
                controller.destroy();
            } catch (RuntimeException e) {
                // an activity of an earlier test may fail to end cleanly; it is gone all the same
            }
        }
    }

    /** Runs the main looper for about ms milliseconds of app time, starting and ending activities as asked. */
    public Activity pump(int ms) {
        for (int t = 0; ; t += 10) {
            settle();
            if (t >= ms)
                return top();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
                changed = true;
            }
            markRoot();
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    end(i);
                    changed = true;
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (intent.getComponent() == null || !pkg.equals(intent.getComponent().getPackageName())) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty() && !paused.contains(top())) {
            paused.add(top());
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        markRoot();
        controller.setup();
    }

    private void end(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        if (!paused.remove(controller.get()))
            controller.pause().stop();
        controller.destroy();
        markRoot();
        if (!stack.isEmpty() && !top().isFinishing() && paused.remove(top()))
            stack.get(stack.size() - 1).restart().resume();
    }

    /** As on Android, the task root is the first activity that is not finishing. */
    private void markRoot() {
        boolean rootFound = false;
        for (ActivityController<? extends Activity> controller : stack) {
            boolean root = !rootFound && !controller.get().isFinishing();
            shadowOf(controller.get()).setIsTaskRoot(root);
            rootFound |= root;
        }
    }

    /** The view of the top activity, or else of the showing dialog, that shows text. */
    public View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (view == null && top() != null)
            view = find(top().getWindow().getDecorView(), text);
        Assert.assertNotNull("no view shows " + text + " in " + top(), view);
        return view;
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the view showing text, or the nearest of its parents that takes clicks, and lets the app run. */
    public Activity click(String text) {
        View view = find(text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        return pump(500);
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}

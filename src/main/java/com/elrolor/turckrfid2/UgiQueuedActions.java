/*
 * Keeps a persistent retry queue of static method calls, one JSON file per action in a private
 * directory. queueAction writes the class name, method name and argument to a file. A periodic
 * pass then reads each file and invokes the method by reflection, deleting the file once the
 * method reports success. attemptQueuedActions steps to the next file only when the invoked method
 * calls its completion; if any action failed, doPeriodic runs the whole pass again after
 * waitSeconds. periodicStarted keeps a single chain of passes alive, and change listeners run
 * after each step so a screen can refresh the queued count.
 */
package com.elrolor.turckrfid2;

import com.nordalio.api.Ugi;
import com.nordalio.api.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/* For each action there will be one file.  The name of the file will be the time the action was queued,
   moved on by a millisecond while that name is taken. */

public class UgiQueuedActions {

    public interface QueuedActionCompletion {
        void exec(boolean success);
    }

    public interface QueuedActionsCompletion {
        void exec(int count, int countSuccess);
    }

    /**
     * Delay between retry passes; the constructor sets it to 20 seconds.
     */
    public final int waitSeconds;

    /**
     * True from the start of a pass until a pass finds every action done; this stops overlapping
     * chains.
     */
    private boolean periodicStarted;
    private final File dir;
    private final List<Runnable> changeListeners = new ArrayList<>();

    /**
     * The same listener is returned so the caller can keep it for removeChangeListener.
     */
    public Runnable addChangeListener(Runnable listener) {
        changeListeners.add(listener);
        return listener;
    }

    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    private void callChangeListeners() {
        for (Runnable changeListener : changeListeners) {
            changeListener.run();
        }
    }

    /**
     * Counts files on disk, so actions being tried in the current pass are included.
     */
    public int getQueuedCount() {
        return getFiles().length;
    }

    /**
     * With deleteContents false, files left over from an earlier run are retried at once by
     * startPeriodic.
     */
    public UgiQueuedActions(boolean deleteContents) {
        periodicStarted = false;

        dir = new File(ElrolorRfidApp.app().getFilesDir(), "QueuedActions");
        dir.mkdirs();

        if (deleteContents) {
            Util.deleteAllFilesInDir(dir);
        }

        waitSeconds = 20;

        startPeriodic();
    }

    /**
     * The named method must be static and take (Object, QueuedActionCompletion); if it doesn't,
     * the lookup during the pass throws, and the file is dropped.
     */
    public void queueAction(final String className, final String staticMethod, Object object) {
        long time = System.currentTimeMillis();
        // Two actions queued in the same millisecond would collide; if file 1000 exists, 1001 is
        // tried, and so on.
        while (new File(dir, "" + time).exists())
            time++;
        String timeKey = "" + time;

        UgiQueuedAction action = new UgiQueuedAction();
        action.className = className;
        action.staticMethod = staticMethod;
        action.object = object;

        Util.jsonObjectToFile(action, new File(dir, timeKey));

        // Starts a pass if none is running; if one is, the new file is picked up by the
        // end-of-pass check or by the next retry.
        startPeriodic();
    }

    private File[] getFiles() {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be listed, and that case is treated as
        // an empty queue.
        if (null == files) {
            files = new File[0];
        }
        return files;
    }

    private void startPeriodic() {
        if (!periodicStarted) {
            periodicStarted = true;
            doPeriodic();
        }
    }

    private void doPeriodic() {

        File[] files = getFiles();

        // For example, with 3 files of which 2 succeed, the count is 3 and countSuccess is 2, so
        // the pass repeats after 20 seconds.
        attemptQueuedActions(files, 0, 0, (count, countSuccess) -> {
            // timer to try again
            if (count == countSuccess) {
                // no retry later, all done
                periodicStarted = false;
                // an action queued while this pass ran is not among its files, so it gets a pass now
                if (getFiles().length > 0)
                    startPeriodic();
            } else {
                Util.runOnMainThreadDelayed(waitSeconds * 1000, () -> doPeriodic());
            }
        });

    }

    /**
     * Walks files recursively: indx is the position, and countSuccess counts files removed. The
     * next step is started from the action's completion callback, so the pass ends only when the
     * last action has called back.
     */
    private void attemptQueuedActions(final File[] files, final int indx, final int countSuccess, final QueuedActionsCompletion completion)  {

        File file;
        UgiQueuedAction action;

        if (indx < files.length) {
            file = files[indx];
            action = Util.jsonObjectFromFile(file, UgiQueuedAction.class);

            // An unreadable file is deleted and counted as done, so it cannot keep the pass
            // retrying.
            if (null == action) {
                file.delete();
                attemptQueuedActions(files, indx + 1, countSuccess + 1, completion);
            } else {
                try {
                    Method m = Class.forName(action.className).getMethod(action.staticMethod, Object.class, QueuedActionCompletion.class);

                    QueuedActionCompletion actionCompletion = success -> {
                        int newCountSuccess = countSuccess;
                        if (success) {
                            newCountSuccess++;
                            // Only successful actions are deleted; failed ones remain for the next
                            // pass.
                            files[indx].delete();
                        }
                        attemptQueuedActions(files, indx + 1, newCountSuccess, completion);
                    };

                    // The receiver is null because the method is static.
                    m.invoke(null, action.object, actionCompletion);

                } catch (Exception e) {
                    Ugi.log("Can't execute action: " + action.className + "." + action.staticMethod, e);

                    // A class or method that cannot be resolved or invoked is treated as done and
                    // deleted, instead of being retried on every pass.
                    files[indx].delete();
                    attemptQueuedActions(files, indx + 1, countSuccess + 1, completion);
                }
            }
        } else {
            completion.exec(files.length, countSuccess);
        }

        // Each call, including the final end-of-list call, notifies listeners once after its step.
        callChangeListeners();
    }

    /**
     * Its fields are the contents of each queued file, written by queueAction and read back during
     * a pass.
     */
    private static class UgiQueuedAction {
        public String className;
        public String staticMethod;
        public Object object;
    }
}

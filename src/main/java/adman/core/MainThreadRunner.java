/*
 * Runs a Runnable on the main thread: directly when already on it, otherwise by posting it to a
 * lazily created Handler on the main looper.
 */
package adman.core;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadRunner {
    private static Thread mainThread = Looper.getMainLooper().getThread();
    private static Handler handler;
    public static void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == MainThreadRunner.mainThread) {
            runnable.run();
        } else {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(runnable);
        }
    }
}

/*
 * Follows activity lifecycle callbacks across the application. It keeps a weak reference to the
 * current activity and a count of resumed activities that have not yet stopped. A resume schedules
 * a TimerTask that, after 0 or 1000 ms, raises the count and posts ON_RESUMED. A stop cancels that
 * pending task, lowers the count and posts ON_STOPPED. So a resume that is followed by a stop
 * inside the delay never posts ON_RESUMED.
 */
package adman.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import events.EventBus;
import events.LifecycleEvent;
import events.LifecycleEvent.LifecycleEventType;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "Adman." + ActivityTracker.class.getSimpleName();
    /**
     * Milliseconds before the pending resume task fires. It is reset on every resume to either 0
     * or 1000.
     */
    private long delay = 0;
    private int activityCount = 0;
    /**
     * Stays false until the first resume, so isVisible reports true before any activity has
     * resumed.
     */
    private boolean resumed = false;
    private WeakReference<Activity> currentActivity = null;
    private Timer timer;
    private TimerTask timerTask;
    public final EventBus events = new EventBus();

    /**
     * Drops the pending resume task and stops its timer thread. It does nothing when no task is
     * pending.
     */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Registers the new tracker on the application context. It returns null instead if an
     * IllegalArgumentException is thrown.
     */
    public static ActivityTracker create(Context context) {
        ActivityTracker tracker = null;
        try {
            tracker = new ActivityTracker();
            Application app = (Application) context.getApplicationContext();
            app.registerActivityLifecycleCallbacks(tracker);
        }
        catch (IllegalArgumentException e) {
            tracker = null;
        }
        return tracker;
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public EventBus getEvents() {
        return events;
    }

    /**
     * With resumed true and a count of 0, this gives false.
     */
    public synchronized boolean isVisible() {
        return !resumed || activityCount > 0;
    }

    public void scheduleResume(final Activity activity) {
        cancelTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so the count changes under the same
                // lock that isVisible and handleStopped use. The event is also posted from that
                // thread.
                synchronized (ActivityTracker.this) {
                    activityCount++;
                }
                events.post(new LifecycleEvent(LifecycleEventType.ON_RESUMED, activity));
            }
        };
        timer.schedule(timerTask, delay);
    }

    public void handleStopped(Activity activity) {
        cancelTimer();
        synchronized (this) {
            // Resume A, and A counts 1. Resume B, then stop A within B's second: B's task is
            // cancelled and the count becomes 0. A later stop of B would give -1, which is clamped
            // back to 0.
            activityCount--;
            if (activityCount < 0) {
                activityCount = 0;
            }
        }
        events.post(new LifecycleEvent(LifecycleEventType.ON_STOPPED, activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
        new StringBuilder().append("onCreated: ").append(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String.format("onDestroyed + (%d):  %s ", activityCount, activity);
        if (getCurrentActivity() == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String.format("onPaused + (%d):  %s ", activityCount, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String.format("onResume + (%d):  %s ", activityCount, activity);
        resumed = true;
        // Resuming a different activity than the current one is reported after one second
        delay = getCurrentActivity() == activity ? 0 : 1000;
        // This is set only after the comparison above, since setting it first would make the delay
        // always 0.
        currentActivity = new WeakReference<>(activity);
        scheduleResume(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        new StringBuilder().append("onStarted: ").append(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String.format("onStopped + (%d):  %s ", activityCount, activity);
        // getCurrentActivity returns null from a stop of the current activity until the next
        // start or resume; a stop of an activity already left behind keeps the current one.
        if (getCurrentActivity() == activity) {
            currentActivity = null;
        }
        handleStopped(activity);
    }

}

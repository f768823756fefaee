/*
 * Holds intents and launches them one at a time on background threads. A private listener owns an
 * ActivityTracker and an unlock receiver that both post to the tracker's event bus. An ON_RESUMED
 * event (while autoStart is set) or a PHONE_UNLOCKED event drains the queue, using the context
 * carried by the event. One lock guards the list for both adding and launching.
 */
package adman.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.instreamatic.core.android.PhoneUnlockedReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import utils.IntentLauncher;
import events.LifecycleEvent;
import events.PhoneUnlockEvent;

public class PendingIntentQueue {
    private static final String TAG = "Adman." + PendingIntentQueue.class.getSimpleName();
    private List<Intent> intents = new ArrayList<>();
    private Object lock = new Object();
    private ResumeUnlockListener listener = null;

    public PendingIntentQueue(Context context) {
        // The listener registers the tracker and the unlock receiver on the application context
        // straight away.
        ensureListener(context);
    }

    private void addIntent(Intent intent) {
        synchronized (lock) {
            int count  = intents.size();
            StringBuilder sb = new StringBuilder();
            sb.append("add intent, count: ").append(count);
            intents.add(intent);
        }
    }

    private void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    private void ensureListener(Context context) {
        if (listener == null) {
            listener = new ResumeUnlockListener(context, this);
        }
    }

    /**
     * With a null context nothing is scheduled, and the intents stay queued for the next resume or
     * unlock event.
     */
    private void launchPending(Context context) {
        synchronized (lock) {
            // The context is held weakly, so it is not kept alive by a queued launch. If it is
            // collected, the head intent is still removed but not launched.
            final WeakReference<Context> contextRef = new WeakReference<>(context);
            if (context != null) {
                // Launches one queued intent per run and re-schedules itself while more remain
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Under the lock, so that a queueing or another chain waits for this run.
                        synchronized (lock) {
                            int count = intents.size();
                            if (count > 0) {
                                // Only the head is taken per run. With 3 queued this run launches
                                // one, then starts a thread for the other 2, and so on.
                                Intent intent = intents.remove(0);
                                String.format("run intent, count: %d", count);
                                Context ctx = contextRef.get();
                                if (ctx != null) {
                                    IntentLauncher.launch(ctx, intent);
                                }
                                // count was read before the removal, so count > 1 means at least
                                // one intent is left.
                                if (count > 1) {
                                    runInBackground(this);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public boolean queueIntent(Intent intent) {
        if (listener == null) {
            // Nothing is stored when no listener exists.
            return false;
        }
        addIntent(intent);
        return true;
    }

    public Activity getActivity() {
        // Returns the tracker's current activity, which is null when no activity is current.
        return listener.getActivity();
    }

    public boolean isQueueBlocked() {
        return listener != null && listener.isBlocked();
    }

    private static class ResumeUnlockListener implements PhoneUnlockEvent.PhoneUnlockListener, LifecycleEvent.LifecycleListener {

        /**
         * When false, resumes no longer drain the queue, but unlock events still do.
         */
        public boolean autoStart = true;
        private ActivityTracker tracker;
        private PhoneUnlockedReceiver unlockReceiver;
        /**
         * Held weakly so that the tracker's subscriptions do not keep the queue alive. Events that
         * arrive after the queue is collected are ignored.
         */
        private final WeakReference<PendingIntentQueue> owner;

        public ResumeUnlockListener(Context context, PendingIntentQueue owner) {
            new StringBuilder().append("version_sdk: ").append(Build.VERSION.SDK_INT);
            this.owner = new WeakReference<>(owner);
            tracker = ActivityTracker.create(context);
            tracker.getEvents().subscribe(LifecycleEvent.TYPE, this, 10);
            tracker.getEvents().subscribe(PhoneUnlockEvent.TYPE, this, 10);
            // Handing over the tracker's bus makes the receiver's unlock events arrive on the bus
            // this listener subscribed to above.
            unlockReceiver = new PhoneUnlockedReceiver(tracker.getEvents());
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.getApplicationContext().registerReceiver(unlockReceiver, filter);
        }

        @Override
        public void onLifecycleEvent(LifecycleEvent event) {
            switch (event.getType()) {
                // Only ON_RESUMED is acted on; stop events are ignored here.
                case ON_RESUMED:
                    new StringBuilder().append("event on_resumed, autoStart: ").append(autoStart);
                    PendingIntentQueue owner = this.owner.get();
                    if (owner != null && autoStart) {
                        owner.launchPending(event.getContext());
                    }
                    break;
            }
        }

        public Activity getActivity() {
            if (tracker == null) {
                return null;
            }
            else {
                return tracker.getCurrentActivity();
            }
        }

        public boolean isBlocked() {
            if (unlockReceiver != null) {
               // The constructor always sets the receiver, so this static unlock state is what
               // decides. The visibility check below is reached only when there is no receiver.
               return !PhoneUnlockedReceiver.isUnlocked();
            }
            else if (tracker != null) {
                return !tracker.isVisible();
            }
            return false;
        }

        @Override
        public void onPhoneUnlocked(PhoneUnlockEvent event) {
            switch (event.getType()) {
                case PHONE_UNLOCKED:
                    PendingIntentQueue owner = this.owner.get();
                    if (owner != null) {
                        // Unlock drains the queue regardless of autoStart.
                        owner.launchPending(event.getContext());
                    }
                    break;
            }
        }
    }
}

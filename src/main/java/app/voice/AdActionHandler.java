/*
 * Runs the actions attached to a voice response: phone calls, texts, links, media or audio
 * playback, tracking pings and calendar entries. runActions walks a copy of the value list and
 * hands itself to runAction as the completion callback, so each action starts only after the
 * previous one reports completion. Intent-based actions go through the ad manager's
 * PendingIntentQueue: they are queued while it is blocked and launched at once otherwise. The
 * player field holds the current response player, which the pause, resume and stop methods act on.
 */
package app.voice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.instreamatic.adman.AdManager;
import com.instreamatic.player.AudioPlayer;
import com.instreamatic.player.BasePlayer;
import com.instreamatic.vast.model.VASTFile;
import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTMedia;
import com.instreamatic.vast.model.VASTTrackingEvent;
import com.instreamatic.vast.model.VASTValues;

import vast.VastMediaSelector;
import vast.VastPlaylistPlayer;

import adman.core.PendingIntentQueue;

import calendar.CalendarHelper;

import events.PlayerEvent;

import utils.IntentLauncher;
import utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdActionHandler {
    private static final String TAG = "Adman." + AdActionHandler.class.getSimpleName();

    /**
     * Picks media files by orientation for "media" actions.
     */
    private final VastMediaSelector mediaSelector;
    private final AdManager adManager;
    /**
     * Taken from the ad manager once, at construction; it decides whether an intent is launched
     * now or stored for later.
     */
    private final PendingIntentQueue intentQueue;
    /**
     * Set by playAudio and playMedia; playAudio resets it to null on STOPPED or ERROR, so a
     * finished audio player is no longer paused, resumed or stopped.
     */
    private BasePlayer player;

    public AdActionHandler(VastMediaSelector mediaSelector, AdManager adManager) {
        this.mediaSelector = mediaSelector;
        this.adManager = adManager;
        this.intentQueue = adManager.getIntentQueue();
    }

    /**
     * Instant actions complete through this, so the next queued action starts on a fresh thread
     * instead of deeper inside the current call stack.
     */
    private void runAsync(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Creates an audio player for the url and finishes only when it reaches STOPPED or ERROR; all
     * other states are ignored, so onComplete runs once per stop or failure.
     */
    private void playAudio(Context context, String url, final Runnable onComplete) {
        player = new AudioPlayer(context, url, true);
        ((AudioPlayer) player).setName("response");
        player.setStateListener(new BasePlayer.StateListener() {
            @Override
            public void onStateChanged(BasePlayer.State state) {
                switch (state) {
                    case STOPPED:
                    case ERROR:
                        // Cleared before onComplete runs, because the callback may start the next
                        // action, and that action can assign a new player which must not be wiped.
                        player = null;
                        onComplete.run();
                        break;
                }
            }
        });
    }

    /**
     * The player from createPlayer is cast to VastPlaylistPlayer, so it must be of that type. Both
     * orientations are passed so the player can pick one itself. State changes are forwarded as
     * PlayerEvents, and both STOPPED and ERROR map to COMPLETE before onComplete runs.
     */
    private void playMedia(Context context, VASTMedia portrait, VASTMedia landscape, boolean isFullscreen, final Runnable onComplete) {
        player = adManager.createPlayer();
        ((VastPlaylistPlayer) player).setMedia(portrait, landscape, isFullscreen);
        ((VastPlaylistPlayer) player).setName("response");
        player.setStateListener(new BasePlayer.StateListener() {
            @Override
            public void onStateChanged(BasePlayer.State state) {
                switch (state) {
                    case PLAYING:
                        adManager.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.PLAYING));
                        break;
                    case PAUSED:
                        adManager.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.PAUSE, TAG));
                        break;
                    case BUFFERING:
                        adManager.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.BUFFERING, TAG));
                        break;
                    case READY:
                        adManager.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.READY, TAG));
                        break;
                    case PREPARE:
                        adManager.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.PREPARE, TAG));
                        break;
                    case STOPPED:
                    case ERROR:
                        adManager.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.COMPLETE, TAG));
                        onComplete.run();
                        break;
                }
            }
        });
    }

    /**
     * Returns true only when a player exists and was PLAYING; with no player, or any other state,
     * nothing happens.
     */
    public boolean pauseIfPlaying() {
        if (player != null && player.getState() == BasePlayer.State.PLAYING) {
            player.pause();
            return true;
        }
        return false;
    }

    /**
     * Resumes only a PAUSED player; returns false when there is no player or it is in any other
     * state.
     */
    public boolean resumeIfPaused() {
        if (player != null && player.getState() == BasePlayer.State.PAUSED) {
            player.resume();
            return true;
        }
        return false;
    }

    /**
     * Stops only a PLAYING player; a paused player is left as it is and the method returns false.
     */
    public boolean stopIfPlaying() {
        if (player != null && player.getState() == BasePlayer.State.PLAYING) {
            player.stop();
            return true;
        }
        return false;
    }

    /**
     * Runs the entries of values.values in order, each starting when the previous one completes;
     * onComplete runs once after the last entry, or right away when there are none.
     */
    public void runActions(final Context context, final VASTValues values, final boolean isFullscreen, final String sender, final Runnable onComplete) {
        // An empty value array completes at once, on the caller's thread.
        if (values.values.length > 0) {
            VASTInline vastInline = adManager.getInline();
            // True for a video inline ad; it turns on the link-skipping rule below.
            boolean inlineMode = vastInline != null && vastInline.isVideo();

            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
            // remove(0) on it would throw.
            final List<VASTValues.Value> queue = new ArrayList<>(Arrays.asList(values.values));
            (new Runnable() {
                public void run() {
                    if (queue.size() > 0) {
                        VASTValues.Value value = queue.remove(0);

                        // In video mode a "link" entry is dropped when another entry follows it.
                        // For [link, media] only media runs; for [media, link] both run, since the
                        // final link has nothing after it.
                        if (inlineMode && queue.size() > 0 && value.type.equals("link")) {
                            value = queue.remove(0);
                        }

                        // Passing this runnable as onComplete re-enters it after each action,
                        // which pops the next entry until the queue is empty.
                        runAction(context, value, isFullscreen, values.action, sender, this);
                    } else {
                        onComplete.run();
                    }
                }
            }).run();
        } else {
            onComplete.run();
        }
    }

    /**
     * Executes a single VAST action value.
     *
     * @param context  context used for playback and when no activity is available
     * @param value    the action value to execute
     * @param isFullscreen whether media should be shown fullscreen
     * @param action   action name (used to build tracking event keys)
     * @param sender   optional sub-key appended to tracking event keys
     * @param onComplete called once the action has finished
     */
    public void runAction(
            final Context context,
            final VASTValues.Value value,
            final boolean isFullscreen,
            final String action,
            final String sender,
            final Runnable onComplete) {

        // Launching an intent can throw ActivityNotFoundException; it is caught below so the chain
        // still completes.
        try {
            switch (value.type) {

                case "phone": {
                    String number = ((VASTValues.TextValue) value).text;
                    // When the queue is blocked the intent is stored, and onComplete still runs
                    // right away without waiting for the launch.
                    if (intentQueue.isQueueBlocked()) {
                        intentQueue.queueIntent(IntentLauncher.createPhoneIntent(number));
                    } else {
                        Context activity = intentQueue.getActivity();
                        // Prefers the queue's activity and falls back to the given context when
                        // there is none.
                        IntentLauncher.callPhone(activity != null ? activity : context, number);
                    }
                    runAsync(onComplete);
                    break;
                }

                case "phone+text": {
                    // Splits on a literal pipe, so "a|b" gives ["a", "b"]; IntentLauncher decides
                    // what the parts mean.
                    String[] parts = ((VASTValues.TextValue) value).text.split("\\|");
                    if (intentQueue.isQueueBlocked()) {
                        intentQueue.queueIntent(IntentLauncher.createPhoneTextIntent(parts));
                    } else {
                        Context activity = intentQueue.getActivity();
                        IntentLauncher.sendPhoneText(activity != null ? activity : context, parts);
                    }
                    runAsync(onComplete);
                    break;
                }

                case "link": {
                    VASTValues.TextValue url = (VASTValues.TextValue) value;
                    if (intentQueue.isQueueBlocked()) {
                        intentQueue.queueIntent(IntentLauncher.createLinkIntent(url.text));
                    } else {
                        Context activity = intentQueue.getActivity();
                        IntentLauncher.openLink(activity != null ? activity : context, url.text);
                    }
                    runAsync(onComplete);
                    break;
                }

                case "media": {
                    // Media selection and playback start on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            VASTInline vastInlineLocal = adManager.getInline();
                            // For a video ad both orientations are selected, but only the one
                            // matching the current screen decides whether to play. A portrait
                            // screen with only landscape media gives a null portrait file, so the
                            // action just completes.
                            if (vastInlineLocal != null && vastInlineLocal.isVideo()) {
                                VASTMedia mediaVideoPortrait =
                                        mediaSelector.selectMedia(((VASTValues.MediaValue) value).media, "portrait");
                                VASTMedia mediaVideoLandscape =
                                        mediaSelector.selectMedia(((VASTValues.MediaValue) value).media, "landscape");
                                boolean isPortrait = ScreenUtils.isPortrait(context);
                                VASTMedia videoFile = isPortrait ? mediaVideoPortrait : mediaVideoLandscape;

                                if (videoFile != null) {
                                    playMedia(context, mediaVideoPortrait, mediaVideoLandscape, isFullscreen, onComplete);
                                } else {
                                    runAsync(onComplete);
                                }
                            } else {
                                // A null orientation is passed when selecting audio for a
                                // non-video ad.
                                VASTFile mediaAudio =
                                        mediaSelector.selectMedia(((VASTValues.MediaValue) value).media, null);
                                if (mediaAudio != null) {
                                    playAudio(context, mediaAudio.url, onComplete);
                                } else {
                                    runAsync(onComplete);
                                }
                            }
                        }
                    });
                    break;
                }

                case "audio": {
                    // Here the text is used directly as the stream url, with no media selection.
                    playAudio(context, ((VASTValues.TextValue) value).text, onComplete);
                    break;
                }

                case "repeat": {
                    // NOP
                    runAsync(onComplete);
                    break;
                }

                case "tracking_events": {
                    List<VASTTrackingEvent> tracking = ((VASTValues.TrackingValue) value).events;
                    // For action "yes" and sender "btn" the key is "response_yes_btn"; with a null
                    // sender it is "response_yes". Every event with a matching name fires, not
                    // only the first.
                    String key = (sender != null) ? "response_" + action + "_" + sender : "response_" + action;
                    for (VASTTrackingEvent event : tracking) {
                        if (event.event.equals(key)) {
                            com.instreamatic.vast.VASTTracker.fire(event.url);
                        }
                    }
                    runAsync(onComplete);
                    break;
                }

                case "calendar": {
                    CalendarHelper.addEvent(context, ((VASTValues.CalendarValue) value).event);
                    runAsync(onComplete);
                    break;
                }

                // Unknown types do nothing and complete at once.
                default:
                    runAsync(onComplete);
                    break;
            }
        } catch (ActivityNotFoundException e) {
            runAsync(onComplete);
        }
    }
}

package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents of VAST actions: a phone call, a text message and a link.
 */
public class IntentLauncher {

    /**
     * Starts the intent; outside an activity it starts in a new task.
     */
    public static void launch(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity needs a new task, otherwise
        // the platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Intent createPhoneIntent(String number) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves the call to the user.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
    }

    /**
     * parts[0] is the number, parts[1] (if given) the text of the message.
     */
    public static Intent createPhoneTextIntent(String[] parts) {
        // An empty array throws here. Parts after the second are ignored.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + parts[0]));
        if (parts.length > 1) {
            intent.putExtra("sms_body", parts[1]);
        }
        return intent;
    }

    public static Intent createLinkIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static void callPhone(Context context, String number) {
        launch(context, createPhoneIntent(number));
    }

    public static void sendPhoneText(Context context, String[] parts) {
        launch(context, createPhoneTextIntent(parts));
    }

    public static void openLink(Context context, String url) {
        launch(context, createLinkIntent(url));
    }
}

/*
 * Turns a map of string fields into the system calendar's insert-event intent and launches it.
 */
package calendar;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import java.util.Map;

import utils.IntentLauncher;

/**
 * Opens the calendar's new-event screen filled from a VAST calendar value (title, description,
 * location, and begin/end in epoch milliseconds).
 */
public class CalendarHelper {

    /**
     * A missing title, description or location is put as a null extra.
     */
    public static void addEvent(Context context, Map<String, String> event) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.get("title"))
                .putExtra(CalendarContract.Events.DESCRIPTION, event.get("description"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.get("location"));
        // Begin and end are added only when present. A non-numeric value makes Long.parseLong
        // throw before anything is launched.
        if (event.get("begin") != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(event.get("begin")));
        }
        if (event.get("end") != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(event.get("end")));
        }
        IntentLauncher.launch(context, intent);
    }
}

package format

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** Turns a data stream's text, often all capitals, into words that each start with a capital. */
fun formatText(text: String): String =
    text.trim().lowercase().split(Regex("\\s+")).joinToString(" ") { word ->
        word.replaceFirstChar { it.titlecase() }
    }

/** Shows a data stream's "yyyy-MM-dd HH:mm:ss" start time as "HH:mm"; other text is shown as it is. */
fun formatTime(time: String): String = try {
    // Locale.US keeps parsing and output independent of the device locale. Text that does not
    // start with the full pattern throws ParseException and is returned unchanged.
    SimpleDateFormat("HH:mm", Locale.US).format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time)!!)
} catch (e: ParseException) {
    time
}

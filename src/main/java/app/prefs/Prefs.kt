/*
 * Reads and writes app settings in one private SharedPreferences file: saved channel and volume, a
 * device ID and per-track liked flags. Writes use apply, which saves asynchronously.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import rmg.droid.rmgcore.entity.Track
import utils.StringUtils

private const val PREFS_FILENAME = "ru.russianmediagroup.rusrad.prefs"
private const val KEY_DEVICE_ID = "device_id"
private const val KEY_SAVED_CHANNEL = "saved_channel"
private const val KEY_SAVED_VOLUME = "saved_volume"

private const val SONG_LIKED_PREFIX = "song_liked_"

fun Context.getPrefs(): SharedPreferences =
    getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

/**
 * Defaults to 0, the first channel.
 */
val Context.savedChannel: Int
    get() = getPrefs().getInt(KEY_SAVED_CHANNEL, 0)

/**
 * Defaults to 100 when no volume was ever saved.
 */
val Context.savedVolume: Int
    get() = getPrefs().getInt(KEY_SAVED_VOLUME, 100)

/** Builds the prefs key of a per-track flag from [prefix] and the encoded artist and title. */
fun likedKey(prefix: String, track: Track): String =
    "$prefix${StringUtils.encode("${track.artist}_${track.title}")}}"

/**
 * Gives "" when no ID is stored; use hasDeviceId to tell that case apart.
 */
val Context.deviceId: String?
    get() = getPrefs().getString(KEY_DEVICE_ID, "")

val Context.hasDeviceId: Boolean
    get() = getPrefs().contains(KEY_DEVICE_ID)

/**
 * A track counts as liked when its key exists, whatever value is stored; clearLiked removes the
 * key.
 */
fun Context.isLiked(track: Track): Boolean =
    getPrefs().contains(likedKey(SONG_LIKED_PREFIX, track))

fun Context.setLiked(track: Track) {
    getPrefs().edit().putBoolean(likedKey(SONG_LIKED_PREFIX, track), true).apply()
}

fun Context.clearLiked(track: Track) {
    getPrefs().edit().remove(likedKey(SONG_LIKED_PREFIX, track)).apply()
}

fun Context.setDeviceId(deviceId: String) {
    getPrefs().edit().putString(KEY_DEVICE_ID, deviceId).apply()
}

fun Context.setSavedChannel(index: Int) {
    getPrefs().edit().putInt(KEY_SAVED_CHANNEL, index).apply()
}

fun Context.setSavedVolume(volume: Int) {
    getPrefs().edit().putInt(KEY_SAVED_VOLUME, volume).apply()
}

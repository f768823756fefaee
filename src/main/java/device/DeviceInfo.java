/*
 * Reads the device's current audio route and connection type through the platform's system
 * services. Each enum carries the string sent with ad requests, and NONE carries null when the
 * state can't be read or there is no connection.
 */
package device;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The audio output and network type of the device, as sent with ad requests; NONE when unknown.
 */
public class DeviceInfo {

    public static AudioOutput getAudioOutput(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without the audio service the route is unknown.
        if (audioManager == null) {
            return AudioOutput.NONE;
        }
        // Bluetooth A2DP is checked before the wired headset, so with both on the result is
        // BLUETOOTH.
        if (audioManager.isBluetoothA2dpOn()) {
            return AudioOutput.BLUETOOTH;
        }
        return audioManager.isWiredHeadsetOn() ? AudioOutput.HEADPHONES : AudioOutput.SPEAKER;
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing or disconnected active network both give NONE.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Only Wi-Fi and mobile are named. Ethernet, for example, falls to OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            default:
                return NetworkType.OTHER;
        }
    }

    public enum AudioOutput {
        /**
         * null so callers can leave the value out.
         */
        NONE(null),
        SPEAKER("speaker"),
        HEADPHONES("headphones"),
        BLUETOOTH("bluetooth");

        public final String value;

        AudioOutput(String value) {
            this.value = value;
        }
    }

    public enum NetworkType {
        /**
         * null, as for AudioOutput.NONE, when no network is connected.
         */
        NONE(null),
        WIFI("wifi"),
        MOBILE("mobile"),
        OTHER("other");

        public final String value;

        NetworkType(String value) {
            this.value = value;
        }
    }
}

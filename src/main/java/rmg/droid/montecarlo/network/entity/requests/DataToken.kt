/*
 * Request body pairing a device id, sent as "device_id", with a token.
 */
package rmg.droid.montecarlo.network.entity.requests

import com.google.gson.annotations.SerializedName

data class DataToken(
    @SerializedName("device_id") val deviceId: String,
    val token: String
)

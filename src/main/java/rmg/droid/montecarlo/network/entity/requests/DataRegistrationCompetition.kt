/*
 * Holds five registration strings, and Gson maps pictureId to and from the JSON key picture_id.
 */
package rmg.droid.montecarlo.network.entity.requests

import com.google.gson.annotations.SerializedName

data class DataRegistrationCompetition(
    val comment: String,
    val email: String,
    val name: String,
    val phone: String,
    @SerializedName("picture_id") val pictureId: String,
)

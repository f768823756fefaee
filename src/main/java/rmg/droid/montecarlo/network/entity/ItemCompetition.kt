/*
 * Gson target for a competition entry; snake_case keys map via SerializedName, all values kept as
 * strings.
 */
package rmg.droid.montecarlo.network.entity

import com.google.gson.annotations.SerializedName

data class ItemCompetition(
    val image: String,
    val rules: String,
    @SerializedName("strip_body") val stripBody: String,
    val date: String,
    @SerializedName("image_mobile") val imageMobile: String,
    val timestamp: String
)

/*
 * Gson maps one participant's JSON onto these properties, with the snake_case keys created_at and
 * picture_path renamed.
 */
package rmg.droid.montecarlo.network.entity

import com.google.gson.annotations.SerializedName

data class ItemParticipant (
        @SerializedName("created_at")
        val createdAt:String,
        val name:String,
        val comment:String,
        @SerializedName("picture_path")
        val picturePath:String
)

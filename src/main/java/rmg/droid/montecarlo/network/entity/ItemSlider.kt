/*
 * Gson fills one slider entry from JSON. It is a plain class rather than a data class, so equality
 * compares references, not field values.
 */
package rmg.droid.montecarlo.network.entity

import com.google.gson.annotations.SerializedName

class ItemSlider (
        @SerializedName("mob_pic_path")
        val picPath:String,
        @SerializedName("instance_type")
        val instanceType:String,
        @SerializedName("instance_id")
        val instanceId: String
)

/*
 * Paged slider response with the same counters as Resp, but with items fixed to a list of
 * ItemSlider.
 */
package rmg.droid.montecarlo.network.entity

import com.google.gson.annotations.SerializedName

data class ResponceSlider(
    val pages:Int,
    val total:Int,
    @SerializedName( "per_page")
    val perPage:Int,
    val page:Int,
    val items: List<ItemSlider>
)

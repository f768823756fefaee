/*
 * Paged response carrying a list of Item, with the same page, total, per_page and pages counters
 * as Resp, where per_page is mapped to perPage.
 */
package rmg.droid.montecarlo.network.entity

import com.google.gson.annotations.SerializedName

data class ResponseItems                                                                                          (

        val pages:Int,
        val total:Int,
        @SerializedName("per_page")
        val perPage:Int,
        val page:Int,
        val items: List<Item>

)

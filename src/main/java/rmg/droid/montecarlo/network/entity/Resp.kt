/*
 * Generic paged envelope holding page counters, with per_page renamed, plus an items payload of
 * type D.
 */
package rmg.droid.montecarlo.network.entity

import com.google.gson.annotations.SerializedName

data class Resp<D>(
        val page:Int,
        val total:Int,
        @SerializedName("per_page")
        val perPage:Int,
        val pages:Int,
        val items:D
)

/*
 * Gson-filled holder for server date, server time and lists of string-keyed time string lists.
 */
package rmg.droid.montecarlo.network.entity

import com.google.gson.annotations.SerializedName

data class CompetitionTime(
        @SerializedName("server_date") val serverDate: String,
        val time: List<Map<String, List<String>>>,
        @SerializedName("server_time") val serverTime: String)

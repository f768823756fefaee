/*
 * Wraps a JSON object whose only field is a typed items list.
 */
package rmg.droid.montecarlo.network.entity

data class ListResponse<T>(
    val items:List<T> =emptyList()
)

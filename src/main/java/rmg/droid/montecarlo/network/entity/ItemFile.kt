/*
 * Plain pair of id and path, both kept as text.
 */
package rmg.droid.montecarlo.network.entity

data class ItemFile(
    val id: String,
    val path: String
)

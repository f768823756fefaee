/*
 * Returns the typed array's resource id at one index, or -1 if that entry has none. It must be
 * read before the array is recycled.
 */
package rmg.droid.montecarlo.app

import android.content.res.TypedArray

internal class BlockPlaceholder(private val array: TypedArray, private val index: Int) : () -> Int {
    override fun invoke(): Int {
        return array.getResourceId(index, -1)
    }
}

/*
 * Each call reads the resource id at a fixed index, giving -1 if there is none, so the array must
 * not be recycled yet.
 */
package rmg.droid.montecarlo.app

import android.content.res.TypedArray

internal class CoverPlaceholder(private val array: TypedArray, private val index: Int) : () -> Int {
    override fun invoke(): Int {
        return array.getResourceId(index, -1)
    }
}

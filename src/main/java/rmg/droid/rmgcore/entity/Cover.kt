/*
 * Artwork data for a channel: placeholder resource ids, logo and cover URLs, and cached bitmaps.
 */
package rmg.droid.rmgcore.entity

import android.graphics.Bitmap
import delegate.DelegateFactory

data class Cover(
    val placeholder: Int,
    val blockPlaceholder: Int,
    val channelLogoUrl: String?,
    val url: String? = null,
) {
    /**
     * Declared in the class body, so equals, hashCode and copy ignore these bitmaps.
     */
    var cachedBmp: Bitmap? by DelegateFactory.create()
    var cachedCover: Bitmap? by DelegateFactory.create()
}

package util

import androidx.viewpager.widget.ViewPager

object PagerUtils {

    /** Calls [block] with the position of each page that [pager] selects. */
    fun onPageSelected(pager: ViewPager, block: (Int) -> Unit) {
        // The listener is added, not set, so listeners already on the pager keep working.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                block(position)
            }
        })
    }
}

/*
 * Pads its tab strip so that the first and last tabs can scroll to the horizontal centre, and can
 * run a one-shot block after a later layout pass.
 */
package rmg.droid.rmgcore.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import androidx.core.view.ViewCompat

class CenteringTabLayout : TabLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    private var layoutCallback: (() -> Unit)? = null

    /**
     * The wrapper clears itself after running, so the block runs once, on the first layout where
     * changed is false.
     */
    fun setDeferredBlock(block: CenteringTabLayout.() -> Unit) {
        layoutCallback = {
            block()
            layoutCallback = null
        }
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val firstTab = (getChildAt(0) as ViewGroup).getChildAt(0)
        val lastTab = (getChildAt(0) as ViewGroup).getChildAt((getChildAt(0) as ViewGroup).childCount - 1)
        // Half the view width minus half the tab's width; for a 1080 px view and a 200 px first
        // tab, the start padding is 440. Expects the strip to hold at least one tab.
        val start = width / 2 - firstTab.width / 2
        val end = width / 2 - lastTab.width / 2
        ViewCompat.setPaddingRelative(getChildAt(0),
            start, 0,
            end, 0)

        if (!changed) {
            layoutCallback?.invoke()
        }
    }
}

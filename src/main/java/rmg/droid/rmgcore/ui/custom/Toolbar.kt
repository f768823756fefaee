/*
 * Inflates R.layout.toolbar into itself and offers show, hide and click-listener methods for its
 * back, collapse and menu views and its logo. collapse, expand and reset combine these methods
 * into toolbar states.
 */
package rmg.droid.rmgcore.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import rmg.droid.montecarlo.R

class Toolbar : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout(context, attrs)
    }

    private fun inflateLayout(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.toolbar, this)
    }

    fun hideBackButton() {
        findViewById<TextView>(R.id.tvBack).visibility = View.GONE
    }

    fun hideCollapseButton() {
        // With the safe call, a layout without ivCollapse is skipped, whereas the back-button
        // methods read tvBack without one.
        findViewById<ImageView>(R.id.ivCollapse)?.visibility = View.GONE
    }

    fun hideOpenMenuButton() {
        findViewById<ImageView>(R.id.ivMenu)?.visibility = View.GONE
    }

    fun showBackButton() {
        findViewById<TextView>(R.id.tvBack).visibility = View.VISIBLE
    }

    fun getImageViewLogo(): ImageView {
        return findViewById<ImageView>(R.id.ivLogo)
    }

    fun showCollapseButton() {
        findViewById<ImageView>(R.id.ivCollapse)?.visibility = View.VISIBLE
    }

    fun setBackListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tvBack).setOnClickListener {
            listener()
        }
    }

    /**
     * A null block still installs a listener, and that listener then does nothing on click.
     */
    fun setOnCollapseListener(block: (() -> Unit)?) {
        findViewById<ImageView>(R.id.ivCollapse).setOnClickListener {
            block?.invoke()
        }
    }

    fun setOpenMenuListener(listener: () -> Unit) {
        findViewById<ImageView>(R.id.ivMenu).setOnClickListener {
            listener()
        }
    }

    /**
     * Collapsed, the toolbar offers its collapse button (the way back out of the collapsed screen).
     */
    fun collapse() {
        showCollapseButton()
    }

    /**
     * Only the collapse button changes; the back and menu views keep their current visibility.
     */
    fun expand() {
        hideCollapseButton()
    }

    /**
     * Back to the plain bar: logo only.
     */
    fun reset() {
        hideBackButton()
        hideOpenMenuButton()
        expand()
    }
}

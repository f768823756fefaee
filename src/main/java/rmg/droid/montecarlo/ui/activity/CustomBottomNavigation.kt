/*
 * Draws a four-tab bottom bar from the bottom_toolbar layout and keeps exactly one tab marked
 * selected. A tap first updates the selected flags of that tab's container, icon and label. It
 * then reports the choice through BottomListener. The first tab starts selected.
 */
package rmg.droid.montecarlo.ui.activity

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import rmg.droid.montecarlo.R

class CustomBottomNavigation @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Set only through setBottomListener; because it is lateinit, a tab tap before registration
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: BottomListener

    init {
        setupViews(context)
    }

    interface BottomListener {
        fun onHomeSelected()
        fun onSearchSelected()
        fun onLibrarySelected()
        fun onProfileSelected()
    }

    fun setBottomListener(listener: BottomListener) {
        this.listener = listener
    }

    private fun setupViews(context: Context) {
        // Inflating with attachToRoot true makes the layout's views children of this
        // ConstraintLayout, which lets every findViewById below resolve them.
        LayoutInflater.from(context).inflate(R.layout.bottom_toolbar, this, true)
        // Runs before any listener exists, so no callback fires for this starting state.
        setTabSelection(true, false, false, false)
        findViewById<View>(R.id.firstTab).setOnClickListener {
            setTabSelection(true, false, false, false)
            listener.onHomeSelected()
        }
        findViewById<View>(R.id.secondTab).setOnClickListener {
            setTabSelection(false, true, false, false)
            listener.onSearchSelected()
        }
        findViewById<View>(R.id.thirdTab).setOnClickListener {
            setTabSelection(false, false, true, false)
            listener.onLibrarySelected()
        }
        findViewById<View>(R.id.fourthTab).setOnClickListener {
            setTabSelection(false, false, false, true)
            listener.onProfileSelected()
        }
    }

    /**
     * Callers pass exactly one true, e.g. (false, true, false, false) selects the second tab and
     * clears the other three.
     */
    private fun setTabSelection(first: Boolean, second: Boolean, third: Boolean, fourth: Boolean) {
        setFirstTabSelected(first)
        setSecondTabSelected(second)
        setThirdTabSelected(third)
        setFourthTabSelected(fourth)
    }

    /**
     * Sets the tab, its icon and its label together, so drawables or colours keyed on
     * state_selected switch all three at once.
     */
    private fun setFirstTabSelected(select: Boolean) {
        findViewById<View>(R.id.firstTab).isSelected = select
        findViewById<ImageView>(R.id.firstIcon).isSelected = select
        findViewById<TextView>(R.id.firstLabel).isSelected = select
    }

    private fun setSecondTabSelected(select: Boolean) {
        findViewById<View>(R.id.secondTab).isSelected = select
        findViewById<ImageView>(R.id.secondIcon).isSelected = select
        findViewById<TextView>(R.id.secondLabel).isSelected = select
    }

    private fun setThirdTabSelected(select: Boolean) {
        findViewById<View>(R.id.thirdTab).isSelected = select
        findViewById<ImageView>(R.id.thirdIcon).isSelected = select
        findViewById<TextView>(R.id.thirdLabel).isSelected = select
    }

    private fun setFourthTabSelected(select: Boolean) {
        findViewById<View>(R.id.fourthTab).isSelected = select
        findViewById<ImageView>(R.id.fourthIcon).isSelected = select
        findViewById<TextView>(R.id.fourthLabel).isSelected = select
    }
}

/*
 * Sets an image view's picture or a text view's text from a resource id.
 */
package views

import android.widget.ImageView
import android.widget.TextView

object ViewUtils {

    fun changeImage(view: ImageView, imageRes: Int) {
        view.setImageResource(imageRes)
    }

    fun changeText(view: TextView, textRes: Int) {
        view.setText(textRes)
    }
}

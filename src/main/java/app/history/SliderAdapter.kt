/*
 * Shows picture slides in a RecyclerView and forwards taps on a slide and on its previous and next
 * arrows to a SliderListener. Slides are appended through addSliders. Each bind loads the slide's
 * picture with Glide from a URL built from a stored setting plus the slide's path, showing a
 * spinning progress drawable until the image arrives.
 */
package app.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.ItemSlider
import viewmodel.CompetitionViewModel

class SliderAdapter(private val listener: SliderListener) : RecyclerView.Adapter<SliderAdapter.SliderViewHolder>() {

    /**
     * This list only grows: addSliders appends to it, and nothing here removes entries.
     */
    private var sliders = mutableListOf<ItemSlider>()

    override fun getItemCount(): Int {
        return sliders.size
    }

    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        holder.bind(sliders[position], listener, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slider, parent, false)

        return SliderViewHolder(view)
    }

    fun addSliders(data: List<ItemSlider>) {
        sliders.addAll(data)
        // Reports the whole data set as changed, so every visible row is rebound, not just the new
        // ones.
        notifyDataSetChanged()
    }

    interface SliderListener {
        fun onSliderClick(slider: ItemSlider)
        fun onPreviousClick(position: Int)
        fun onNextClick(position: Int)
    }

    class SliderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ItemSlider, listener: SliderListener, position: Int) {
            // The first slide gets no previous arrow. The next arrow's visibility is never set
            // here, so it stays as the layout defines it.
            if (position == 0) {
                itemView.findViewById<ImageView>(R.id.sliderPrevious).visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.sliderPrevious).visibility = View.VISIBLE
            }

            val circularProgressDrawable = CircularProgressDrawable(itemView.context)
            circularProgressDrawable.setStrokeWidth(5f)
            circularProgressDrawable.centerRadius = 30f
            circularProgressDrawable.start()

            // The setting value and picPath are joined with no separator, so any slash between
            // them must come from one of the two strings.
            val url = "${CompetitionViewModel.setting(itemView.context, "radio.url", R.string.radio_url)}${item.picPath}"
            Glide.with(itemView.context)
                    .load(url)
                    .placeholder(circularProgressDrawable)
                    .into(itemView.findViewById<ImageView>(R.id.sliderImage))

            itemView.findViewById<ImageView>(R.id.sliderImage).setOnClickListener { listener.onSliderClick(item) }
            // Both arrows report the position captured at bind time, and the listener decides
            // which slide to move to.
            itemView.findViewById<ImageView>(R.id.sliderPrevious).setOnClickListener { listener.onPreviousClick(position) }
            itemView.findViewById<ImageView>(R.id.sliderNext).setOnClickListener { listener.onNextClick(position) }
        }
    }
}

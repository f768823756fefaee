/*
 * Drives a carousel of slides built from a list of Item objects that only grows. addItems appends
 * and refreshes, and onCreateViewHolder inflates item_slider_new. bind receives each slide's
 * adapter position so its previous and next buttons can report it. Taps go to the SliderListener
 * given to the constructor: the picture reports the item, and the buttons report the current
 * position so the host decides where to move. Pictures load through Glide from the media base
 * setting plus the item's picture path.
 */
package library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.Item
import viewmodel.CompetitionViewModel

class SliderAdapter(private val clickListener: SliderListener): RecyclerView.Adapter<SliderAdapter.SliderViewHolder>() {

    /**
     * Entries are only appended, so a slide's position never shifts after it is added.
     */
    private var items: MutableList<Item> = mutableListOf()


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SliderViewHolder, position: Int) {
        // The position is passed on so the holder can hide the previous button on the first slide
        // and report its index from both buttons.
        holder.bind(items[position],clickListener, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SliderViewHolder {
        return SliderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_slider_new, parent, false))
    }

    fun addItems(data: List<Item>) {
        items.addAll(data)
        // Rebinds every slide, which refreshes the positions captured by the button listeners.
        notifyDataSetChanged()
    }

    class SliderViewHolder(item: View): RecyclerView.ViewHolder(item) {
        /**
         * Visibility is set in both branches because holders are recycled. A holder that showed
         * slide 0 with a hidden button may later show slide 3.
         */
        fun bind(item: Item, listener: SliderListener, position: Int) {
            // The first slide has nothing before it
            if (position == 0) {
                itemView.findViewById<ImageView>(R.id.prevButton).visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.prevButton).visibility = View.VISIBLE
            }
            val circularProgressDrawable = CircularProgressDrawable(itemView.context)
            circularProgressDrawable.strokeWidth = 5f
            circularProgressDrawable.centerRadius = 30f
            circularProgressDrawable.start()
            // The configured media base and the picture path are joined with no separator added.
            val url = CompetitionViewModel.setting(itemView.context, "media.url", R.string.media_url)+ item.picturePath
            Glide.with(itemView.context).load(url).placeholder(circularProgressDrawable).into(itemView.findViewById<ImageView>(R.id.sliderImage))
            itemView.findViewById<TextView>(R.id.sliderTitle).text = item.name
            // Only the picture opens the item; the title and buttons do not.
            itemView.findViewById<ImageView>(R.id.sliderImage).setOnClickListener {
                listener.onItemClick(item)
            }
            itemView.findViewById<ImageView>(R.id.prevButton).setOnClickListener {
                // Reports the slide's own position; the listener works out the target, such as
                // position - 1.
                listener.onPreviousClick(position)
            }
            // There is no check against the last slide, so onNextClick may get the last index and the
            // listener must handle it.
            itemView.findViewById<ImageView>(R.id.nextButton).setOnClickListener {
                listener.onNextClick(position)
            }
        }
    }

    /**
     * Implemented by the host list. It gets the whole Item for opens, and a slide position for
     * moving back or forward.
     */
    interface SliderListener {
        fun onItemClick(item: Item)
        fun onNextClick(position: Int)
        fun onPreviousClick(position: Int)
    }
}

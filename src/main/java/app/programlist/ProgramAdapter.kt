/*
 * Shows program entries in a RecyclerView, each row with a picture and an HTML body rendered as
 * styled text. Items are appended through addItems. Each bind loads the picture with Glide from a
 * stored setting joined to the item's picture path, showing a spinning progress drawable until the
 * image arrives.
 */
package app.programlist

import android.text.Html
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

class ProgramAdapter : RecyclerView.Adapter<ProgramAdapter.ProgramViewHolder>() {
    private var items = mutableListOf<Item>()

    class ProgramViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Keeps the spinner from this holder's last bind so that the next bind can stop it.
        private var spinner: CircularProgressDrawable? = null

        fun bind(item: Item) {
            // A new spinner is built on every bind, so a recycled row never shares a running
            // animation with another row; the row's earlier one stops.
            spinner?.stop()
            val circularProgressDrawable = CircularProgressDrawable(itemView.context)
            spinner = circularProgressDrawable
            circularProgressDrawable.setStrokeWidth(5f)
            circularProgressDrawable.centerRadius = 30f
            circularProgressDrawable.start()

            // Uses the same URL rule as the slider: the setting value plus the path, joined with
            // no separator.
            val url = "${CompetitionViewModel.setting(itemView.context, "radio.url", R.string.radio_url)}${item.picturePath}"
            Glide.with(itemView.context)
                    .load(url)
                    .placeholder(circularProgressDrawable)
                    .into(itemView.findViewById<ImageView>(R.id.programImage))
            // Html.fromHtml turns the body's markup into a styled CharSequence for the text view.
            itemView.findViewById<TextView>(R.id.programBody).text = Html.fromHtml(item.body)

        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ProgramViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgramViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_program, parent, false)

        return ProgramViewHolder(view)
    }

    fun addItems(data: List<Item>) {
        this.items.addAll(data)
        // Appends rather than replaces, then rebinds every row.
        notifyDataSetChanged()
    }
}

/*
 * Backs the "read now" list of news cards with a list of Item objects that only grows. addItems
 * appends and refreshes, onCreateViewHolder inflates item_read_now_new, and each view holder fills
 * in picture, title and date. A tap on the card reports the bound item to the
 * ReadNowAdapter.ItemClickListener passed in. Pictures are loaded through Glide from the media
 * base setting joined with the item's picture path, with a spinning progress drawable as
 * placeholder.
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

class ReadNowAdapter(private val clickListener: ItemClickListener): RecyclerView.Adapter<ReadNowAdapter.ReadNowViewHolder>() {

        /**
         * Entries are only ever added, in the order pages arrive.
         */
        private var items: MutableList<Item> = mutableListOf()

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ReadNowViewHolder, position: Int) {
            holder.bind(items[position],clickListener)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadNowViewHolder {
            return ReadNowViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_read_now_new, parent, false))
        }

        fun addItems(data: List<Item>) {
            items.addAll(data)
            // Refreshes the whole list rather than only the new range.
            notifyDataSetChanged()
        }

        class ReadNowViewHolder(item: View): RecyclerView.ViewHolder(item) {
            fun bind(item: Item, listener: ItemClickListener) {
                // A new progress drawable is made for each bind, so every row animates its own
                // placeholder.
                val circularProgressDrawable = CircularProgressDrawable(itemView.context)
                circularProgressDrawable.strokeWidth = 5f
                circularProgressDrawable.centerRadius = 30f
                circularProgressDrawable.start()
                // The base comes from the "media.url" setting, with R.string.media_url also
                // passed. The picture path is appended directly to it.
                val url = CompetitionViewModel.setting(itemView.context, "media.url", R.string.media_url)+ item.picturePath
                Glide.with(itemView.context).load(url).placeholder(circularProgressDrawable).into(itemView.findViewById<ImageView>(R.id.newsImage))
                itemView.findViewById<TextView>(R.id.newsTitle).text = item.name
                // The date comes as "yyyy-MM-dd..." and is shown as "dd.MM.yyyy"
                val year = item.publicatedDate.substring(0,4)
                val month = item.publicatedDate.substring(5,7)
                val day = item.publicatedDate.substring(8,10)
                val date = "$day.$month.$year"
                itemView.findViewById<TextView>(R.id.newsDate).text = date
                // The listener gets the Item bound here, so it stays correct however many items
                // are appended later.
                itemView.setOnClickListener {
                    listener.onItemClick(item)
                }
            }
        }

    interface ItemClickListener {
        fun onItemClick(item: Item)
    }
}

/*
 * Feeds a vertical-style list of popular news cards from a list of Item objects that only grows.
 * addItems appends data and refreshes the list, onCreateViewHolder inflates item_popular_news, and
 * the view holder fills in picture, title and date. Taps are forwarded to the
 * PopularNewsClickListener given to the constructor. Each picture is loaded by Glide from the
 * configured media base plus the item's picture path, with a spinning placeholder shown until it
 * arrives.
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

class PopularNewsAdapter(private val clickListener: PopularNewsClickListener): RecyclerView.Adapter<PopularNewsAdapter.PopularNewsViewHolder>() {

        /**
         * Nothing removes or clears entries, so successive pages pile up in arrival order.
         */
        private var items: MutableList<Item> = mutableListOf()


        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: PopularNewsViewHolder, position: Int) {
            holder.bind(items[position], clickListener)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopularNewsViewHolder {
            return PopularNewsViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_popular_news, parent, false))
        }

        fun addItems(data: List<Item>) {
            items.addAll(data)
            // Redraws every row, not only the appended ones.
            notifyDataSetChanged()
        }

        class PopularNewsViewHolder(item: View): RecyclerView.ViewHolder(item) {
            fun bind(item: Item, listener: PopularNewsClickListener) {
                val circularProgressDrawable = CircularProgressDrawable(itemView.context)
                circularProgressDrawable.strokeWidth = 5f
                circularProgressDrawable.centerRadius = 30f
                circularProgressDrawable.start()
                // The base comes from CompetitionViewModel.setting under "media.url", with
                // R.string.media_url also passed. The picture path is joined as is, with no
                // separator added.
                val url = CompetitionViewModel.setting(itemView.context, "media.url", R.string.media_url)+ item.picturePath
                Glide.with(itemView.context).load(url).placeholder(circularProgressDrawable).into(itemView.findViewById<ImageView>(R.id.newsImage))
                itemView.findViewById<TextView>(R.id.newsTitle).text = item.name
                // The date comes as "yyyy-MM-dd..." and is shown as "dd.MM.yyyy"
                val year = item.publicatedDate.substring(0,4)
                val month = item.publicatedDate.substring(5,7)
                val day = item.publicatedDate.substring(8,10)
                val date = "$day.$month.$year"
                itemView.findViewById<TextView>(R.id.newsDate).text = date
                itemView.setOnClickListener {
                    // Passes the bound Item itself rather than its position.
                    listener.onItemClick(item)
                }
            }
        }

        interface PopularNewsClickListener {
            fun onItemClick(item: Item)
        }
}

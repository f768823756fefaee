/*
 * Lists program names in a RecyclerView and highlights one selected row. A click only reports the
 * row's position to the listener. The highlight moves when setSelectedPosition is called, which
 * rebinds every row so that both the old and the new selection redraw. indexOfId maps an item id
 * to its row, for callers that know an id rather than a position.
 */
package app.programlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.Item

class ProgramTitleAdapter(private val listener: OnItemClickListener) : RecyclerView.Adapter<ProgramTitleAdapter.TitleViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private var items = mutableListOf<Item>()
    /**
     * Starts at 0, so the first row is highlighted before any selection is set.
     */
    private var selectedPosition: Int = 0

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun indexOfId(uid: String): Int {
        val found = items.find { it.id == uid }
        // Returns the index of the first item whose id matches, or RecyclerView.NO_POSITION when
        // none does.
        return if (found == null) RecyclerView.NO_POSITION else items.indexOf(found)
    }

    /**
     * Declared inner so that bind can read the adapter's selectedPosition.
     */
    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Item, listener: OnItemClickListener, position: Int) {
            itemView.findViewById<TextView>(R.id.programTitle).text = item.name

            if (position == this@ProgramTitleAdapter.selectedPosition) {
                itemView.findViewById<View>(R.id.programSelected).visibility = View.VISIBLE
                itemView.isSelected = true
            } else {
                itemView.findViewById<View>(R.id.programSelected).visibility = View.GONE
                itemView.isSelected = false
            }

            itemView.setOnClickListener { listener.onItemClick(position) }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: TitleViewHolder, position: Int) {
        holder.bind(items[position], listener, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_program_title, parent, false)

        return TitleViewHolder(view)
    }

    fun addItems(data: List<Item>) {
        this.items.addAll(data)
        notifyDataSetChanged()
    }
}

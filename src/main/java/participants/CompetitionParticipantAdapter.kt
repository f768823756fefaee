/*
 * Holds a growing list of participants that addItems extends one page at a time. Each bound row
 * shows the participant's text and loads the picture with Glide. The picture's click listener
 * hands that row's picturePath to the ImageListener.
 */
package participants

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.ItemParticipant

/**
 * Rows of competition participants: name, date, comment and picture (a full address). A tap on the
 * picture hands that address to the [ImageListener].
 */
class CompetitionParticipantAdapter(private val listener: ImageListener) :
    RecyclerView.Adapter<CompetitionParticipantAdapter.ViewHolder>() {

    interface ImageListener {
        fun showImage(url: String)
    }

    private val items = ArrayList<ItemParticipant>()

    /**
     * Appends one page of participants after the ones already shown.
     */
    fun addItems(list: List<ItemParticipant>) {
        // The start is read before addAll: with 10 rows shown and 5 added, rows 10 to 14 are
        // announced as inserted. An empty list inserts nothing.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_competition_participant, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.date.text = item.createdAt
        holder.comment.text = item.comment
        Glide.with(holder.itemView.context).load(item.picturePath).into(holder.picture)
        // The listener is set again on every bind because holders are recycled, so a tap reports
        // the item bound now, not an earlier one.
        holder.picture.setOnClickListener { listener.showImage(item.picturePath) }
    }

    /**
     * Each view is looked up once per holder and reused on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById<TextView>(R.id.participant_name)
        val date = view.findViewById<TextView>(R.id.participant_date)
        val comment = view.findViewById<TextView>(R.id.participant_comment)
        val picture = view.findViewById<ImageView>(R.id.participant_picture)
    }
}

/*
 * Displays played songs in a RecyclerView, one row per song showing its start time, title and
 * artist. onCreateViewHolder inflates a row, and its holder finds the three text views once.
 * onBindViewHolder hands the song at that position to bind, which formats each field. setSongs
 * only replaces the list reference and does not itself send any change notification.
 */
package app.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import format.formatText
import format.formatTime
import rmg.droid.montecarlo.R
import rmg.droid.rmgcore.entity.HistorySong

class HistorySongAdapter(items: List<HistorySong>) : RecyclerView.Adapter<HistorySongAdapter.HistorySongViewHolder>() {

    private var songs: List<HistorySong> = items

    override fun getItemCount(): Int {
        return songs.size
    }

    override fun onBindViewHolder(holder: HistorySongViewHolder, position: Int) {
        holder.bind(songs[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistorySongViewHolder {
        val view: ViewGroup = LayoutInflater.from(parent.context).inflate(R.layout.l_hostory_song, parent, false) as ViewGroup
        return HistorySongViewHolder(view)
    }

    fun setSongs(songs: List<HistorySong>) {
        this.songs = songs
    }

    class HistorySongViewHolder(item: ViewGroup) : RecyclerView.ViewHolder(item) {
        val timeView: TextView = item.findViewById<View>(R.id.lHistorySongTime) as TextView
        val titleView: TextView = item.findViewById<View>(R.id.lHistorySongTitle) as TextView
        val artistView: TextView = item.findViewById<View>(R.id.lHistorySongArtist) as TextView

        fun bind(song: HistorySong) {
            // A null field sets the text to null, which also clears whatever a recycled row showed
            // for an earlier song.
            timeView.text = song.startTime?.let { formatTime(it) }
            titleView.text = song.song?.let { formatText(it) }
            artistView.text = song.artist?.let { formatText(it) }
        }
    }
}

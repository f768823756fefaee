package library

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.Item
import viewmodel.CompetitionViewModel

/**
 * Shows one news item: its name, date, picture and body (HTML). It is added on top of the screen
 * that opened it, so the toolbar's back button returns there.
 */
class DetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments are set only through create. A fragment built any other way has no
        // arguments and throws here.
        val item = requireArguments().getParcelable<Item>("item")!!
        view.findViewById<TextView>(R.id.detailTitle).text = item.name
        // "yyyy-MM-dd..." is shown as "dd.MM.yyyy", as in the news rows
        view.findViewById<TextView>(R.id.detailDate).text = item.publicatedDate.substring(0, 10).split("-").reversed().joinToString(".")
        // picturePath is appended unchanged to the media.url setting.
        Glide.with(view.context).load(CompetitionViewModel.setting(view.context, "media.url", R.string.media_url) + item.picturePath).into(view.findViewById<ImageView>(R.id.detailImage))
        view.findViewById<TextView>(R.id.detailBody).text = Html.fromHtml(item.body)
    }

    companion object {
        /**
         * The key "item" must match the one read in onViewCreated.
         */
        fun create(item: Item): DetailFragment {
            val fragment = DetailFragment()
            val args = Bundle()
            args.putParcelable("item", item)
            fragment.arguments = args
            return fragment
        }
    }
}

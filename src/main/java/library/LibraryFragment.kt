/*
 * Shows three news lists: a horizontal slider, a horizontal read-now row and a vertical popular
 * list, each with its own adapter. This fragment is the click listener for all three adapters.
 * When the view is created, each list asks the view model for page 1 of its news kind and appends
 * the items when the answer arrives. Item taps go to the hosting MusicActivity's openDetail. The
 * slider's next and previous buttons scroll it by one position.
 */
package library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.Item
import rmg.droid.montecarlo.network.entity.ResponseItems
import rmg.droid.montecarlo.ui.activity.MusicActivity
import viewmodel.CompetitionViewModel

/**
 * The news screen: a slider of news with previous/next buttons, the read-now row and the popular
 * list, each filled from the first page of its kind of news. A tap on any news opens its detail.
 */
class LibraryFragment : Fragment(), SliderAdapter.SliderListener, ReadNowAdapter.ItemClickListener,
        PopularNewsAdapter.PopularNewsClickListener {

    /**
     * The view model is built on first use, which is the first load call in onViewCreated.
     * activity!! throws if the fragment has no activity at that moment.
     */
    private val viewModel: CompetitionViewModel by lazy { CompetitionViewModel(activity!!.application) }
    private val sliderAdapter = SliderAdapter(this)
    private val readNowAdapter = ReadNowAdapter(this)
    private val popularAdapter = PopularNewsAdapter(this)

    /**
     * Asks for page 1 of the given news kind and passes the body's items to addItems. A response
     * without a body, such as an error status, adds nothing.
     */
    private fun load(type: String, addItems: (List<Item>) -> Unit) {
        viewModel.getNews(type, 1).enqueue(object : Callback<ResponseItems> {
            override fun onResponse(call: Call<ResponseItems>, response: Response<ResponseItems>) {
                response.body()?.let { addItems(it.items) }
            }

            // A list that fails to load stays empty.
            override fun onFailure(call: Call<ResponseItems>, t: Throwable) {
            }
        })
    }

    override fun onItemClick(item: Item) {
        (activity as MusicActivity).openDetail(item)
    }

    override fun onNextClick(position: Int) {
        // Keeps the target inside the slider: with 5 items, a tap at position 4 would aim at 5 and
        // is ignored.
        if (position + 1 < sliderAdapter.itemCount) {
            requireView().findViewById<RecyclerView>(R.id.librarySlider).smoothScrollToPosition(position + 1)
        }
    }

    override fun onPreviousClick(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.librarySlider).smoothScrollToPosition(position - 1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val slider = view.findViewById<RecyclerView>(R.id.librarySlider)
        slider.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        slider.adapter = sliderAdapter
        // The snap helper lets the slider settle on one item at a time, so a button's position
        // matches the item on screen.
        PagerSnapHelper().attachToRecyclerView(slider)
        val readNow = view.findViewById<RecyclerView>(R.id.libraryReadNow)
        readNow.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        readNow.adapter = readNowAdapter
        val popular = view.findViewById<RecyclerView>(R.id.libraryPopular)
        popular.layoutManager = LinearLayoutManager(activity)
        popular.adapter = popularAdapter

        // The three requests start together, and each list fills when its own answer arrives, in
        // whatever order they come back.
        load("slider", sliderAdapter::addItems)
        load("read_now", readNowAdapter::addItems)
        load("popular", popularAdapter::addItems)
    }

    companion object {
        fun create() = LibraryFragment()
    }
}

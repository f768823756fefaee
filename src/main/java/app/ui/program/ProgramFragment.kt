/*
 * Shows a paged list of program items in two horizontal lists: a strip of titles and a full-width
 * program pager that snaps one item at a time. Both lists stay lined up by position. loadPage asks
 * the view model for one page, appends the same items to both adapters and records which page to
 * fetch next. The pager's scroll listener moves the title strip to the shown program, highlights
 * it, and loads the next page near the end. Tapping a title scrolls both lists. An optional uid
 * passed through create is selected once a loaded page contains it.
 */
package app.ui.program

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import viewmodel.CompetitionViewModel
import app.programlist.ProgramAdapter
import app.programlist.ProgramTitleAdapter
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.ResponseItems
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProgramFragment : Fragment(), ProgramTitleAdapter.OnItemClickListener {

    /**
     * Built on first use, so the fragment must already be attached to an activity when loadPage
     * first runs.
     */
    private val viewModel: CompetitionViewModel by lazy { CompetitionViewModel(activity!!.application)}

    /**
     * currentPage is the page to fetch next; it passes totalPages after the last page, which is how
     * the scroll listener knows loading is done.
     */
    private var currentPage = 1
    private var totalPages = 1
    private var perPage = 0
    private var total = 0
    /**
     * Set before each request and cleared on both success and failure. It stops a second request
     * while one is in flight, and it lets a failed page be asked for again on a later scroll.
     */
    private var isLoading = false
    /**
     * Both adapters get the same items in the same order, so a position in the title strip names
     * the same item in the program list.
     */
    private val adapter = ProgramTitleAdapter(this)
    private val programAdapter = ProgramAdapter()
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var programLayoutManager: LinearLayoutManager
    /**
     * Holds the id still waiting to be selected; an empty string means nothing is pending.
     */
    private lateinit var uid: String

    private fun loadPage() {
        isLoading = true
        viewModel.getItems(currentPage).enqueue(
                object : Callback<ResponseItems> {
                    override fun onResponse(call: Call<ResponseItems>, response: Response<ResponseItems>) {
                        isLoading = false
                        // Retrofit gives a null body for an unsuccessful response. Paging state
                        // then stays as it was, so the same page is requested again next time.
                        val items = response.body()
                        if (items != null) {
                            adapter.addItems(items.items)
                            // Titles are added before this lookup so indexOfId can find the uid in
                            // the new page. uid is cleared only when found, so the search carries
                            // on over later pages.
                            if (uid != "") {
                                val position = adapter.indexOfId(uid)
                                if (position != RecyclerView.NO_POSITION) {
                                    onItemClick(position)
                                    uid = ""
                                }
                            }
                            programAdapter.addItems(items.items)
                            // Example: page 2 of 5 moves on to 3, while page 5 of 5 moves on to 6,
                            // past totalPages.
                            currentPage = items.page + 1
                            perPage = items.perPage
                            totalPages = items.pages
                            total = items.total
                        }
                    }

                    override fun onFailure(call: Call<ResponseItems>, t: Throwable) {
                        isLoading = false
                    }
                })
    }

    /**
     * Called for title taps and by loadPage for a matched uid. It puts the item at the start edge
     * of both lists and marks it selected.
     */
    override fun onItemClick(position: Int) {
        programLayoutManager.scrollToPositionWithOffset(position,0)
        layoutManager.scrollToPositionWithOffset(position,0)
        adapter.setSelectedPosition(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // create always supplies arguments. Without them uid would stay unset.
            uid = it.getString("uid") ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_program, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,false)
        requireView().findViewById<RecyclerView>(R.id.programTitles).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.programTitles).adapter = adapter

        programLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,false)
        requireView().findViewById<RecyclerView>(R.id.programList).layoutManager = programLayoutManager
        requireView().findViewById<RecyclerView>(R.id.programList).adapter = programAdapter
        // Snapping makes the program list settle on a single item, so the last visible position is
        // the item being shown.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.programList))

        requireView().findViewById<RecyclerView>(R.id.programList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleCount = programLayoutManager.childCount
                val totalCount = programLayoutManager.itemCount
                val snapPosition = programLayoutManager.findLastVisibleItemPosition()
                // Keep the title list in sync with the shown program and load the next page near the end
                layoutManager.scrollToPositionWithOffset(snapPosition,0)
                adapter.setSelectedPosition(snapPosition)
                // Example: 10 items loaded, 1 child visible, last visible position 9 gives 1 + 9
                // >= 10, so the next page loads if any remain. After page 5 of 5, currentPage is 6
                // > 5, which stops loading. The snapPosition >= 0 check rules out
                // RecyclerView.NO_POSITION (-1) on an empty list.
                if (!isLoading && currentPage <= totalPages && visibleCount + snapPosition >= totalCount && snapPosition >= 0) {
                    loadPage()
                }
            }
        })

        // Fetches page 1, since currentPage starts at 1.
        loadPage()
    }

    companion object {
        /**
         * Stores the id under "uid", the same key onCreate reads back.
         */
        fun create(uid: String): ProgramFragment {
            val fragment: ProgramFragment = ProgramFragment()
            val args = Bundle()
            args.putString("uid", uid)
            fragment.arguments = args
            return fragment
        }
    }

}

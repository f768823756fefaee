/*
 * Shows one competition: its details and image, a participate button, a paged participant list and
 * a downloadable rules PDF. Competition details load first, and each response then requests the
 * schedule, which decides whether the participate button appears. Participants load page by page
 * as the list scrolls, guarded by isLoading and bounded by page and pages. The competition and
 * schedule requests live in fields that are cloned before each run, so the lifecycle methods can
 * cancel whichever one is in flight and onStart can restart it. Rules are fetched over the
 * network, written to a temp file on a worker thread and handed to a PDF viewer.
 */
package app.competition

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import okhttp3.ResponseBody
import participants.CompetitionParticipantAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Calendar
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.CompetitionTime
import rmg.droid.montecarlo.network.entity.ItemCompetition
import rmg.droid.montecarlo.network.entity.ItemParticipant
import rmg.droid.montecarlo.network.entity.Resp
import rmg.droid.montecarlo.ui.activity.MusicActivity
import viewmodel.CompetitionViewModel

class CompetitionFragment : Fragment(), CompetitionParticipantAdapter.ImageListener {

    /**
     * Built on first use, which is onCreate, so an attached activity is required by then.
     */
    private val viewModel by lazy { CompetitionViewModel(activity!!.application) }

    /**
     * Holds the most recent participants request so onDetach can cancel it.
     */
    private lateinit var callParticipant: Call<Resp<List<ItemParticipant>>>
    private lateinit var call: Call<ItemCompetition>
    private lateinit var callCompetitionTime : Call<CompetitionTime>
    /**
     * The fragment passes itself as the ImageListener, so image requests from list rows come back
     * to showImage.
     */
    val adapter = CompetitionParticipantAdapter(this)
    private lateinit var layoutManager : LinearLayoutManager
    /**
     * Page is the next page to request and starts at 1; pages is only a ceiling until the first
     * response replaces it with the server's value.
     */
    private var page: Int = 1
    private var pages: Int = 100
    private var totalCount: Int = 0
    /**
     * Blocks overlapping requests, because onScrolled fires many times while one page is still
     * loading.
     */
    private var isLoading: Boolean = false


    companion object {
        fun create(): CompetitionFragment {
            return CompetitionFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each request replaces these calls with a clone of them, so onStop cancels the running one
        // and a rebuilt view can load again.
        call = viewModel.competitionCall()
        callCompetitionTime = viewModel.competitionTimeCall()
        layoutManager = LinearLayoutManager(activity)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_competition, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts an asynchronous request, so the list can be set up while it runs.
        loadCompetition()
        val recycler = requireView().findViewById<RecyclerView>(R.id.participants_list)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter

        loadParticipants()

        requireView().findViewById<TextView>(R.id.participate)
            .setOnClickListener { cancelAndNavigate(it) }

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // ChildCount counts only rows currently laid out, while itemCount counts every row
                // in the adapter. For example, first visible 15 plus 6 visible is 21, which
                // reaches 20 items and triggers a load.
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount

                // More pages load once the last row is on screen and the last page has not been
                // loaded. Once page passes pages, scrolling no longer fetches.
                if (!isLoading && page <= pages && visibleItemCount + layoutManager.findFirstVisibleItemPosition() >= totalItemCount) {
                    loadParticipants()
                }
            }
        })

    }

    override fun onStart() {
        super.onStart()
        // A load that onStop cancelled starts again.
        if (call.isCanceled || callCompetitionTime.isCanceled) loadCompetition()
    }

    override fun onStop() {
        super.onStop()
        // Only the competition and schedule requests stop here; participant loading keeps running
        // until onDetach.
        call.cancel()
        callCompetitionTime.cancel()

    }

    override fun onDetach() {
        super.onDetach()
        call.cancel()
        callParticipant.cancel()

    }

    /**
     * Inflates the image dialog, lets Glide load the URL into it and wires the close button to
     * dismiss it.
     */
    override fun showImage(url: String) {
        val view = activity!!.layoutInflater
            .inflate(R.layout.dialog_image, null)
        val dialog = AlertDialog.Builder(activity!!).setView(view).create()
        Glide.with(context).load(url).into(view.findViewById<ImageView>(R.id.image))
        view.findViewById<View>(R.id.close).setOnClickListener { v ->
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showCompetition(competition: ItemCompetition) {
        // The spinning drawable stands in as the placeholder until Glide has the image.
        val spinner = CircularProgressDrawable(activity!!).apply {
            strokeWidth = 5f
            centerRadius = 30f
            start()
        }
        Glide.with(context)
            .load(viewModel.stationUrl + competition.imageMobile)
            .placeholder(spinner)
            .into(view?.findViewById<ImageView>(R.id.competition_image))

        view!!.findViewById<TextView>(R.id.competition_text)
            .text = competition.stripBody

        view!!.findViewById<TextView>(R.id.rules)
            .setOnClickListener { onRulesClick(competition) }
    }

    /**
     * Returns true when the server's current date and time fall within one hour after any listed
     * start time. For example, server 12.05 at 14:30 and a start of 14:00 on 12.05 give a window
     * of 14:00 to 15:00, so it returns true.
     */
    private fun hasActiveTime(competitionTime: CompetitionTime): Boolean {
        val time = toMillis(competitionTime.serverDate, competitionTime.serverTime)
        for (map in competitionTime.time) {
            // Only the first key of each map is read, so each map entry carries one date.
            val dateKey = map.keys.elementAt(0)
            for (startTime in map[dateKey]!!) {
                val date = toMillis(dateKey, startTime)
                // Both ends of the window count as active.
                if (date <= time && time <= date + DateUtils.HOUR_IN_MILLIS)
                    return true
            }
        }
        return false
    }

    /**
     * CreateTempFile adds random characters between prefix and suffix, so each download gets a new
     * file in the app's external downloads folder.
     */
    private fun createRulesFile(): File =
        File.createTempFile(
            "rules", ".pdf",
            activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        )

    private fun loadCompetition() {
        // A Retrofit Call can run only once, so a clone is enqueued and kept for the cancels.
        call = call.clone()
        call.enqueue(object : Callback<ItemCompetition> {
            override fun onResponse(
                call: Call<ItemCompetition>,
                response: Response<ItemCompetition>
            ) {
                response.body()?.let {
                    showCompetition(it)
                }
                // The schedule is requested after every response, even one with an empty body.
                loadCompetitionTime()

            }

            override fun onFailure(call: Call<ItemCompetition>, t: Throwable) {
                // Retrofit reports a cancelled call through onFailure, so the isCanceled check
                // keeps onStop and navigation from showing the network error.
                if (!call.isCanceled) showDialog(
                    "Произошла сетевая ошибка",
                    "Попытайтесь получить информацию попозже"
                )
            }
        })

    }

    private fun loadCompetitionTime() {
        callCompetitionTime = callCompetitionTime.clone()
        callCompetitionTime.enqueue(object : Callback<CompetitionTime> {
            override fun onResponse(
                call: Call<CompetitionTime>,
                response: Response<CompetitionTime>
            ) {
                response.body()?.let {
                    // The button is only ever made visible here; nothing in this class hides it
                    // again.
                    if (hasActiveTime(it))
                        view!!.findViewById<TextView>(R.id.participate).visibility =
                            View.VISIBLE
                }
            }

            // A failed schedule request is silent, and the button keeps its current visibility.
            override fun onFailure(call: Call<CompetitionTime>, t: Throwable) {
            }
        })
    }

    private fun downloadRules(url: String) {
        viewModel.rulesFile(url).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {

                // Created inside the callback, so posted work runs on the thread that delivers
                // Retrofit callbacks, the main thread on Android, while the copy itself runs on a
                // new thread.
                val handler = Handler()
                Thread(Runnable {
                    try {
                        val file = createRulesFile()
                        // CopyToFile closes both streams, even when copying throws.
                        response.body()!!.byteStream().copyToFile(file.path)
                        handler.post {
                            // The user may have left the screen during the download.
                            if (view == null) return@post
                            view!!.findViewById<ConstraintLayout>(R.id.loading_layout).visibility = View.GONE
                            openPdf(file)
                        }
                    } catch (e: Exception) {
                        // A null body, such as an HTTP error, or a file that can't be written ends
                        // as a failed download does.
                        handler.post { view?.findViewById<ConstraintLayout>(R.id.loading_layout)?.visibility = View.GONE }
                    }
                }).start()

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A network failure only removes the loading overlay; no message is shown.
                view?.findViewById<ConstraintLayout>(R.id.loading_layout)?.visibility = View.GONE
            }
        })
    }

    private fun loadParticipants() {
        // Set before the request and cleared in both callbacks, so scrolling can retry the same
        // page after a failure.
        isLoading = true
        // A new call is built for each page instead of cloning, since the page number changes
        // between requests.
        callParticipant = viewModel.participants(page)
        callParticipant.enqueue(object : Callback<Resp<List<ItemParticipant>>> {
            override fun onResponse(
                call: Call<Resp<List<ItemParticipant>>>,
                response: Response<Resp<List<ItemParticipant>>>
            ) {
                isLoading = false

                val resp = response.body()
                if(resp != null) {
                    // Each response goes to adapter.addItems with only that page's items.
                    adapter.addItems(resp.items)
                    // Page is the next one to load. After the last page it passes pages, which
                    // stops further loading.
                    page = resp.page + 1
                    pages = resp.pages
                    totalCount = resp.total
                }
            }

            override fun onFailure(call: Call<Resp<List<ItemParticipant>>>, t: Throwable) {

                isLoading = false
            }
        })
    }

    /**
     * Parses a day.month date and an hour:minute time into epoch millis in the current year and
     * default time zone. For example, "05.03" and "14:30" give day 5, month index 2 (Calendar
     * months start at 0) and 14:30. Seconds and milliseconds keep their values from the current
     * moment, because set with five fields does not clear them.
     */
    private fun toMillis(dateStr: String, timeStr: String): Long {
        val cal: Calendar = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val day: Int = dateStr.substringBefore(".").trim().toInt()
        val month: Int = dateStr.substringAfter(".").trim().toInt() - 1
        val hour: Int = timeStr.substringBefore(":").trim().toInt()
        val minute: Int = timeStr.substringAfter(":").trim().toInt()
        cal.set(year, month, day, hour, minute)
        return cal.timeInMillis
    }

    private fun cancelAndNavigate(view: View) {
        // The competition request is cancelled before MusicActivity swaps in the profile fragment.
        call.cancel()
        (activity as MusicActivity).addFragment(ProfileForCompetitionFragment.newInstance())
    }

    /**
     * Wraps the file in a FileProvider content URI with a read grant, so the viewer app can open
     * it without file access of its own. NO_HISTORY keeps the viewer out of the back stack. If no
     * app can handle the chooser, startActivity throws ActivityNotFoundException and a dialog
     * explains that there is no PDF reader.
     */
    private fun openPdf(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uriPath: Uri = FileProvider.getUriForFile(
            activity!!,
            "rmg.droid.montecarlo.fileprovider",
            file
        )

        intent.setDataAndType(uriPath, "application/pdf")
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val chooser = Intent.createChooser(intent, getString(R.string.open_file))
        try {
            activity!!.startActivity(chooser)
        } catch (ex: ActivityNotFoundException) {
            showDialog(
                "Ошибка.",
                "На устройстве нет приложения для чтения pdf файлов."
            )
        }
    }

    private fun onRulesClick(item: ItemCompetition) {
        val url = viewModel.stationUrl + item.rules
        // The overlay stays up until downloadRules hides it, which happens on success, on a copy
        // error and on a network failure.
        view!!.findViewById<ConstraintLayout>(R.id.loading_layout).visibility = View.VISIBLE
        downloadRules(url)
    }

    private fun showDialog(title: String, text: String) {
        AlertDialog.Builder(activity!!)
            .setTitle(title)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton("ОК") { dialog, id -> onDialogOk(dialog, id) }
            .create().show()
    }

    private fun onDialogOk(dialog: DialogInterface, id: Int) = dialog.cancel()

    /**
     * Declared as a member, so this extension is usable only inside the fragment; use closes the
     * input and output in all cases.
     */
    fun InputStream.copyToFile(path: String) {
        use { input ->
            FileOutputStream(File(path)).use { output ->
                input.copyTo(output)
            }
        }
    }
}

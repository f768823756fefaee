package viewmodel

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
// Context.getDeviceId() (API 34) would hide the Prefs property of the same name.
import app.prefs.deviceId as storedDeviceId
import app.prefs.hasDeviceId
import app.prefs.setDeviceId
import com.google.firebase.iid.FirebaseInstanceId
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.ApiChannel
import rmg.droid.montecarlo.network.entity.CompetitionTime
import rmg.droid.montecarlo.network.entity.Item
import rmg.droid.montecarlo.network.entity.ItemCompetition
import rmg.droid.montecarlo.network.entity.ItemDevice
import rmg.droid.montecarlo.network.entity.ItemFile
import rmg.droid.montecarlo.network.entity.ItemParticipant
import rmg.droid.montecarlo.network.entity.ListResponse
import rmg.droid.montecarlo.network.entity.Resp
import rmg.droid.montecarlo.network.entity.ResponceSlider
import rmg.droid.montecarlo.network.entity.ResponseItems
import rmg.droid.montecarlo.network.entity.requests.DataRegistrationCompetition
import rmg.droid.montecarlo.network.entity.requests.DataToken
import java.util.concurrent.Executor

/**
 * The client of the station's API. Each call returns an unsent Retrofit call; its callback runs on
 * the main thread.
 */
class CompetitionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Paths are relative to the api.url base, which Retrofit requires to end with a slash.
     */
    interface Api {
        @GET("channels")
        fun channels(): Call<ListResponse<ApiChannel>>

        @POST("devices")
        fun registerDevice(): Call<ItemDevice>

        /**
         * The reply body is parsed but not used by the callbacks here.
         */
        @POST("tokens")
        fun sendToken(@Body body: DataToken): Call<Any>

        @GET("competition")
        fun competition(): Call<ItemCompetition>

        @GET("competition/time")
        fun competitionTime(): Call<CompetitionTime>

        @GET("competition/participants")
        fun participants(@Query("page") page: Int): Call<Resp<List<ItemParticipant>>>

        @POST("competition/participants")
        fun submitProfile(@Body body: DataRegistrationCompetition): Call<Any>

        @Multipart
        @POST("files")
        fun uploadImage(@Part part: MultipartBody.Part): Call<ItemFile>

        /**
         * Retrofit uses an absolute URL as given and resolves a relative one against the base, so
         * files on another host can be fetched.
         */
        @GET
        fun file(@Url url: String): Call<ResponseBody>

        @GET("programs")
        fun items(@Query("page") page: Int): Call<ResponseItems>

        @GET("slider")
        fun slider(@Query("page") page: Int): Call<ResponceSlider>

        @GET("news")
        fun news(@Query("type") type: String, @Query("page") page: Int): Call<ResponseItems>

        @GET("news/{id}")
        fun newsItem(@Path("id") id: String): Call<Item>
    }

    /**
     * The host that the competition's relative paths (image, rules) are added to.
     */
    val stationUrl: String = setting(application, "station.url", R.string.station_url)

    /**
     * Bound to the main looper whatever thread builds the view model. Every Retrofit callback is
     * posted through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val api: Api = Retrofit.Builder()
        .baseUrl(setting(application, "api.url", R.string.api_url))
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor(Executor { mainHandler.post(it) })
        .build()
        .create(Api::class.java)

    fun fetchChannels(): Call<ListResponse<ApiChannel>> = api.channels()

    /**
     * Gives the device its id once, before the main screen opens: the server hands it out, and the
     * push token goes to the server as soon as the id is there.
     */
    fun prepare() {
        val app = getApplication<Application>()
        // Once an id is stored, nothing is requested again. A failed or bodiless reply stores no
        // id, so a later prepare call asks again.
        if (app.hasDeviceId) return
        api.registerDevice().enqueue(object : Callback<ItemDevice> {
            override fun onResponse(call: Call<ItemDevice>, response: Response<ItemDevice>) {
                // body() is null for a non-success status, so such a reply stores nothing.
                response.body()?.let {
                    app.setDeviceId(it.id)
                    // Runs only after the id is stored, because refreshToken returns early without
                    // one.
                    refreshToken()
                }
            }

            override fun onFailure(call: Call<ItemDevice>, t: Throwable) {
            }
        })
    }

    /**
     * Sends the current push token with the device id. Without an id yet it waits for prepare.
     */
    fun refreshToken() {
        val app = getApplication<Application>()
        // Without a token nothing is sent. A later call made once a token exists sends it.
        val token = FirebaseInstanceId.getInstance().token ?: return
        if (!app.hasDeviceId) return
        api.sendToken(DataToken(app.storedDeviceId ?: "", token)).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
            }
        })
    }

    fun competitionCall(): Call<ItemCompetition> = api.competition()

    fun competitionTimeCall(): Call<CompetitionTime> = api.competitionTime()

    fun participants(page: Int): Call<Resp<List<ItemParticipant>>> = api.participants(page)

    /**
     * url may be absolute or relative, as described for Api.file.
     */
    fun rulesFile(url: String): Call<ResponseBody> = api.file(url)

    fun uploadImage(part: MultipartBody.Part): Call<ItemFile> = api.uploadImage(part)

    fun submitProfile(comment: String, email: String, name: String, phone: String, pictureId: String): Call<Any> =
        api.submitProfile(DataRegistrationCompetition(comment, email, name, phone, pictureId))

    fun getItems(page: Int): Call<ResponseItems> = api.items(page)

    fun getSlider(page: Int): Call<ResponceSlider> = api.slider(page)

    /**
     * One page of the news of a Library list: "slider", "read_now" or "popular".
     */
    fun getNews(type: String, page: Int): Call<ResponseItems> = api.news(type, page)

    fun getNewsItem(id: String): Call<Item> = api.newsItem(id)

    companion object {
        /**
         * A setting: the string resource, unless the system property of that name (set by runs and
         * tests) points elsewhere.
         */
        fun setting(context: Context, property: String, resId: Int): String =
            System.getProperty(property) ?: context.getString(resId)
    }
}

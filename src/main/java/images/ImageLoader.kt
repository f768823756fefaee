package images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.network.HttpRequest
import app.network.ResponseCallback
import okhttp3.Response
import java.io.IOException

/**
 * Loads a bitmap over HTTP: as an [HttpRequest] for a [ResponseCallback], or through [load] with a
 * placeholder resource for a missing URL.
 */
class ImageLoader : HttpRequest<Bitmap>() {

    fun load(url: String, callback: ResponseCallback<Bitmap>) = get(url, callback)

    override fun parseResponse(response: Response, callback: ResponseCallback<Bitmap>) {
        // A missing body and bytes that BitmapFactory cannot decode both give null and end in
        // onError. The use block closes the stream either way.
        val bitmap = response.body()?.byteStream()?.use { BitmapFactory.decodeStream(it) }
        if (bitmap != null) callback.onSuccess(bitmap) else callback.onError(IOException("Undecodable image at $url"))
    }

    companion object {
        /**
         * Calls [onLoaded] on the main thread with the loaded bitmap, the decoded [placeholder] when
         * there is no URL, or null when the load fails (so a caller that keeps no null tries again).
         */
        @JvmStatic
        fun load(context: Context, url: String?, placeholder: Int, onLoaded: (Bitmap?) -> Unit) {
            // Every path below posts to the main looper, so onLoaded always runs on the main
            // thread. This holds even for the placeholder, which is decoded here on the caller's
            // thread.
            val main = Handler(Looper.getMainLooper())
            if (url.isNullOrEmpty()) {
                val bitmap = BitmapFactory.decodeResource(context.resources, placeholder)
                main.post { onLoaded(bitmap) }
                return
            }
            ImageLoader().load(url, object : ResponseCallback<Bitmap> {
                override fun onSuccess(data: Bitmap) {
                    main.post { onLoaded(data) }
                }

                override fun onError(throwable: Throwable) {
                    main.post { onLoaded(null) }
                }
            })
        }
    }
}

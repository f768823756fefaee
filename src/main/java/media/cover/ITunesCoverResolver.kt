/*
 * Searches the iTunes API synchronously with the track's artist and title, then turns the first
 * song hit's artwork URL and duration into a TrackInfo, or returns null when the request fails or
 * nothing usable comes back.
 */
package media.cover

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import rmg.droid.rmgcore.entity.Track

object ITunesCoverResolver : CoverResolver {
    override fun lookup(track: Track): TrackInfo? {
        val http = OkHttpClient()
        val url = HttpUrl.Builder()
                .scheme("http")
                .host("itunes.apple.com")
                .addPathSegment("search")
                .addQueryParameter("term", "${track.artist} ${track.title}")
                .addQueryParameter("media", "music")
                .addQueryParameter("entity", "song")
                .build()
        val request = Request.Builder().url(url).get().build()
        // Exceptions from the call itself are printed and mapped to null, so the lookup ends with
        // null instead of throwing.
        val response: Response? = try {
            http.newCall(request).execute()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        // No response body means there is nothing to parse
        val body = response?.body()?.string() ?: return null
        val json = JSONObject(body)
        if (!json.has("results")) return null
        val results = json.getJSONArray("results")
        if (results.length() == 0) return null

        val item = results.getJSONObject(0)
        val coverUrl = if (item.has("artworkUrl100"))
            item.getString("artworkUrl100")
        else null
        // Asks for a larger image by rewriting the size in the URL, so "a/100x100.jpg" becomes
        // "a/600x600.jpg".
        val coverLastUrl = coverUrl?.replace("100x100", "600x600")
        val trackDuration = if (item.has("trackTimeMillis"))
            item.getInt("trackTimeMillis")
        else null
        return if (coverLastUrl == null && trackDuration == null) {
            null
        } else {
            // If only one field is present, the other gets a default, so a result with only a
            // duration gives TrackInfo("", 215000).
            TrackInfo(coverLastUrl ?: "", trackDuration ?: 0)
        }
    }
}

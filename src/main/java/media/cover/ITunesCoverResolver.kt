package media.cover

import j5.c0_2
import j5.f0_2
import j5.h0_2
import j5.y_2
import org.json.JSONObject
import rmg.droid.rmgcore.entity.Track

/**
 * Queries the iTunes Search API by artist and title and uses only the first result.
 */
object ITunesCoverResolver : CoverResolver {
    override fun lookup(track: Track): TrackInfo? {
        val http = c0_2()
        val url = y_2.a_2()
                .t("http")
                .h("itunes.apple.com")
                .b("search")
                .c("term", "${track.artist} ${track.title}")
                .c("media", "music")
                .c("entity", "song")
                .d()
        val request = f0_2.a_2().j(url).c().b()
        val response: h0_2? = try {
            // Any network failure is printed and treated as no response, so lookup returns null.
            http.b(request).r()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        // No response body means there is nothing to parse
        val body = response?.a()?.W() ?: return null
        // A body that is not valid JSON throws here; it is not caught.
        val json = JSONObject(body)
        if (!json.has("results")) return null
        val results = json.getJSONArray("results")
        if (results.length() == 0) return null

        val item = results.getJSONObject(0)
        val coverUrl = if (item.has("artworkUrl100"))
            item.getString("artworkUrl100")
        else null
        // Swaps the size token in the artwork URL, e.g. "…/100x100bb.jpg" becomes
        // "…/600x600bb.jpg".
        val coverLastUrl = coverUrl?.replace("100x100", "600x600")
        val trackDuration = if (item.has("trackTimeMillis"))
            item.getInt("trackTimeMillis")
        else null
        // Null only when both fields are missing; otherwise a missing one becomes "" or 0.
        return if (coverLastUrl == null && trackDuration == null) {
            null
        } else {
            TrackInfo(coverLastUrl ?: "", trackDuration ?: 0)
        }
    }
}

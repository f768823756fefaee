package utils

import java.net.URLEncoder

/**
 * Spaces become '+', so "a b" encodes as "a+b".
 */
object StringUtils {
    /** URL-encodes [text] as UTF-8, so it can be part of a preferences key. */
    @JvmStatic
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}

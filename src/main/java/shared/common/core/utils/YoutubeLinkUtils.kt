/*
 * Pulls the 11-character video id out of YouTube watch, embed, shorts, live or youtu.be links, and
 * returns null for anything else.
 */
package shared.common.core.utils

object YoutubeLinkUtils {

    private val videoLink =
        Regex("""(?:youtube\.com/(?:watch\?(?:.*&)?v=|embed/|shorts/|live/)|youtu\.be/)([\w-]{11})(?![\w-])""")

    fun extractVideoId(link: String) = videoLink.find(link)?.groupValues?.get(1)
}

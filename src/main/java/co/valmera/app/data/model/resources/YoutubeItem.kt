/*
 * Gson shape of a YouTube Data API videos response, keeping only the snippet and contentDetails
 * fields that the add-resource screen reads.
 */
package co.valmera.app.data.model.resources

class YoutubeItem(val id: String, val snippet: Snippet, val contentDetails: ContentDetails) {

    class Snippet(var title: String?, val thumbnails: Thumbnails, val liveBroadcastContent: String?)

    class Thumbnails(val medium: Thumbnail)

    class Thumbnail(val url: String)

    /**
     * ISO 8601 duration such as PT1H2M5S, formatted by AddResourceViewModel.formatDuration.
     */
    class ContentDetails(val duration: String)

    enum class LIVE_VIDEO_OPTIONS(val value: String) { LIVE("live") }
}

class YoutubeVideosResponse(val items: List<YoutubeItem>)

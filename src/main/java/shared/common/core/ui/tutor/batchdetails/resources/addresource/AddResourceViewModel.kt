/*
 * Holds the add-resource screen's choices and runs its three calls: video lookup, tag fetch and
 * resource posting. Each call goes through load onto its own LiveData, which the screen observes.
 * addResource reads the stored video, free flag, ticked tags, folder and batch at call time, so
 * all of them must be set first.
 */
package shared.common.core.ui.tutor.batchdetails.resources.addresource

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import common.app.shared.data.DataManager
import kotlinx.coroutines.launch
import shared.common.core.ui.base.Resource
import shared.common.core.ui.base.ResourceStatus

class AddResourceViewModel(private val dataManager: DataManager) : ViewModel() {

    private val videoDetails = MutableLiveData<Resource<YoutubeItem?>>()
    private val addResource = MutableLiveData<Resource<AppSharingData?>>()
    private val tags = MutableLiveData<Resource<ArrayList<NameId>?>>()
    private var freeResource = false
    private var batch: BatchBaseModel? = null
    private var parentFolderId: Int? = null
    /**
     * The selector's full list, ticked and unticked; only ticked entries are shown or posted.
     */
    private var selectedTags = arrayListOf<NameId>()
    private var youtubeItem: YoutubeItem? = null

    fun getDataManager() = dataManager

    fun setFreeResource(freeResource: Boolean) { this.freeResource = freeResource }

    fun isFreeResource() = freeResource

    fun setBatch(batch: BatchBaseModel?) { this.batch = batch }

    fun getBatch() = batch

    fun setParentFolderId(parentFolderId: Int) { this.parentFolderId = parentFolderId }

    fun setSelectedTags(tags: ArrayList<NameId>) {
        // Keeps the given list itself, not a copy.
        selectedTags = tags
    }

    fun getSelectedTags() = selectedTags

    /**
     * For example, with Geometry and Exam prep ticked and Algebra not, this gives "Geometry, Exam
     * prep".
     */
    fun getSelectedTagsText() = selectedTags.filter { it.isSelected }.joinToString(", ") { it.name }

    fun setYoutubeItem(youtubeItem: YoutubeItem?) { this.youtubeItem = youtubeItem }

    fun getYoutubeItem() = youtubeItem

    fun isBatchTrackingEnabled() = dataManager.isBatchTrackingEnabled()

    fun getVideoDetailsLiveData(): LiveData<Resource<YoutubeItem?>> = videoDetails

    fun getAddResourceLiveData(): LiveData<Resource<AppSharingData?>> = addResource

    fun getTagsLiveData(): LiveData<Resource<ArrayList<NameId>?>> = tags

    fun fetchVideoDetails(videoId: String) = load(videoDetails) {
        // The item is stored before SUCCESS is published, so getYoutubeItem already has it when
        // observers run; an id with no match stores null.
        dataManager.fetchVideoDetails(videoId).also { youtubeItem = it }
    }

    fun fetchTags() = load(tags) { dataManager.api.getTags() }

    fun addResource(link: String) = load(addResource) {
        // The posted title is read from the stored snippet, so an edited title must be written
        // there first.
        dataManager.api.addResource(mapOf(
            "link" to link, "title" to youtubeItem?.snippet?.title, "video" to youtubeItem, "isFree" to freeResource,
            "tags" to selectedTags.filter { it.isSelected }, "parentFolderId" to parentFolderId, "batchId" to batch?.batchId
        ))
    }

    /**
     * LOADING is set at once on the calling thread and the outcome later inside viewModelScope,
     * whose main-thread dispatcher makes setting value legal. Any Exception becomes ERROR.
     */
    private fun <T> load(liveData: MutableLiveData<Resource<T>>, call: suspend () -> T) {
        liveData.value = Resource(ResourceStatus.LOADING)
        viewModelScope.launch {
            liveData.value = try {
                Resource(ResourceStatus.SUCCESS, call())
            } catch (e: Exception) {
                Resource(ResourceStatus.ERROR, error = e)
            }
        }
    }

    fun formatDuration(duration: String): String {
        // Matches only the PT hour-minute-second form; anything else, such as P1DT2H, comes back
        // unchanged.
        val parts = Regex("""PT(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?""").matchEntire(duration) ?: return duration
        // Absent groups fail toIntOrNull and count as 0.
        val (hours, minutes, seconds) = parts.destructured.toList().map { it.toIntOrNull() ?: 0 }
        // PT1H2M5S gives 1:02:05, and PT4M9S gives 4:09.
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
    }
}

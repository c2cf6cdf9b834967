/*
 * Lets a user paste a YouTube link, preview the video, optionally edit its title and pick tags,
 * and then add it as a resource. onCreate reads the intent into AddResourceViewModel, wires the
 * listeners and observes three LiveData streams whose results feed back into the views. The Done
 * button's label holds the screen's state. "Check link" fetches video details, and a successful
 * fetch switches the label to "add resource", which submits the resource. Editing the link while a
 * preview is shown resets the label back to "check link". When the add succeeds, the activity
 * returns sharing data to its caller and finishes.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.addresource

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import shared.common.core.analytics.tracking.events.BatchEventTracker
import shared.common.core.databinding.ActivityAddResourceBinding
import shared.common.core.ui.base.Resource
import shared.common.core.ui.base.ResourceStatus
import shared.common.core.ui.tutor.batchdetails.resources.addresource.AddResourceViewModel
import shared.common.core.utils.AnalyticsLogger
import shared.common.core.utils.ErrorLogger
import shared.common.core.utils.ImageLoaderUtils
import shared.common.core.utils.YoutubeLinkUtils

class AddResourceActivity : BaseActivity() {

    /**
     * Assigned in onCreate from the injected viewModelFactory, so it must not be read before
     * onCreate runs.
     */
    lateinit var viewModel: AddResourceViewModel
    lateinit var binding: ActivityAddResourceBinding

    fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.add_resource))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddResourceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before the ViewModelProvider line, because viewModelFactory is populated by
        // this injection.
        injectDependencies()
        viewModel = ViewModelProvider(this, viewModelFactory)[AddResourceViewModel::class.java]

        if (isIntentDataValid()) {
            updateViewModelFromIntent()
            setupListeners()
            observeViewModel()
        } else {
            // finish() only schedules closing, so the toast below is still shown.
            finish()
            showToast(getString(R.string.error_adding_resource_try_again))
        }
    }

    /**
     * Only the presence of the free-resource flag is checked; the batch and folder extras are
     * optional here.
     */
    private fun isIntentDataValid() = intent?.hasExtra("PARAM_FREE_RESOURCE") == true

    private fun updateViewModelFromIntent() {
        viewModel.setFreeResource(intent.getBooleanExtra("PARAM_FREE_RESOURCE", false))
        // The batch is read only for non-free resources, so free resources never call setBatch.
        if (!viewModel.isFreeResource()) viewModel.setBatch(intent.getParcelableExtra("param_batch_details"))
        // The hasExtra guard means the 0 default is never stored as a folder id.
        if (intent.hasExtra("PARENT_FOLDER_ID")) viewModel.setParentFolderId(intent.getIntExtra("PARENT_FOLDER_ID", 0))
    }

    fun setupListeners() {
        setupToolbar()
        // Starting with an empty tag list makes the first tap on the tags row fetch tags rather
        // than open the picker directly.
        viewModel.setSelectedTags(arrayListOf())
        binding.etEnterLink.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                // Editing the link invalidates the previewed video
                if (isPreviewVisible()) onLinkTextChanged()
            }
        })
        binding.layoutTags.setOnClickListener { v -> onSelectTagsClick(v) }
        binding.btnDone.setOnClickListener { v -> onDoneButtonClick(v) }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(result)
    }

    private fun handleActivityResult(result: ActivityResult) {
        // A cancelled picker leaves the current tags untouched.
        if (result.resultCode != RESULT_OK) return
        // A successful result without the PARAM_ITEMS list clears the tags to an empty list.
        viewModel.setSelectedTags(result.data?.getParcelableArrayListExtra("PARAM_ITEMS") ?: arrayListOf())
        binding.tvTags.setText(viewModel.getSelectedTagsText())
    }

    /**
     * Each stream's handler calls a different onSuccess overload, picked by the static type of
     * res.data.
     */
    fun observeViewModel() {
        viewModel.getVideoDetailsLiveData().observe(this) { observeYoutubeItem(it) }
        viewModel.getAddResourceLiveData().observe(this) { observeSharingData(it) }
        viewModel.getTagsLiveData().observe(this) { observeSelectedTags(it) }
    }

    /**
     * Statuses other than LOADING, SUCCESS and ERROR are ignored, so the loader state stays as it
     * was.
     */
    private fun observeYoutubeItem(res: Resource<YoutubeItem?>) {
        when (res.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> onSuccess(res.data)
            ResourceStatus.ERROR -> onError(res.error?.localizedMessage)
            else -> {}
        }
    }

    private fun observeSharingData(res: Resource<AppSharingData?>) {
        when (res.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> onSuccess(res.data)
            ResourceStatus.ERROR -> onError(res.error?.localizedMessage)
            else -> {}
        }
    }

    private fun observeSelectedTags(res: Resource<ArrayList<NameId>?>) {
        when (res.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> onSuccess(res.data)
            ResourceStatus.ERROR -> onError(res.error?.localizedMessage)
            else -> {}
        }
    }

    fun onSelectTagsClick(v: View) {
        // With tags already chosen, the picker opens with them. Otherwise tags are fetched first,
        // and that fetch's success opens the picker through onTagsSelected.
        if (viewModel.getSelectedTags().size > 0) openSelectTags() else viewModel.fetchTags()
    }

    fun onDoneButtonClick(v: View) {
        onDoneClicked()
    }

    private fun isPreviewVisible() = binding.layoutPreview.visibility == View.VISIBLE

    private fun onLinkTextChanged() = resetLinkState()

    private fun onSuccess(data: YoutubeItem?) {
        hideLoading()
        populateVideoDetails(data)
    }

    private fun showInvalidUrlError() {
        showError(getString(R.string.invalid_video_link_url))
    }

    /**
     * A null item is treated as an unusable link: the screen shows an error and returns to "check
     * link" mode.
     */
    private fun populateVideoDetails(data: YoutubeItem?) {
        hideKeyboard()
        if (data != null) {
            binding.etEnterTitle.setText(data.snippet.title)
            ImageLoaderUtils.loadImage(
                binding.ivThumbnail, data.snippet.thumbnails.medium.url, ColorDrawable(
                    ContextCompat.getColor(this, R.color.black)
                )
            )

            // Live broadcasts show the live indicator in place of a duration, because a live
            // stream's duration isn't shown.
            if (data.snippet.liveBroadcastContent == YoutubeItem.LIVE_VIDEO_OPTIONS.LIVE.value) {
                binding.tvDuration.visibility = View.GONE
                binding.liveIndicator.visibility = View.VISIBLE
            } else {
                binding.tvDuration.visibility = View.VISIBLE
                binding.liveIndicator.visibility = View.GONE
                binding.tvDuration.text = viewModel.formatDuration(data.contentDetails.duration)
            }

            binding.layoutPreview.visibility = View.VISIBLE
            // This label change moves the Done button into submit mode.
            binding.btnDone.text = getString(R.string.add_resource)
        } else {
            showInvalidUrlError()
            resetLinkState()
        }
    }

    private fun onSuccess(data: AppSharingData?) {
        hideLoading()
        finishWithSharingResult(data)
        // The tracking event still runs after finishWithSharingResult, because finish() does not
        // return early from this method.
        trackAddResourceEvent()
    }

    private fun finishWithSharingResult(data: AppSharingData?) {
        val batch = viewModel.getBatch()
        // The batch event is sent only when a batch was set and tracking is enabled for it.
        if (batch != null && viewModel.isBatchTrackingEnabled()) sendBatchEvent(
            batch, "batch_video_added"
        )
        val resultIntent = Intent()
        // The caller receives the AppSharingData under SHAREABILITY_DIALOG_DATA with RESULT_OK.
        resultIntent.putExtra("SHAREABILITY_DIALOG_DATA", data)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun onSuccess(data: ArrayList<NameId>?) {
        hideLoading()
        onTagsSelected(data ?: ArrayList())
    }

    private fun onError(message: String?) {
        hideLoading()
        showErrorMessage(message)
    }

    /**
     * Stores the fetched tags as the selection and then opens the picker with them.
     */
    private fun onTagsSelected(newTags: ArrayList<NameId>) {
        viewModel.setSelectedTags(newTags)
        openSelectTags()
    }

    fun onDoneClicked() {
        // The button's current label decides the action. Any other label does nothing.
        if (binding.btnDone.text == getString(R.string.check_link)) {
            if (binding.etEnterLink.text.isNotEmpty()) {
                val videoId = YoutubeLinkUtils.extractVideoId(binding.etEnterLink.text.toString())
                // If no video id can be extracted from the link, no fetch is made and the user is
                // asked for a valid link.
                if (videoId != null) viewModel.fetchVideoDetails(videoId)
                else showError(getString(R.string.enter_valid_yt_video_link))
            } else showError(getString(R.string.enter_url_first))
        } else if (binding.btnDone.text == getString(R.string.add_resource)) {
            // Title must not be empty and must be at least 5 characters long
            if (binding.etEnterTitle.text.isNotEmpty() && binding.etEnterTitle.text.toString().length > 4) {
                // The length check counts the untrimmed text, so "   abc" (6 characters) passes.
                // If no video has been fetched, the tap does nothing.
                if (viewModel.getYoutubeItem() != null) {
                    // Check if video name is changed
                    val enteredTitle =
                        binding.etEnterTitle.text.toString().trim { it <= ' ' }
                    val fetchedTitle =
                        viewModel.getYoutubeItem()?.snippet?.title?.trim { it <= ' ' }
                    if (enteredTitle != fetchedTitle) {
                        AnalyticsLogger.logEvent("Video added name edit")
                        AnalyticsLogger.logEventForContext(this, "Video added name edit")
                    }
                    // The edited, trimmed title is written into the ViewModel's stored item before
                    // addResource, so the submission carries the user's title rather than the
                    // fetched one.
                    viewModel.getYoutubeItem()?.snippet?.title = binding.etEnterTitle.text.toString().trim { it <= ' ' }
                    viewModel.addResource(binding.etEnterLink.text.toString().trim { it <= ' ' })
                }
            } else {
                showError(getString(R.string.title_required_min_5_char))
            }
        }
    }

    /**
     * The toolbar back arrow closes the screen without setting a result. Other items fall through
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun openSelectTags() {
        val intent =
            Intent(this, SelectTagsActivity::class.java).putExtra("PARAM_SHOW_ADD_OPTION", true)
                .putParcelableArrayListExtra("param_selectable_list", viewModel.getSelectedTags())
        resultLauncher.launch(intent)
    }


    /**
     * A null batch sends the event with empty attributes. Any exception is logged and not
     * rethrown, so the result and finish() still happen.
     */
    private fun sendBatchEvent(batch: BatchBaseModel?, eventName: String) {
        try {
            val attributes = hashMapOf<String, Any>()
            if (batch != null) {
                attributes["batch_id"] = batch.batchId
                attributes["batch_name"] = batch.name
                attributes["tutor_id"] = viewModel.getDataManager().getTutorId()
            }
            BatchEventTracker.trackBatchEvent(eventName, attributes, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Logs a different event name for free resources than for batch resources.
     */
    override fun trackAddResourceEvent() {
        if (viewModel.isFreeResource()) AnalyticsLogger.logEvent("Free Resource Add")
        else AnalyticsLogger.logEvent("Resource Add")
    }

    /**
     * Clearing the stored YoutubeItem keeps a stale preview from being submitted after the link
     * changes.
     */
    private fun resetLinkState() {
        binding.layoutPreview.visibility = View.GONE
        binding.btnDone.text = getString(R.string.check_link)
        viewModel.setYoutubeItem(null)
    }

}

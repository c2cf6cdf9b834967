/*
 * Robolectric tests that drive the app against a StubServer. SplashTest covers the settings load
 * and delayed login, clone refusal, task-root handling, the retry dialog, the kill action and the
 * install referrer. AddResourceTest covers link checks, preview, posting, error messages, tag
 * selection and the link and duration helpers. Every class extends AppTest for the application, a
 * per-test server and a Logcat search. idleFor and idleUntil move the paused main looper forward,
 * because delays and server replies reach the UI through it.
 */
package co.valmera.app

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.verify.domain.IDomainVerificationManager
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import common.app.shared.data.DataManager
import java.security.Permission
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.createNullProxy
import shared.common.core.ui.tutor.batchdetails.resources.addresource.AddResourceViewModel
import shared.common.core.utils.YoutubeLinkUtils
import stubs.StubServer

// The host's part. Robolectric has no domain_verification service: with this one the app's user state is null.
fun addDomainVerification() = ShadowServiceManager.addBinderService(
    Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager::class.java, createNullProxy(IDomainVerificationManager::class.java)
)

/**
 * Advances the looper clock and runs whatever falls due, so idleFor(2_999) followed by idleFor(1)
 * stops just before, then exactly at, a 3000 ms delay.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [value] is neither null nor false. */
fun <T : Any> idleUntil(value: () -> T?): T {
    // Uses a wall-clock deadline because server replies come back on other threads; idling alone
    // cannot make them arrive, so the loop also waits in real time.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // With takeIf, a Boolean condition polls until it is true and any other value until it is
        // non-null. For example, idleUntil { splash.isFinishing } returns true.
        value()?.takeIf { it != false }?.let { return it }
        // After 10 s this fails the test instead of hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app = RuntimeEnvironment.getApplication()!!
    /**
     * JUnit makes a new instance per test, so each test gets its own server. It serves nothing
     * until start, and tests that never start it see connection failures.
     */
    val server = StubServer()

    @After
    fun stopServer() = server.stop()

    /**
     * True when any captured log message begins with start.
     */
    fun logged(start: String) = ShadowLog.getLogs().any { it.msg.startsWith(start) }
}

/** Starts the app with the stubs server: mvn -q test -Dtest=StartApp */
class StartApp : AppTest() {

    @Test
    fun start() {
        server.start()
        addDomainVerification()
        // Starts from the launcher intent, as a real launch does.
        Robolectric.buildActivity(KSplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        // Polls in 100 ms steps of looper time until the splash starts the next screen.
        val login = idleUntil { idleFor(100).let { shadowOf(app).nextStartedActivity } }
        println("Launcher -> ${login.component?.className} ${login.extras}")
        // Opens the add-resource screen directly, as a paid resource of batch 7.
        val batchScreen = Intent(app, AddResourceActivity::class.java).putExtra("PARAM_FREE_RESOURCE", false)
            .putExtra("param_batch_details", BatchBaseModel(7, "Maths"))
        val addResource = Robolectric.buildActivity(AddResourceActivity::class.java, batchScreen).setup().get()
        println("Batch screen -> ${addResource.supportActionBar?.title}: ${addResource.binding.btnDone.text}")
    }
}

class SplashTest : AppTest() {

    @Before
    fun host() = addDomainVerification()

    /**
     * Defaults to the launcher intent and returns the controller before setup, so a test can
     * change the activity first.
     */
    private fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)) =
        Robolectric.buildActivity(KSplashActivity::class.java, intent)

    @Test
    fun servedSettingsAreSavedThenLoginOpensAfterTheOrgDelay() {
        server.start()
        val splash = launch().setup().get()
        val prefs = app.getSharedPreferences("language_prefs", 0)
        // The country is saved only after the served settings arrive, so this waits for the load.
        idleUntil { prefs.getString("country", null) }
        assertEquals("en IN", "${prefs.getString("language", null)} ${prefs.getString("country", null)}")
        // Login must not start at 2999 ms and must start at 3000 ms.
        idleFor(2_999)
        assertNull(shadowOf(app).nextStartedActivity)
        idleFor(1)
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginLandingActivity::class.java.name, login.component?.className)
        assertEquals("1 0 1 IN", "loginType isParentLoginAvailable isManualOTP deviceCountry".split(" ").joinToString(" ") { "${login.extras?.get(it)}" })
        // With the stub service in place, a domain_verification_failure line is logged and the
        // splash still finishes.
        assertTrue(splash.isFinishing && logged("domain_verification_failure"))
    }

    @Test
    fun otherProcessNameIsRefusedWithoutFetching() {
        server.start()
        // Reports the current pid as the expected package with a :clone suffix, which the splash
        // must refuse before sending any request.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setProcesses(listOf(ActivityManager.RunningAppProcessInfo("co.valmera.sat:clone", android.os.Process.myPid(), null)))
        val splash = launch().setup().get()
        assertEquals("Cloning this app is restricted", idleUntil { ShadowToast.getTextOfLatestToast() })
        assertTrue(splash.isFinishing && server.requests.isEmpty())
    }

    @Test
    fun launcherStartIntoARunningTaskOnlyClosesTheSplash() {
        // The first splash is not the task root, so it only finishes; a second launch that is the
        // root stays open.
        val controller = launch().also { shadowOf(it.get()).setIsTaskRoot(false) }
        assertTrue(controller.setup().get().isFinishing && !launch().setup().get().isFinishing)
    }

    @Test
    fun failedLoadOffersRetryAndExit() {
        // The server is never started, so the settings request fails.
        val splash = launch().setup().get()
        val first = idleUntil { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertEquals(app.getString(R.string.network_connection_failed), first.findViewById<TextView>(android.R.id.message)?.text)
        // Positive retries, and the retry fails again; the identity check demands a new dialog.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val second = idleUntil { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== first } }
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(idleUntil { splash.isFinishing })
    }

    @Test
    fun killActionStartsTheLauncherAsANewTaskBeforeExiting() {
        // Turns System.exit into a SecurityException carrying the status, so the test survives the
        // kill path. checkPermission allows everything else, including removing this manager in
        // finally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: Permission) {}
        })
        val exit = try {
            launch(Intent(app, KSplashActivity::class.java).setAction("ACTION_KILL")).setup()
        } catch (e: SecurityException) {
            e.message
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals("exit 0 Attempting to restart the app", "$exit ${ShadowToast.getTextOfLatestToast()}")
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(KSplashActivity::class.java.name, restart.component?.className)
        // The relaunch clears the old task.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun referrerIsSavedByTheServiceAndForwarded() {
        val referrer = "utm_source=school"
        val broadcast = Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName).putExtra("referrer", referrer)
        // single() asserts that exactly one app receiver handles the referrer broadcast; it is
        // built reflectively and called directly.
        val registered = app.packageManager.queryBroadcastReceivers(broadcast, 0).single().activityInfo.name
        (Class.forName(registered).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, broadcast)
        // Runs the service from the intent the receiver started, with startId 1.
        val service = Robolectric.buildService(UtmUpdateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(referrer, service.dataManager.getUtm())
        assertTrue(shadowOf(service).isStoppedBySelf && logged("referrer: $referrer"))
    }
}

class AddResourceTest : AppTest() {

    /**
     * Defaults give a paid resource in folder 3 of batch 7; the server starts only after setup.
     */
    private fun open(extras: Intent.() -> Unit = {
        putExtra("PARAM_FREE_RESOURCE", false).putExtra("PARENT_FOLDER_ID", 3).putExtra("param_batch_details", BatchBaseModel(7, "Maths"))
    }) = Robolectric.buildActivity(AddResourceActivity::class.java, Intent(app, AddResourceActivity::class.java).apply(extras))
        .setup().get().also { server.start() }

    /**
     * Resets toasts so the latest one belongs to this check, then waits for a toast or the
     * preview. Returns the toast text, or null when the link previewed.
     */
    private fun AddResourceActivity.checkLink(link: String): String? {
        ShadowToast.reset()
        binding.etEnterLink.setText(link)
        binding.btnDone.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() ?: (binding.layoutPreview.visibility == View.VISIBLE) }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun checkedLinkIsPreviewedAndAddedToTheBatch() {
        val activity = open()
        val binding = activity.binding
        activity.checkLink("https://www.youtube.com/live/Lv7bT2kRw9e")
        // A live video shows the live marker and hides the duration.
        assertEquals(View.VISIBLE to View.GONE, binding.liveIndicator.visibility to binding.tvDuration.visibility)
        binding.etEnterLink.append(" ")
        assertEquals(View.GONE, binding.layoutPreview.visibility)
        activity.checkLink("https://youtu.be/Qm3fA9xLp2c")
        // The title comes from the snippet, the duration formats to 1:02:05 and the button now
        // reads Add resource.
        assertEquals("Quadratic equations, full lesson 1:02:05 Add resource", "${binding.etEnterTitle.text} ${binding.tvDuration.text} ${binding.btnDone.text}")
        // Surrounding spaces are trimmed before posting.
        binding.etEnterTitle.setText(" Quadratics ")
        binding.btnDone.performClick()
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Quadratics", shadowOf(activity).resultIntent.getParcelableExtra<AppSharingData>("SHAREABILITY_DIALOG_DATA")?.title)
        // Exactly one resource is posted, with the link, the video's id, batch 7 and folder 3.
        val posted = server.resources.single()
        assertEquals("\"https://youtu.be/Qm3fA9xLp2c\" \"Qm3fA9xLp2c\" 7 3",
            "${posted["link"]} ${posted["video"].asJsonObject["id"]} ${posted["batchId"]} ${posted["parentFolderId"]}")
        assertTrue(logged("batch_video_added") && logged("Resource Add") && logged("Video added name edit"))
    }

    @Test
    fun eachWrongInputHasItsMessage() {
        val activity = open()
        // Checks come in this order: empty link, non-YouTube link, an id with no API item, then a
        // found video with no toast.
        assertEquals("Enter a link first", activity.checkLink(""))
        assertEquals("Enter a valid YouTube video link", activity.checkLink("https://vimeo.com/76979871"))
        assertEquals("This video could not be found", activity.checkLink("https://youtu.be/AAAAAAAAAAA"))
        assertNull(activity.checkLink("https://youtu.be/Qm3fA9xLp2c"))
        activity.binding.etEnterTitle.setText("Quad")
        activity.binding.btnDone.performClick()
        // Titles shorter than 5 characters are refused.
        assertEquals("The title needs at least 5 characters", ShadowToast.getTextOfLatestToast())
        server.stop()
        // With the server stopped, the connection error's message reaches the toast.
        assertTrue(activity.checkLink("https://youtu.be/Lv7bT2kRw9e")!!.contains("Failed to connect"))
        assertTrue(server.resources.isEmpty())
    }

    @Test
    fun screenNeedsTheFreeFlagAndUpLeavesWithoutResult() {
        // Without the free-resource extra, the screen finishes at once with an error toast.
        assertTrue(Robolectric.buildActivity(AddResourceActivity::class.java).setup().get().isFinishing)
        assertEquals("Error adding resource, please try again", ShadowToast.getTextOfLatestToast())
        val activity = open { putExtra("PARAM_FREE_RESOURCE", true) }
        // Up finishes with RESULT_CANCELED.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing && shadowOf(activity).resultCode == Activity.RESULT_CANCELED)
    }

    @Test
    fun tagsAreFetchedOnceThenTickedInTheSelector() {
        val activity = open()
        activity.binding.layoutTags.performClick()
        val request = idleUntil { shadowOf(activity).nextStartedActivityForResult }.intent
        val selector = Robolectric.buildActivity(SelectTagsActivity::class.java, request).setup().get()
        // Ticks the second fetched tag, then adds a new one, which starts ticked.
        selector.findViewById<LinearLayout>(R.id.tagsList).getChildAt(1).performClick()
        selector.findViewById<EditText>(R.id.etNewTag).setText("Exam prep")
        selector.findViewById<View>(R.id.btnAddTag).performClick()
        selector.findViewById<View>(R.id.btnDone).performClick()
        // Hands the selector's result back as the platform would.
        shadowOf(activity).receiveResult(request, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
        assertEquals("Geometry, Exam prep", activity.binding.tvTags.text)
        activity.binding.layoutTags.performClick()
        // A cancelled second selection leaves the text unchanged.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Geometry, Exam prep", activity.binding.tvTags.text)
        // There is a single /tags request, so the second opening reuses the fetched list.
        assertEquals(listOf("/tags"), server.requests)
    }

    @Test
    fun linkFormsAndDurations() {
        // Watch, embed and shorts forms yield the id. A channel path is no video form, and a
        // twelfth id character fails the lookahead, so both give null.
        val links = "watch?v=Qm3fA9xLp2c embed/Qm3fA9xLp2c shorts/Qm3fA9xLp2c channel/Qm3fA9xLp2c watch?v=Qm3fA9xLp2cX"
        assertEquals(listOf("Qm3fA9xLp2c", "Qm3fA9xLp2c", "Qm3fA9xLp2c", null, null),
            links.split(" ").map { YoutubeLinkUtils.extractVideoId("https://www.youtube.com/$it") })
        // Built directly, outside Dagger; formatDuration needs no network.
        val viewModel = AddResourceViewModel(DataManager(app))
        assertEquals("4:09 0:45 2:00:00", "PT4M9S PT45S PT2H".split(" ").joinToString(" ") { viewModel.formatDuration(it) })
    }
}

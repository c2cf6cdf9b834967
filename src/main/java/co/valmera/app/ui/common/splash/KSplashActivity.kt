/*
 * Splash screen that decides how the app starts. onCreate injects dependencies, attaches the
 * presenter and may report an unverified deep-link domain. It then does one of three things:
 * closes a duplicate launcher start, restarts the process for "ACTION_KILL", or runs the
 * process-name check, which leads to the presenter fetching org settings. As a SplashView, it gets
 * results through onOrgSettingsLoaded, showNetworkError and openLoginScreen. Loaded settings set
 * the locale and post a delayed handoff to LoginLandingActivity, and onDestroy cancels that
 * handoff if it is still pending.
 */
package co.valmera.app.ui.common.splash

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.appcompat.app.AlertDialog

import co.valmera.app.R
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity

import com.bumptech.glide.Glide

import common.app.shared.data.DataManager
import common.app.shared.data.config.splash.SplashConfig
import common.app.shared.data.tracking.events.BatchEventTracker
import common.app.shared.databinding.SplashBinding
import common.app.shared.ui.common.splash.SplashPresenter
import common.app.shared.ui.common.splash.SplashView
import common.app.shared.utils.AnalyticsLogger
import common.app.shared.utils.LanguagePreferences
import common.app.shared.utils.LocaleHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.TimeZone

import javax.inject.Inject

class KSplashActivity : BaseActivity(), SplashView {

    private lateinit var binding: SplashBinding

    @Inject
    lateinit var presenter: SplashPresenter<SplashView>

    @Inject
    lateinit var dataManager: DataManager
    /**
     * Created only when settings load, so onDestroy can cancel a pending navigation.
     */
    private var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Glide.with(this)
                .load(R.drawable.ic_logo_full).into(binding.ivLogo)

        // Injection must come before presenter.onAttach, since presenter is lateinit and would
        // throw if read uninitialised.
        getActivityComponent().inject(this)
        presenter.onAttach(this)
        // DomainVerificationManager exists only from API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkDomainVerification()
        }
        // A blocked launch has already called finish, so returning here skips the clone check and
        // the settings fetch.
        if (isLaunchBlocked()) return
        if (intent.action == "ACTION_KILL") restartApp() else checkCloneSecurity()
    }

    override fun onDestroy() {
        // Drops a still-pending navigateToLogin so it cannot start LoginLandingActivity after this
        // activity is gone.
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onOrgSettingsLoaded(orgSettings: OrgSettingsResponse.OrgSettings?) {
        val orgId = getString(R.string.valmera_org_id)
        // Only these two org ids from resources wait 3000 ms; every other org posts with 0 delay
        // and navigates on the next main-loop pass.
        val handlerDelay: Long = if (orgId == "347565" || orgId == "348379")
            3_000 else 0

        if (orgSettings != null) {
            // Normalises case before saving, e.g. "EN" and "in" become "en" and "IN".
            saveCountryAndLanguage(orgSettings.defaultLanguage.lowercase(), orgSettings.countryCode.uppercase())
            handler = Handler(Looper.getMainLooper())
            handler?.postDelayed({ navigateToLogin(orgSettings) }, handlerDelay)
        } else {
            // A null result is handled as a failed network load.
            showNetworkError()
        }
    }


    private fun navigateToLogin(orgSettings: OrgSettingsResponse.OrgSettings) {
        // In default-login mode the org's login options are ignored and fixed defaults are used.
        if (presenter.shouldUseDefaultLogin()) openLoginScreen()
        else {
            // An org-supplied device country wins; if it is empty or null, the telephony lookup is
            // used instead.
            val deviceCountry = if (!TextUtils.isEmpty(orgSettings.deviceCountry)) orgSettings.deviceCountry else
                getDeviceCountry()
            // A loginType of 1 passes 1, and any other value passes 0.
            LoginLandingActivity.open(
                this, if (orgSettings.loginType == 1) 1 else 0,
                orgSettings.toShowAlternateOption, orgSettings.isRetryViaCallEnabled, orgSettings.isMobileVerificationRequired,
                orgSettings.isParentLoginAvailable, deviceCountry, orgSettings.isManualOTP, orgSettings.guestLoginEnabled,
                orgSettings.isSingleImageEnabled)
            // Finishing keeps Back from returning to the splash.
            finish()
        }
    }

    override fun showNetworkError() {
        // In default-login mode a failure still proceeds to login instead of showing the dialog.
        if (presenter.shouldUseDefaultLogin()) openLoginScreen() else {
        // The dialog cannot be cancelled, so the user must either retry or exit.
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Repeats the fetch started by CloneCheckCoroutine, and the result comes back
                // through onOrgSettingsLoaded again.
                presenter.fetchOrgSettings(SplashConfig.orgId().toInt(), SplashConfig.orgCode())
            }
            .setNegativeButton(R.string.exit) { dialogInterface, _ ->
                dialogInterface.dismiss()
                finish()
            }
            .create()
            .show()
    }
    }

    /**
     * Sends fixed YES/NO flags in the same argument order as navigateToLogin's call, with only the
     * login type passed in.
     */
    override fun openLoginScreen(defaultLoginType: Int) {
        LoginLandingActivity.open(
            this, defaultLoginType, AnalyticsLogger.YesNo.NO.value,
            AnalyticsLogger.YesNo.NO.value,
            AnalyticsLogger.YesNo.NO.value,
            AnalyticsLogger.YesNo.YES.value,
            getDeviceCountry(), AnalyticsLogger.YesNo.YES.value, AnalyticsLogger.YesNo.NO.value, AnalyticsLogger.YesNo.NO.value
        )
        finish()
    }

    private fun restartApp() {
        showToastMessage(getString(R.string.attempting_restart))

        // Builds an intent that clears the task and starts the launcher activity of this package
        // fresh.
        val intent = Intent.makeRestartActivityTask(packageManager.getLaunchIntentForPackage(packageName)?.component)
        startActivity(intent)
        // Ends the current process right after queuing the restart, so the relaunched task starts
        // in a new process.
        Runtime.getRuntime().exit(0)
    }

    private fun saveCountryAndLanguage(defaultLanguage: String, countryCode: String) {
        LanguagePreferences(this).setLanguage(defaultLanguage)
        LanguagePreferences(this).setCountry(countryCode)
        // The preferences keep the choice for later starts, and applyLocale changes the
        // application context's locale now.
        LocaleHelper.applyLocale(applicationContext, defaultLanguage, countryCode)
    }

    override fun getTimeZoneId(): String {
        // Returns the device's default zone id, e.g. "Asia/Kolkata".
        return TimeZone.getDefault().id
    }

    // Reports an event when the deep link host is not verified for this app
    private fun checkDomainVerification() {
        val domainVerificationManager = this.getSystemService(DomainVerificationManager::class.java)
        val domainVerificationUserState = domainVerificationManager.getDomainVerificationUserState(packageName)
        // Keeps only the hosts whose state is verified.
        val userStateMap = domainVerificationUserState?.hostToStateMap?.filterValues { it == DomainVerificationUserState.DOMAIN_STATE_VERIFIED }
        // A null user state or a missing host makes this false through the == true comparison.
        val isLinksVerified = userStateMap?.keys?.contains(getString(R.string.deeplink_base_url)) == true

        if (isLinksVerified.not()) {
            val params = HashMap<String, Any?>()
            // Sends the event name with an empty parameter map.
            BatchEventTracker.trackEvent("domain_verification_failure", params, this)
        }
    }

    // Blocks the app when it runs under a process name other than the expected one
    private fun checkCloneSecurity() {
        // Process lookup runs on IO, then hops to Main because run shows a toast, calls finish or
        // uses the presenter.
        CoroutineScope(Dispatchers.IO).launch {
            val processName = processNameOf(this@KSplashActivity, android.os.Process.myPid())
            CoroutineScope(Dispatchers.Main).launch {
                // This literal must equal SplashConfig.expectedPackageName() and the process name,
                // or every start is blocked as a clone.
                CloneCheckCoroutine("co.valmera.sat", processName, this@KSplashActivity).run()
            }
        }
    }

    /**
     * Linear scan of running processes for the pid, returning "" if none matches, and "" never
     * equals the package name, so the clone check then fails.
     */
    private fun processNameOf(context: Context, pid: Int): String {
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcessInfo = activityManager.runningAppProcesses
        var processName = ""
        for (processInfo in runningAppProcessInfo) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName
                break
            }
        }
        return processName
    }

    // A launcher start into a task where the app already runs only closes this new splash.
    private fun isLaunchBlocked(): Boolean {
        // A non-root splash opened by a launcher MAIN intent means the task already holds the app,
        // so only this copy is closed.
        val blocked = !isTaskRoot && intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
        if (blocked) finish()
        return blocked
    }

    override fun getDeviceCountry(): String {
        val manager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // Uses network country first, then SIM country, and finally "IN" when both are empty.
        return if (TextUtils.isEmpty(manager.networkCountryIso)) {
            if (TextUtils.isEmpty(manager.simCountryIso)) "IN" else manager.simCountryIso
        } else manager.networkCountryIso
    }

}

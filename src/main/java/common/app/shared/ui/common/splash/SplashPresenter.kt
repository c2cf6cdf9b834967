/*
 * Loads org settings for the splash and reports back through the attached SplashView. onAttach
 * must come first, or fetchOrgSettings silently does nothing.
 */
package common.app.shared.ui.common.splash

import common.app.shared.data.DataManager
import common.app.shared.data.config.splash.SplashConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

class SplashPresenter<V : SplashView> @Inject constructor(private val dataManager: DataManager) {

    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun shouldUseDefaultLogin() = SplashConfig.USE_DEFAULT_LOGIN

    fun fetchOrgSettings(orgId: Int, orgCode: String) {
        val view = view ?: return
        // Runs on Main. Retrofit's suspend call does not block that thread, so every callback
        // reaches the view on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            val settings = try {
                dataManager.api.getOrgSettings(orgId, orgCode, view.getTimeZoneId(), view.getDeviceCountry()).orgSettings
            } catch (e: Exception) {
                // Any failure shows the network error and skips onOrgSettingsLoaded.
                return@launch view.showNetworkError()
            }
            view.onOrgSettingsLoaded(settings)
        }
    }
}

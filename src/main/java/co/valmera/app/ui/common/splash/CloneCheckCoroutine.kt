/*
 * Gates app start against cloned or renamed installs. Org settings are fetched only when the given
 * package name equals both SplashConfig's expected package name and the running process name.
 * Otherwise a toast is shown and the splash activity closes.
 */
package co.valmera.app.ui.common.splash

import co.valmera.app.R
import common.app.shared.data.config.splash.SplashConfig

class CloneCheckCoroutine(private val packageName: String, private val processName: String, val activity: KSplashActivity) {
    fun run() {
        if (packageName == SplashConfig.expectedPackageName() && packageName == processName) {
            // The org id from SplashConfig must parse as an Int, or toInt throws here.
            activity.presenter.fetchOrgSettings(SplashConfig.orgId().toInt(), SplashConfig.orgCode())
        } else {
            activity.showToast(R.string.cloning_is_restricted)
            activity.finish()
        }
    }
}

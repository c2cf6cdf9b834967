/*
 * Callbacks the splash presenter drives: loaded settings, network errors and opening login, plus
 * the time zone and country it sends with the settings request.
 */
package common.app.shared.ui.common.splash

import co.valmera.app.data.model.splash.OrgSettingsResponse

interface SplashView {

    fun onOrgSettingsLoaded(orgSettings: OrgSettingsResponse.OrgSettings?)

    fun showNetworkError()

    fun openLoginScreen(defaultLoginType: Int = 0)

    fun getTimeZoneId(): String

    fun getDeviceCountry(): String
}

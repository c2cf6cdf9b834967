/*
 * Gson shape of the org settings response. orgSettings may be null, and its login flags arrive as
 * Ints that LoginLandingActivity.open forwards unchanged as intent extras.
 */
package co.valmera.app.data.model.splash

class OrgSettingsResponse(val orgSettings: OrgSettings?) {

    class OrgSettings(
        val defaultLanguage: String,
        val countryCode: String,
        val deviceCountry: String?,
        val loginType: Int,
        val toShowAlternateOption: Int,
        val isRetryViaCallEnabled: Int,
        val isMobileVerificationRequired: Int,
        val isParentLoginAvailable: Int,
        val isManualOTP: Int,
        val guestLoginEnabled: Int,
        val isSingleImageEnabled: Int
    )
}

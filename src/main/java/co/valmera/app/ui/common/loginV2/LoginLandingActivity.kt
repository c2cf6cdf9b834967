/*
 * Starting point of login, opened by the splash with the org's settings copied into extras whose
 * keys match the parameter names.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import co.valmera.app.ui.base.BaseActivity

/** Entry of the login flow, which lies outside these files: it is opened with the org's login options. */
class LoginLandingActivity : BaseActivity() {

    companion object {
        /**
         * Each flag is forwarded unchanged, and deviceCountry may be null. Because no
         * FLAG_ACTIVITY_NEW_TASK is added, context should be an Activity.
         */
        fun open(
            context: Context, loginType: Int, toShowAlternateOption: Int, isRetryViaCallEnabled: Int,
            isMobileVerificationRequired: Int, isParentLoginAvailable: Int, deviceCountry: String?, isManualOTP: Int,
            guestLoginEnabled: Int, isSingleImageEnabled: Int
        ) {
            // Tests read loginType, isParentLoginAvailable, isManualOTP and deviceCountry back
            // from these keys.
            context.startActivity(
                Intent(context, LoginLandingActivity::class.java)
                    .putExtra("loginType", loginType)
                    .putExtra("toShowAlternateOption", toShowAlternateOption)
                    .putExtra("isRetryViaCallEnabled", isRetryViaCallEnabled)
                    .putExtra("isMobileVerificationRequired", isMobileVerificationRequired)
                    .putExtra("isParentLoginAvailable", isParentLoginAvailable)
                    .putExtra("deviceCountry", deviceCountry)
                    .putExtra("isManualOTP", isManualOTP)
                    .putExtra("guestLoginEnabled", guestLoginEnabled)
                    .putExtra("isSingleImageEnabled", isSingleImageEnabled)
            )
        }
    }
}

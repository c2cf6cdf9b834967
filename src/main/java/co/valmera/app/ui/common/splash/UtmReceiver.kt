/*
 * Takes a referrer broadcast and hands its "referrer" extra to UtmUpdateService under action
 * "ACTION_SAVE_UTM", then passes the same intent to CampaignTrackingReceiver. An intent without
 * extras skips the service and is only forwarded.
 */
package co.valmera.app.ui.common.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService

import com.google.android.gms.analytics.CampaignTrackingReceiver

import common.app.shared.utils.ErrorLogger

class UtmReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Hand the referrer to UtmUpdateService for saving
        try {
            val extras: Bundle? = intent.extras
            if (extras != null) {
                // A missing referrer is sent as an empty string.
                val referrer = extras.getString("referrer") ?: ""
                val serviceIntent = Intent(context, UtmUpdateService::class.java)
                serviceIntent.action = "ACTION_SAVE_UTM"
                serviceIntent.putExtra("PARAM_UTM_DATA", referrer)

                // Start as a foreground service on Android O and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A service started this way must call startForeground soon after starting.
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            }

            // Forward the processing to CampaignTrackingReceiver
            CampaignTrackingReceiver().onReceive(context, intent)
        } catch (e: Exception) {
            // Any failure is logged and swallowed, and a throw while starting the service also
            // skips the CampaignTrackingReceiver forwarding.
            ErrorLogger.log(e)
        }
    }
}

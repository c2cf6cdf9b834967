// Stand-in for Google Analytics' CampaignTrackingReceiver, which no registry serves: it only logs the referrer.
package com.google.android.gms.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Logs the referrer extra and does nothing else.
 */
class CampaignTrackingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("CampaignTracking", "referrer: ${intent.getStringExtra("referrer")}")
    }
}

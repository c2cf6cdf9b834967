/*
 * Short-lived foreground service that stores the UTM data from its start intent and then stops.
 * DataManager is injected in onCreate, which runs before any onStartCommand that writes through
 * it.
 */
package co.valmera.app.ui.common.splash.updateUtm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import co.valmera.app.R
import co.valmera.app.ValmeraApp
import common.app.shared.data.DataManager
import javax.inject.Inject

class UtmUpdateService : Service() {

    @Inject
    lateinit var dataManager: DataManager

    override fun onCreate() {
        super.onCreate()
        (application as ValmeraApp).component.inject(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26; creating one that already exists changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("utm", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Goes foreground on the utm channel before doing the work.
        startForeground(1, NotificationCompat.Builder(this, "utm").setSmallIcon(R.drawable.ic_logo_full).build())
        // Only ACTION_SAVE_UTM stores data; any other start just stops.
        if (intent?.action == "ACTION_SAVE_UTM") dataManager.saveUtm(intent.getStringExtra("PARAM_UTM_DATA") ?: "")
        // stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY keeps
        // the system from restarting the service after a kill.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

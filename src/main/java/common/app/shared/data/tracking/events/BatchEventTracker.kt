/*
 * Logs an event, its parameters and the calling context's class name to Logcat at info level.
 */
package common.app.shared.data.tracking.events

import android.content.Context
import android.util.Log

object BatchEventTracker {

    fun trackEvent(eventName: String, params: HashMap<String, Any?>, context: Context) {
        Log.i("BatchEventTracker", "$eventName $params from ${context.javaClass.simpleName}")
    }
}

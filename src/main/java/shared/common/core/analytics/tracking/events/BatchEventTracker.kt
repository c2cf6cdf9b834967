/*
 * Logs a batch event, its non-null attributes and the caller's class name to Logcat at info level.
 */
package shared.common.core.analytics.tracking.events

import android.content.Context
import android.util.Log

object BatchEventTracker {

    fun trackBatchEvent(eventName: String, attributes: HashMap<String, Any>, context: Context) {
        Log.i("BatchEventTracker", "$eventName $attributes from ${context.javaClass.simpleName}")
    }
}

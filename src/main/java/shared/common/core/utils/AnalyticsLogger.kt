/*
 * Logs event names, optionally with the caller's class name, to Logcat at info level; tests match
 * these lines by their leading event name.
 */
package shared.common.core.utils

import android.content.Context
import android.util.Log

object AnalyticsLogger {

    fun logEvent(eventName: String) {
        Log.i("AnalyticsLogger", eventName)
    }

    fun logEventForContext(context: Context, eventName: String) {
        Log.i("AnalyticsLogger", "$eventName from ${context.javaClass.simpleName}")
    }
}

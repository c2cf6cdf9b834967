/*
 * Logs a throwable, with its stack trace, to Logcat at error level.
 */
package shared.common.core.utils

import android.util.Log

object ErrorLogger {

    fun logException(e: Throwable) {
        Log.e("ErrorLogger", e.toString(), e)
    }
}

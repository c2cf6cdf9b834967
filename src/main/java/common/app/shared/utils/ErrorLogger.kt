/*
 * Logs a throwable, with its stack trace, to Logcat at error level.
 */
package common.app.shared.utils

import android.util.Log

object ErrorLogger {

    fun log(e: Throwable) {
        Log.e("ErrorLogger", e.toString(), e)
    }
}

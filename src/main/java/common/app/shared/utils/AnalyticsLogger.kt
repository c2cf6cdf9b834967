/*
 * Yes/no flag mapped to the Ints 0 and 1.
 */
package common.app.shared.utils

object AnalyticsLogger {

    enum class YesNo(val value: Int) { NO(0), YES(1) }
}

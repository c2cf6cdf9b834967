/*
 * Fixed splash settings: the org's id and code, the package name the app expects to run as, and a
 * default-login switch that is off.
 */
package common.app.shared.data.config.splash

object SplashConfig {

    const val USE_DEFAULT_LOGIN = false

    fun expectedPackageName() = "co.valmera.sat"

    fun orgId() = "347565"

    fun orgCode() = "valmera"
}

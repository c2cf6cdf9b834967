/*
 * Switches the JVM default locale and the given context's resources to the language plus country;
 * for example, ("en", "IN") gives en_IN.
 */
package common.app.shared.utils

import android.content.Context
import java.util.Locale

object LocaleHelper {

    fun applyLocale(context: Context, language: String, country: String) {
        val locale = Locale(language, country)
        Locale.setDefault(locale)
        val resources = context.resources
        resources.configuration.setLocale(locale)
        resources.updateConfiguration(resources.configuration, resources.displayMetrics)
    }
}

/*
 * Stores the chosen language and country in the language_prefs file. apply writes later, but reads
 * in the process see the new values at once.
 */
package common.app.shared.utils

import android.content.Context

class LanguagePreferences(context: Context) {

    private val prefs = context.getSharedPreferences("language_prefs", Context.MODE_PRIVATE)

    fun setLanguage(language: String) = prefs.edit().putString("language", language).apply()

    fun setCountry(country: String) = prefs.edit().putString("country", country).apply()
}

package com.welletix.provider.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the language stored under locale_lang to a context; before one is stored the context
 * keeps the device language.
 */
object LocaleHelper {

    fun setLocale(context: Context): Context {
        val lang = context.getSharedPreferences(AppConstants.PREF_USER, Context.MODE_PRIVATE)
            .getString(AppConstants.LOCALE_LANG, null) ?: return context
        val locale = Locale(lang)
        // Works on a copy, so the given context is left unchanged; callers must use the returned
        // context.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}

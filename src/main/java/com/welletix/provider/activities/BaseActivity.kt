/*
 * Base for the app's activities. It wraps each base context and each configuration context with
 * LocaleHelper.setLocale, so resources resolve in the app's chosen locale. The companion init
 * turns on vector drawables from resources once, when the class is loaded.
 */
package com.welletix.provider.activities

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.welletix.provider.utils.LocaleHelper

abstract class BaseActivity : AppCompatActivity() {
    companion object {
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(LocaleHelper.setLocale(newBase))
        } else {
            // A null context is passed on unchanged, since there is nothing to wrap.
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Applies the app locale to configuration contexts as well.
     */
    override fun createConfigurationContext(overrideConfiguration: Configuration): Context {
        return LocaleHelper.setLocale(super.createConfigurationContext(overrideConfiguration))
    }
}

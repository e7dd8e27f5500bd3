package com.welletix.provider

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.jakewharton.threetenabp.AndroidThreeTen
import com.welletix.provider.activities.SignInActivity
import com.welletix.provider.models.SignUpModelData
import com.welletix.provider.models.UserCountryDataModel
import com.welletix.provider.models.UserCurrencyData
import com.welletix.provider.utils.AppConstants

/**
 * The application: sets up image loading, dates and Firebase, and its companion holds the
 * "pref_user" preferences with the stored user, session flags, location and currency.
 */
open class KneebuProviderApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        Fresco.initialize(this)
        AndroidThreeTen.init(this)
        FirebaseApp.initializeApp(this)
    }

    companion object {
        private lateinit var app: KneebuProviderApplication
        private val gson = Gson()

        // Callers use both `pref` and `getPref()`, `isLogin` and `isLogin()`, `isLogoff` and
        // `isLogoff()`; the function forms get other JVM names so both compile.
        val pref: SharedPreferences
            get() = app.getSharedPreferences(AppConstants.PREF_USER, Context.MODE_PRIVATE)

        @JvmName("prefFunction")
        fun getPref(): SharedPreferences = pref

        val isLogin: Boolean
            get() = pref.getBoolean(AppConstants.IS_LOGIN, false)

        @JvmName("isLoginFunction")
        fun isLogin(): Boolean = isLogin

        val isLogoff: Boolean
            get() = pref.getBoolean(AppConstants.IS_LOGOFF, false)

        @JvmName("isLogoffFunction")
        fun isLogoff(): Boolean = isLogoff

        /** The stored language code (en, it, es, sv), or null before the first start stores one. */
        val selectedLang: String?
            get() = pref.getString(AppConstants.LOCALE_LANG, null)

        fun applicationContext(): Context = app

        /** The stored user; with none stored, an instance whose fields are all unset. */
        fun getLoggedInUser(prefs: SharedPreferences): SignUpModelData =
            gson.fromJson(prefs.getString(AppConstants.PREF_USER_JSON, null) ?: "{}", SignUpModelData::class.java)

        fun loginUser(user: SignUpModelData, prefs: SharedPreferences, isLogin: Boolean) {
            prefs.edit().putString(AppConstants.PREF_USER_JSON, gson.toJson(user))
                .putBoolean(AppConstants.IS_LOGIN, isLogin).apply()
        }

        /**
         * Clears the stored user and opens sign-in in a new task. It is called from OkHttp's
         * thread on a 401 or 403, so the screen is started from the main thread.
         */
        fun logoutFromApp(context: Context) {
            pref.edit().remove(AppConstants.PREF_USER_JSON).putBoolean(AppConstants.IS_LOGIN, false)
                .putBoolean(AppConstants.IS_LOGOFF, false).apply()
            Handler(Looper.getMainLooper()).post {
                context.startActivity(Intent(context, SignInActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }

        fun checkUserIsViaSignUp(): Boolean = pref.getBoolean(AppConstants.CHECK_USER_VIA_SIGNUP, false)

        fun showBgCheckMsgDialog(): Boolean = pref.getBoolean(AppConstants.SHOW_BG_CHECK_MSG_DIALOG, false)

        fun showFingerPrintDialog(): Boolean = pref.getBoolean(AppConstants.SHOW_FINGER_PRINT_DIALOG, false)

        fun setCurrentLatLong(data: UserCountryDataModel, prefs: SharedPreferences) {
            prefs.edit().putString(AppConstants.PREF_LAT_LONG_JSON, gson.toJson(data)).apply()
        }

        fun getCurrentLatLong(prefs: SharedPreferences): UserCountryDataModel? =
            prefs.getString(AppConstants.PREF_LAT_LONG_JSON, null)?.let { gson.fromJson(it, UserCountryDataModel::class.java) }

        fun setCurrencyData(data: UserCurrencyData, prefs: SharedPreferences) {
            prefs.edit().putString(AppConstants.PREF_CURRENCY_DATA, gson.toJson(data)).apply()
        }

        /** The stored currency; with none stored, one with empty fields. */
        fun getCurrencyData(prefs: SharedPreferences): UserCurrencyData =
            prefs.getString(AppConstants.PREF_CURRENCY_DATA, null)?.let { gson.fromJson(it, UserCurrencyData::class.java) }
                ?: UserCurrencyData()

        fun setLocalCurrencyValue(rate: String, prefs: SharedPreferences) {
            prefs.edit().putString(AppConstants.LOCAL_CURRENCY_CONVERSION_VALUE, rate).apply()
        }

        /** The stored conversion rate from the base currency, or "" when there is none. */
        fun getLocalCurrencyValue(prefs: SharedPreferences): String =
            prefs.getString(AppConstants.LOCAL_CURRENCY_CONVERSION_VALUE, null) ?: ""
    }
}

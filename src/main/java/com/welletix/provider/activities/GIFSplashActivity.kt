/*
 * Shows a full-screen animated splash layout for a fixed delay, then sends the user either to the
 * drawer home screen or to sign-in. onCreate first stores a default locale_lang preference when no
 * language has been chosen, then schedules a Timer task. When the task fires, startApp reads the
 * login state and the stored user model from shared preferences and picks where to go.
 * openHomeActivity resets several preference flags before launching, and both open methods finish
 * this activity. A separate IP lookup runs its network call on an IO thread and handles the result
 * on the main thread.
 */
package com.welletix.provider.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Window
import android.view.WindowManager
import com.welletix.provider.KneebuProviderApplication.Companion.getLoggedInUser
import com.welletix.provider.KneebuProviderApplication.Companion.isLogin
import com.welletix.provider.KneebuProviderApplication.Companion.isLogoff
import com.welletix.provider.KneebuProviderApplication.Companion.pref
import com.welletix.provider.KneebuProviderApplication.Companion.selectedLang
import com.welletix.provider.R
import com.welletix.provider.models.IpResponse
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.KneebuUtils.Companion.dismissProgressDialog
import com.welletix.provider.utils.KneebuUtils.Companion.showSnackBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class GIFSplashActivity : BaseActivity() {
    /**
     * The delay is in milliseconds, so 4000 keeps the splash visible for four seconds before
     * startApp runs.
     */
    private var mCountTime: Long = 4000 //time to stop splash screen
    /**
     * There is one Timer per activity, and onDestroy cancels it; once cancelled, no further task
     * can be scheduled on it.
     */
    private val timer = Timer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call must come before setContentView, because Android does not allow window
        // features to be requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_app_gif)
        // The device locale is mapped only when no language has been chosen yet. Swedish, Italian
        // and Spanish are kept as they are, and any other code, such as de, falls back to en.
        if (selectedLang == null) {
            when (Locale.getDefault().language) {
                "sv" -> pref.edit().putString("locale_lang", "sv").apply()
                "it" -> pref.edit().putString("locale_lang", "it").apply()
                "es" -> pref.edit().putString("locale_lang", "es").apply()
                else ->
                    pref.edit().putString("locale_lang", "en").apply()
            }
        }

        // The task runs on the Timer's own background thread, not the main thread, once mCountTime
        // has passed.
        timer.schedule(object : TimerTask() {
            override fun run() {
                startApp()
            }
        }, mCountTime)

    }

    /** A screen closed before the delay ends opens nothing and leaves no timer thread. */
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    private fun startApp() {
        // Home is reached only when all of these hold: the user is logged in, spcategories is
        // non-empty, paypal_email is non-empty, and isLogoff is false. Every other branch goes to
        // sign-in.
        if (isLogin) {
            val model = getLoggedInUser(pref)
            if (model.spcategories != null && !model.spcategories!!.isEmpty()) {
                if (model.paypal_email != null && !TextUtils.isEmpty(model.paypal_email)) {
                    if (isLogoff) openSignInActivity()
                    else { openHomeActivity() }
                } else openSignInActivity()
            } else openSignInActivity()
        } else openSignInActivity()
    }

    private fun openHomeActivity() {
        // Each flag is written with its own edit and apply, so these are three separate
        // asynchronous commits.
        pref.edit().putBoolean("is_log_off", false).apply()
        pref.edit().putBoolean("show_bg_check_msg_dialog", true).apply()
        pref.edit().putBoolean("show_app_version_dialog", true).apply()
        startActivity(Intent(this@GIFSplashActivity, DrawerActivity::class.java))
        // finish removes the splash from the back stack, so pressing Back from the next screen
        // does not return here; openSignInActivity does the same.
        finish()
    }

    private fun openSignInActivity() {
        startActivity(Intent(this@GIFSplashActivity, SignInActivity::class.java))
        finish()
    }

    private fun getLocationByIP() {
        // This is the shared error path: it hides any progress dialog, logs the throwable and
        // shows a generic message.
        val mErrorHandleObserver: Consumer<Throwable> = Consumer { e ->
            dismissProgressDialog()
            Log.e("error", e.toString())
            showSnackBar(KneebuUtils.getString(this, getString(R.string.something_went_wrong)), this)
        }

        // The request runs on the IO scheduler, and its result is delivered on the main thread,
        // where the snackbar calls below may touch the UI.
        ipAPI().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ipResponse ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed) {
                        if (ipResponse != null) {
                            // Only a status of exactly OK counts as success. Any other status
                            // shows the generic error, and a null response is ignored.
                            if (ipResponse.status == "OK") {
                                val mCountryIP = ipResponse.country
                            } else {
                                showSnackBar(KneebuUtils.getString(this, getString(R.string.something_went_wrong)), this)
                            }
                        }
                    }
                }, mErrorHandleObserver)
    }

    /*************IP From Address API***********************/
    private fun ipAPI(): Observable<IpResponse> {
        return APIServices().getGoogleInterface().ipApi()
    }

}

/*
 * Shows a full-screen splash and, when the application's selectedLang is null, saves a language
 * code to shared preferences under "locale_lang". A Timer then opens GIFSplashActivity after the
 * delay in mCountTime and closes this screen. The Timer is kept in a field so onDestroy can cancel
 * it. The class also has helpers that send the user to the home drawer or to sign-in based on the
 * stored login state. A further helper fetches an IP lookup through Retrofit and RxJava.
 */
package com.welletix.provider.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Window
import android.view.WindowManager
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.IpResponse
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class SplashActivity : BaseActivity() {

    /**
     * Delay in milliseconds before the timer task fires, so 3000 gives three seconds.
     */
    private var mCountTime: Long = 3000
    /**
     * A java.util.Timer runs its tasks on its own background thread, not on the main thread.
     */
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, because the platform rejects
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)
        if (KneebuProviderApplication.selectedLang == null) {
            // Only "it", "sv" and "es" are kept as they are; any other device language, for
            // example "fr", is stored as "en".
            val language = Locale.getDefault().language
            when (language) {
                "it" -> {
                    KneebuProviderApplication.pref.edit().putString("locale_lang", "it").apply()
                }
                "sv" -> {
                    KneebuProviderApplication.pref.edit().putString("locale_lang", "sv").apply()
                }
                "es" -> {
                    KneebuProviderApplication.pref.edit().putString("locale_lang", "es").apply()
                }
                else -> {
                    KneebuProviderApplication.pref.edit().putString("locale_lang", "en").apply()

                }
            }
        }
        // Show the GIF splash after the delay
        timer.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the Timer's thread, and finish removes the splash so that Back from
                // the next screen does not return here.
                startActivity(Intent(this@SplashActivity, GIFSplashActivity::class.java))
                finish()
            }
        }, mCountTime)
    }

    /** A screen closed before the delay ends opens nothing and leaves no timer thread. */
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Home opens only if the user is logged in, has a non-empty spcategories list and a non-empty
     * paypal_email, and isLogoff is false; failing any one check leads to sign-in.
     */
    private fun startApp() {
        if (KneebuProviderApplication.isLogin) {
            val userModel = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
            if (userModel.spcategories != null && userModel.spcategories.isNotEmpty()){
                if (userModel.paypal_email != null && !TextUtils.isEmpty(userModel.paypal_email)){
                    if (KneebuProviderApplication.isLogoff) {
                        openSignInActivity()
                    }else{
                        openHomeActivity()
                    }
                }else{
                    openSignInActivity()
                }
            }else{
                openSignInActivity()
            }
        } else {
            openSignInActivity()
        }
    }

    private fun openHomeActivity() {
        val pref = KneebuProviderApplication.pref
        // These three flags are written before the drawer opens, so the drawer starts with the
        // log-off flag cleared and both dialog flags set to true.
        pref.edit().putBoolean("is_log_off", false).apply()
        pref.edit().putBoolean("show_bg_check_msg_dialog", true).apply()
        pref.edit().putBoolean("show_app_version_dialog", true).apply()
        startActivity(Intent(this,DrawerActivity::class.java))
        finish()
    }

    private fun openSignInActivity() {
        startActivity(Intent(this,SignInActivity::class.java))
        finish()
    }

     @SuppressLint("CheckResult")
     private fun getLocationByIP() {
        // The request runs on the io scheduler and its result is handled on the main thread. A
        // result that arrives after the activity is destroyed is ignored. A status other than
        // "OK", or any error, shows the generic error snackbar, and an error also dismisses the
        // progress dialog.
        ipAPI()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { ipResponse ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                    } else if (ipResponse != null) {
                        if (ipResponse.status == "OK") {
                            ipResponse.country
                        } else {
                            KneebuUtils.showSnackBar(KneebuUtils.getString(this@SplashActivity, getString(R.string.something_went_wrong)), this@SplashActivity)
                        }
                    }
                }, Consumer { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this@SplashActivity, getString(R.string.something_went_wrong)), this@SplashActivity)
                })
    }

    private fun ipAPI(): Observable<IpResponse> {
        // Each call builds a new APIServices instance to reach googleInterface.
        return APIServices().googleInterface.ipApi()
    }

}

/*
 * Shows the disclaimer page fetched from the server. onCreate sets up the toolbar with a back
 * arrow, then callStaticContentWS checks connectivity, shows a progress dialog and subscribes to
 * getData. The request runs on the io scheduler and its result arrives on the main thread, where
 * the title goes into the toolbar text view and the HTML description into the web view. A
 * non-success status or an error dismisses the dialog and shows a snackbar, and the back arrow
 * finishes the activity.
 */
package com.welletix.provider.activities

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.welletix.provider.R
import com.welletix.provider.models.GetPageModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import im.delight.android.webview.AdvancedWebView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BackgroundDisclaimPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Runs after setSupportActionBar, so the action bar it configures is the toolbar set just
        // above.
        setNavigationHomeAsUp()
        callStaticContentWS()
    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            // The default title is hidden because the page title is written into
            // common_toolbar_title once the response arrives.
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    private fun callStaticContentWS() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, true)

            getData().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { getPageModel: GetPageModel? ->

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                            return@Consumer
                        }
                        if (getPageModel != null) {
                            if (getPageModel.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()

                                findViewById<AppCompatTextView>(R.id.common_toolbar_title).text = getPageModel.data.title
                                // With null base and history URLs, the description is loaded as a
                                // bare HTML string in UTF-8.
                                findViewById<AdvancedWebView>(R.id.webview_data).loadDataWithBaseURL(null, getPageModel.data.description, "text/html", "UTF-8", null)

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(getPageModel.message, this)
                            }
                        }
                    }, Consumer { throwable: Throwable? ->
                        KneebuUtils.dismissProgressDialog()
                        // Network and parsing errors end here: the error is logged, and the user
                        // sees only a generic message.
                        Log.e("API error", throwable.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this, this.getString(R.string.something_went_wrong)), this)
                    })
        } else {
            // When offline, no request is made and no progress dialog is shown.
            KneebuUtils.showSnackBar(KneebuUtils.getString(this, this.getString(R.string.err_network_response)), this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow finishes the activity, and the call still falls through to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun getData(): Observable<GetPageModel> {
        // Asks the API for the page keyed disclaimer, building a new APIServices on each call.
        return APIServices().apiInterface.getPage("disclaimer")
    }
}

/*
 * Shows a static text page chosen by the "staticPageTitleKey" intent extra, either as a fixed
 * Stripe web page or as HTML fetched from the server. onCreate stores the extra in staticPageName
 * and sets a matching toolbar title from string resources. It then either configures the WebView
 * for the Stripe URL or calls callStaticContentWS. That call depends on staticPageName already
 * being set, because getData sends it to the API as the page name. The server response then
 * replaces the toolbar title and fills the WebView.
 */
package com.welletix.provider.activities

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import com.welletix.provider.R
import com.welletix.provider.models.GetPageModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_about_us.*

class PrivacyPolicyActivity : BaseActivity() {
    // Holds the page name from the intent, and is empty when the extra is absent.
    private var staticPageName: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        staticPageName = intent.getStringExtra("staticPageTitleKey") ?: ""
        // A title is set only for the three names checked here; for any other name the title stays
        // as it is until a successful server response supplies one.
        if (staticPageName == getString(R.string.terms))
            common_toolbar_title.text = getString(R.string.terms_of_use)
        else if (staticPageName == getString(R.string.privacy))
            common_toolbar_title.text = getString(R.string.privacy_policy)
        else if (staticPageName == getString(R.string.stripe))
            common_toolbar_title.text = KneebuUtils.getString(this, getString(R.string.stripe_agreement))


        if (staticPageName == getString(R.string.stripe)) {

            webview_data.loadUrl("https://stripe.com/us/connect-account/legal")

            webview_data.settings.setJavaScriptEnabled(true)
            webview_data.settings.setDomStorageEnabled(true)
            webview_data.setWebChromeClient(WebChromeClient())
            webview_data.setWebViewClient(
                    WebViewClient())


            // A wide viewport with overview mode scales the page to the screen width. Built-in
            // zoom without display controls allows pinch zoom with no on-screen buttons.
            webview_data.settings.setUseWideViewPort(true)
            webview_data.settings.setLoadWithOverviewMode(true)
            webview_data.getSettings().setBuiltInZoomControls(true)
            webview_data.getSettings().setDisplayZoomControls(false)
            webview_data.getSettings().setDefaultFontSize(20)
            // Enable scrollbars
            webview_data.setVerticalScrollBarEnabled(true)
            webview_data.setHorizontalScrollBarEnabled(true)
            webview_data.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        } else {
            callStaticContentWS()
        }
    }
    private fun callStaticContentWS() {
        // Without a connection no request is made and only a network error snackbar is shown.
        if (Connectivity.isConnected(this))
        {
            KneebuUtils.showProgressDialog(this,this,true)
            val responseModelObservable: Observable<GetPageModel> = getData()
            // The request runs on the io scheduler, and results are delivered on the main thread,
            // which the view updates below require.
            responseModelObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { result ->
                                if (result != null) {
                                    // Only a SUCCESS status updates the title and content; any
                                    // other status shows the server's message instead.
                                    if (result.status == AppConstants.SUCCESS) {
                                        KneebuUtils.dismissProgressDialog()
                                        common_toolbar_title.text = result.data.title
                                        webview_data.loadHtml(result.data.description,
                                                "text/html; charset=UTF-8",
                                                "UTF-8")
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(result.message,this)
                                    }
                                }
                            },
                            { error ->
                                KneebuUtils.dismissProgressDialog()
                                // Request or parsing failures end up here. The dialog is
                                // dismissed, and the raw exception text is logged and shown to the
                                // user.
                                Log.e("API error", error.toString())
                                KneebuUtils.showSnackBar(error.toString(),this)
                            }
                    )
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.err_network_response)),this)
        }
    }


    private fun getData(): Observable<GetPageModel> {
        // Creates a new APIServices for each request and asks for the page by staticPageName.
        return APIServices().apiInterface.getPage(staticPageName)
    }


    private fun setNavigationHomeAsUp() {
        //enable back button
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Shows a static page fetched from the server. onViewCreated reads the page name from the fragment
 * arguments and starts the request. The call runs on the IO scheduler, and its reply is handled on
 * the main thread. There the title goes into the toolbar text view and the HTML description into
 * the web view. A progress dialog covers the request, and failures or non-success statuses show a
 * snackbar.
 */
package com.welletix.provider.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welletix.provider.R
import com.welletix.provider.models.GetPageModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import im.delight.android.webview.AdvancedWebView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AboutUsFragment : Fragment() {
    /**
     * Page name sent to the API; it stays empty until onViewCreated reads it from the arguments.
     */
    private var staticPageName: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if the fragment has no arguments; a missing key falls back to an
        // empty name.
        staticPageName = requireArguments().getString("staticPageTitleKey") ?: ""
        callStaticContentWS()
    }

    /**
     * static content API
     */
    private fun callStaticContentWS() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(
                requireActivity(),
                requireContext(),
                true
            )
            // subscribeOn moves the network call off the main thread; observeOn brings the result
            // back so views can be updated.
            getData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ it: GetPageModel? ->
                    if (!isAdded) {
                        // The reply can arrive after the fragment is detached, when requireView
                        // and requireActivity would throw, so it is dropped.
                        return@subscribe
                    }
                    when {
                        it != null -> {
                            // Only a status equal to AppConstants.SUCCESS fills the views; any
                            // other status shows the server's message instead.
                            if (it.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                                    it.data.title
                                // The description is HTML, so it is rendered as a UTF-8 page
                                // rather than set as plain text.
                                requireView().findViewById<AdvancedWebView>(R.id.webview_data)
                                    .loadHtml(
                                        it.data.description,
                                        "text/html; charset=UTF-8",
                                        "UTF-8"
                                    )
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(it.message, activity)
                            }
                        }
                    }
                }, { e ->
                    if (!isAdded) {
                        return@subscribe
                    } else {
                        KneebuUtils.dismissProgressDialog()
                        // The error is only logged; the user sees a generic message.
                        Log.e("error", e.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(
                                requireActivity(),
                                getString(R.string.something_went_wrong)
                            ), activity
                        )
                    }
                })
        } else {
            // When offline, no request or progress dialog is started; only this network error is
            // shown.
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.err_network_response)
                ), activity
            )

        }
    }

    /**
     * get static page content
     */
    private fun getData(): Observable<GetPageModel> {
        // Each call builds a new APIServices instance; staticPageName selects which page is
        // fetched.
        return APIServices().apiInterface.getPage(name = staticPageName)
    }
}

/*
 * Connects each row of the settings screen to an action. Most rows push a fragment on top through
 * open, the three static pages go through openPage with a key, and the bank row goes through a
 * password dialog first. Language change and logout share one flow: check connectivity, show a
 * progress dialog, call the API on an IO thread, and handle the response on the main thread, with
 * onError for failures. A new language is saved to preferences only after the server reports
 * success, and is then announced over GlobalBus.
 */
package com.welletix.provider.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.welletix.provider.BaseFragment
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.custom_dialogs.VerificationAccountDialog
import com.welletix.provider.models.CommonModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_setting.*

/**
 * The drawer's settings list: opens the account, support and static-page screens, changes the app
 * language and logs out.
 */
class SettingFragment : BaseFragment() {

    /** The app languages, in the order of R.array.app_languages. */
    private val languageCodes = arrayOf("en", "it", "sv", "es")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view)?.setCheckedItem(R.id.nav_settings)
        toolbar_title.text = KneebuUtils.getString(requireActivity(), getString(R.string.settings))

        txt_change_password.setOnClickListener { open(ChangePasswordFragment()) }
        txt_paypal_account.setOnClickListener { open(UpdatePaypalAccountData()) }
        // The dialog checks the password, then opens ShowAccountInfo itself.
        txt_bank_account.setOnClickListener { VerificationAccountDialog(requireActivity(), ShowAccountInfo()).showDialog() }
        txt_support_tickets.setOnClickListener { open(ThreadListFragment()) }
        // About us passes the literal key about_us, while terms and privacy pass their resource
        // strings as keys.
        txt_about_us.setOnClickListener { openPage("about_us") }
        txt_terms.setOnClickListener { openPage(getString(R.string.terms)) }
        txt_privacy.setOnClickListener { openPage(getString(R.string.privacy)) }
        txt_app_language.setOnClickListener { chooseLanguage() }
        txt_logout.setOnClickListener {
            // Asks for confirmation first. Only the positive button calls logout; the negative one
            // just closes the dialog.
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle)
                .setTitle(getString(R.string.app_name))
                .setMessage(KneebuUtils.getString(requireActivity(), getString(R.string.logout_confirm)))
                .setNegativeButton(KneebuUtils.getString(requireActivity(), getString(R.string.no)), null)
                .setPositiveButton(KneebuUtils.getString(requireActivity(), getString(R.string.yes))) { _, _ -> logout() }
                .show()
        }
    }

    // add rather than replace, so this fragment stays underneath. addToBackStack lets Back remove
    // the new fragment and show this one again.
    private fun open(fragment: Fragment) {
        requireActivity().supportFragmentManager.beginTransaction()
            .addToBackStack(null)
            .add(R.id.frameContainer, fragment).commit()
    }

    /** AboutUsFragment loads the page named by staticPageTitleKey. */
    private fun openPage(pageKey: String) {
        val fragment = AboutUsFragment()
        fragment.arguments = Bundle().apply { putString("staticPageTitleKey", pageKey) }
        open(fragment)
    }

    private fun chooseLanguage() {
        // Index of the stored language in languageCodes, so sv gives 2. A null selection counts as
        // en. A code not in the list gives -1, which leaves no item checked.
        val current = languageCodes.indexOf(KneebuProviderApplication.selectedLang ?: "en")
        AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle)
            .setTitle(KneebuUtils.getString(requireActivity(), getString(R.string.app_language)))
            .setSingleChoiceItems(resources.getStringArray(R.array.app_languages), current) { dialog, which ->
                dialog.dismiss()
                // Picking the language that is already checked does nothing. Otherwise the tapped
                // row maps to its code through languageCodes, so the array resource must keep the
                // same order.
                if (which != current) updateLanguage(languageCodes[which])
            }
            .show()
    }

    /** The server stores the language; then it is kept locally and the open screens reload their texts. */
    private fun updateLanguage(code: String) {
        // Without a connection, a snackbar is shown and no request is made.
        if (!Connectivity.isConnected(activity)) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
            return
        }
        KneebuUtils.showProgressDialog(requireActivity(), requireContext(), true)
        // The chosen code is sent as the language field of the request body.
        APIServices().apiInterface.updateLangAPI(hashMapOf("language" to code))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model: CommonModel? ->
                KneebuUtils.dismissProgressDialog()
                // The progress dialog has already been dismissed. Nothing more happens when the
                // fragment is detached or the body is null.
                if (!isAdded || model == null) return@subscribe
                if (model.status == AppConstants.SUCCESS) {
                    // Stored under LOCALE_LANG only after the server accepts it. The bus event
                    // then carries the refresh_language text to whatever screens are subscribed.
                    KneebuProviderApplication.pref.edit().putString(AppConstants.LOCALE_LANG, code).apply()
                    GlobalBus.getBus().post(Events.FragmentActivityMessage(getString(R.string.refresh_language)))
                }
                // The server's message is shown on success and on failure alike.
                KneebuUtils.showSnackBar(model.message, activity)
            }, { e -> onError(e) })
    }

    private fun logout() {
        if (!Connectivity.isConnected(activity)) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
            return
        }
        KneebuUtils.showProgressDialog(requireActivity(), requireContext(), true)
        APIServices().apiInterface.logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model: CommonModel? ->
                KneebuUtils.dismissProgressDialog()
                if (!isAdded || model == null) return@subscribe
                if (model.status == AppConstants.SUCCESS) {
                    // logoutFromApp runs only once the server confirms. Any other status keeps the
                    // session and shows the server's message.
                    KneebuProviderApplication.logoutFromApp(requireContext())
                } else {
                    KneebuUtils.showSnackBar(model.message, activity)
                }
            }, { e -> onError(e) })
    }

    // Error path shared by both requests. The dialog is dismissed and the error logged in every
    // case, but the snackbar appears only while attached, because getString and requireActivity
    // need the fragment attached.
    private fun onError(e: Throwable) {
        KneebuUtils.dismissProgressDialog()
        Log.e("error", e.toString())
        if (isAdded) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
        }
    }
}

/*
 * Shows a contact form with a subject and a message field and sends it to the server as a new
 * contact thread. Submitting hides the keyboard, checks that both fields are non-blank and that
 * the device is online, then runs the request on an IO thread and handles the reply on the main
 * thread. On success a dialog clears the form, posts a refresh event on GlobalBus and navigates
 * back. The fragment stays registered on GlobalBus from onCreateView until onDestroy, so a
 * language-change event can relabel the form while it is alive.
 */
package com.welletix.provider.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.models.CommonModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import org.greenrobot.eventbus.Subscribe

class ContactUsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registering here lets message() receive bus events; onDestroy removes the registration.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // These four settings let the message text wrap over unlimited lines while the keyboard
        // shows a Done action, because the raw input type carries no multi-line flag.
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).setHorizontallyScrolling(false)
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).setMaxLines(Integer.MAX_VALUE)
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).setImeOptions(EditorInfo.IME_ACTION_DONE)
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).setRawInputType(InputType.TYPE_CLASS_TEXT)
        requireView().findViewById<AppCompatButton>(R.id.btn_submit).setOnClickListener(View.OnClickListener {
            KneebuUtils.hideKeyboard(requireActivity(), requireView().findViewById(R.id.btn_submit))
            // The request is sent only after validation passes; each failing check has already
            // shown its own snackbar.
            if (checkValidation()) {
                doContactUs()
            }
        })
    }
    private fun checkValidation(): Boolean {
        // Text is trimmed, so whitespace-only input counts as empty. Subject is checked first, so
        // with both fields empty only the subject prompt appears.
        return if (requireView().findViewById<AppCompatEditText>(R.id.et_subject).text.toString().trim().length == 0) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_subject)), getActivity())
            false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.et_msg).text.toString().trim().length == 0) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_message)), getActivity())
            false
        } else {
            true
        }
    }

    private fun initView() {
        // Every label goes through KneebuUtils.getString, and message() reruns this on a language
        // change. It relies on requireView(), so it runs only after the view exists.
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = KneebuUtils.getString(requireActivity(), getString(R.string.contact_us))
        requireView().findViewById<AppCompatTextView>(R.id.txt_subject).text = KneebuUtils.getString(requireActivity(), getString(R.string.subject))
        requireView().findViewById<AppCompatEditText>(R.id.et_subject).hint = KneebuUtils.getString(requireActivity(), getString(R.string.enter_subject))
        requireView().findViewById<AppCompatTextView>(R.id.txt_msg).text = KneebuUtils.getString(requireActivity(), getString(R.string.message))
        requireView().findViewById<AppCompatEditText>(R.id.et_msg).hint = KneebuUtils.getString(requireActivity(), getString(R.string.type_your_message_hint))
        requireView().findViewById<AppCompatButton>(R.id.btn_submit).text = KneebuUtils.getString(requireActivity(), getString(R.string.submit))
    }

    private fun doContactUs() {
        // When offline, a snackbar is shown and no request or progress dialog is started.
        if (Connectivity.isConnected(getActivity())) {
            KneebuUtils.showProgressDialog(getActivity() as DrawerActivity, requireContext(), true)
            contactUs()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<CommonModel?> { commonModel ->
                        if (!isAdded) return@Consumer
                        if (commonModel != null) {
                            // Only a status equal to AppConstants.SUCCESS opens the success
                            // dialog; any other status shows the server's message in a snackbar.
                            if (commonModel.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                alertSuccess(commonModel.message)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(commonModel.message, getActivity())
                            }
                        }
                    }, Consumer<Throwable?> {
                        // Network or parsing errors take this path: the progress dialog is closed,
                        // the error is logged and a generic message is shown.
                        if (!isAdded) return@Consumer
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", it.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), getActivity())
                    })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), getActivity())
        }
    }

    private fun contactUs(): Observable<CommonModel> {

        val apiServices = APIServices()

        val params: MutableMap<String, String> = HashMap()

        // The untrimmed field text is sent; trimming happened only in the validation check.
        params["subject"] = requireView().findViewById<AppCompatEditText>(R.id.et_subject).text.toString()
        params["message"] = requireView().findViewById<AppCompatEditText>(R.id.et_msg).text.toString()

        return apiServices.apiInterface.createNewThreadForContactUs(params)
    }

    private fun alertSuccess(message: String?) {
        // The dialog is not cancelable, so it closes only through OK, and the reset and navigation
        // below always run.
        val alertDialog: AlertDialog =
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE, KneebuUtils.getString(
                requireActivity(),
                getString(R.string.ok)
            ),
            DialogInterface.OnClickListener { dialog, which ->

                requireView().findViewById<AppCompatEditText>(R.id.et_subject).text!!.clear()
                requireView().findViewById<AppCompatEditText>(R.id.et_msg).text!!.clear()

                // Subscribers that compare against the refresh_thread_list string can reload their
                // thread list before this screen is left.
                val fragmentMessage = Events.FragmentActivityMessage(resources.getString(R.string.refresh_thread_list))
                GlobalBus.getBus().post(fragmentMessage)
                if (getActivity() != null) {
                    getActivity()?.onBackPressed()
                }
            })
        alertDialog.show()
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Only the refresh_language string triggers a relabel; every other message, including the
        // refresh event this fragment posts itself, is ignored.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initView()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops bus events from reaching a destroyed fragment.
        GlobalBus.getBus().unregister(this)
    }
}

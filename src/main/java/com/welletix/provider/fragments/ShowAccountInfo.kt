/*
 * Shows the status of the provider's deposit bank account and a button that opens
 * UpdateAccountDetailsActivity to add or change it. The "screen_from" argument picks the data
 * source: the settings path fetches the profile over the network, the push-notification path shows
 * the approved text directly, and any other value reads the cached logged-in user. The cached and
 * network paths use the same rule: stripe_bank_flag "1" selects the update texts, then
 * stripe_bank_approved "1" shows approved and "2" shows rejected plus an error dialog when a
 * reason is present, while any other value shows under review. A RESULT_OK from the update screen
 * switches the status to under review.
 */
package com.welletix.provider.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.UpdateAccountDetailsActivity
import com.welletix.provider.models.SignUpModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ShowAccountInfo : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * These two fields start at "1" and are written only by a successful getProfileWS response;
     * nothing else reads them.
     */
    private var stripeBankApproved = "1"
    private var stripeBankFlag = "1"
    private var fromScreen = ""
    /**
     * Read once when the fragment instance is constructed, not when its view is created, so
     * profile data saved later in this fragment's life is not seen here.
     */
    private val userModel =
        KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
    /**
     * Passed to startActivityForResult; onActivityResult receives a parameter of the same name
     * that shadows this field and does not compare it.
     */
    private val requestCode = 12345

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.deposit_acc_detail))
        requireView().findViewById<AppCompatButton>(R.id.btn_update_bank_info).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.update_acct_details))
        KneebuUtils.hideKeyboard(
            requireContext(),
            requireView().findViewById<AppCompatButton>(R.id.btn_update_bank_info)
        )
        // This preferences handle is only used when getProfileWS passes it to loginUser.
        sharedPreferences = requireContext().getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        // requireArguments throws if the fragment was created without a bundle; a missing key
        // becomes "" and falls through to the cached-user branch.
        fromScreen = requireArguments().getString("screen_from").orEmpty()

        if (fromScreen == "from_settings_screen") {
            getProfileWS()
        }
        else if (fromScreen == "from_push_notification") {
            // This branch shows the approved status without checking any flag in the user model.
            requireView().findViewById<AppCompatButton>(R.id.btn_update_bank_info).text =
                KneebuUtils.getString(requireActivity(), getString(R.string.update_acct_details))
            requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.your_banking_info_approved)
                )
        } else {
            // Any flag other than "1", including an empty value, shows the add-account texts
            // instead.
            if (userModel.stripe_bank_flag == "1") {
                requireView().findViewById<AppCompatButton>(R.id.btn_update_bank_info).text =
                    KneebuUtils.getString(requireActivity(), getString(R.string.update_acct_details))

                // Only "1" and "2" are distinct; every other value, for example "0", is shown as
                // under review.
                when (userModel.stripe_bank_approved) {
                    "1" -> {
                        requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                            KneebuUtils.getString(
                                requireActivity(),
                                getString(R.string.your_banking_info_approved)
                            )
                    }
                    "2" -> {
                        requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                            KneebuUtils.getString(
                                requireActivity(),
                                getString(R.string.your_banking_info_rejected)
                            )
                        // The dialog appears only when there is a reason to show; an empty reason
                        // leaves just the rejected status text.
                        if (userModel.stripe_bank_reason != "") {
                            val dialog = AlertDialog.Builder(
                                requireContext(), R.style.AlertDialogStyle
                            ).create()

                            dialog.setTitle(
                                KneebuUtils.getString(requireActivity(), getString(R.string.error))
                            )
                            dialog.setMessage(userModel.stripe_bank_reason)
                            // Not cancelable, so back or an outside tap does not close it; only
                            // the OK button dismisses it.
                            dialog.setCancelable(false)

                            dialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                KneebuUtils.getString(requireActivity(), getString(R.string.ok))
                            ) { _, _ ->
                                dialog.dismiss()
                            }

                            dialog.show()

                            // The size is applied after show() to the displayed window: 90% of the
                            // screen width, e.g. 1080 px gives (1080 × 0.90).toInt() = 972 px,
                            // with height wrapping the content.
                            val window = dialog.window
                            window?.setLayout(
                                (KneebuUtils.getScreenWidth(requireActivity()) * 0.90f).toInt(),
                                WindowManager.LayoutParams.WRAP_CONTENT
                            )
                        }
                    }
                    else -> {
                        requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                            KneebuUtils.getString(
                                requireActivity(),
                                getString(R.string.your_banking_info_under_review)
                            )
                    }
                }
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                    KneebuUtils.getString(
                        requireActivity(),
                        getString(R.string.add_bank_acct)
                    )

                requireView().findViewById<AppCompatButton>(R.id.btn_update_bank_info).text =
                    KneebuUtils.getString(requireActivity(), getString(R.string.add_acct_details))
            }
        }

        // The listener is set on every path, so on the settings path the button is usable before
        // the network response arrives.
        requireView().findViewById<AppCompatButton>(R.id.btn_update_bank_info)
            .setOnClickListener {
                val intent = Intent(activity, UpdateAccountDetailsActivity::class.java)
                // The extra is only read inside UpdateAccountDetailsActivity.
                intent.putExtra("update_bank_detail_success", "update_bank_detail_success_value")
                startActivityForResult(intent, requestCode)
            }
    }

    /**
     * Any request that returns RESULT_OK marks the account under review; a cancelled result leaves
     * the current text unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.your_banking_info_under_review)
                )
        }
    }

    private fun getProfileWS() {
        // When there is no connection, no request is made and the status text keeps the layout's
        // default.
        if (Connectivity.isConnected(activity)) {
            // The request runs on the IO scheduler and results are delivered on the main thread,
            // so the view updates below happen on the UI thread; the subscription is not stored,
            // so it is never disposed here.
            getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { model ->
                        if (!isAdded) {
                            // The response can arrive after the fragment is detached, when
                            // requireView and requireActivity would throw, so it is dropped.
                            return@subscribe
                        }
                        // A null model produces no UI change and no message.
                        if (model != null) {
                            if (model.status == AppConstants.SUCCESS) {
                                stripeBankFlag = model.data.stripe_bank_flag
                                stripeBankApproved = model.data.stripe_bank_approved
                                // Same flag and approval rules as the cached-user branch of
                                // onViewCreated, applied here to the server response.
                                if (stripeBankFlag == "1") {
                                    requireView().findViewById<AppCompatButton>(R.id.btn_update_bank_info).text =
                                        KneebuUtils.getString(
                                            requireActivity(),
                                            getString(R.string.update_acct_details)
                                        )

                                    when (stripeBankApproved) {
                                        "1" -> {
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                                                KneebuUtils.getString(
                                                    requireActivity(),
                                                    getString(R.string.your_banking_info_approved)
                                                )
                                        }
                                        "2" -> {
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                                                KneebuUtils.getString(
                                                    requireActivity(),
                                                    getString(R.string.your_banking_info_rejected)
                                                )

                                            if (model.data.stripe_bank_reason != "") {
                                                // Uses the AppCompat dialog class, unlike the
                                                // framework AlertDialog in onViewCreated; title,
                                                // message, single OK button and 90% width are
                                                // configured the same way.
                                                val dialog = androidx.appcompat.app.AlertDialog.Builder(
                                                    requireContext(), R.style.AlertDialogStyle
                                                ).create()

                                                dialog.setTitle(
                                                    KneebuUtils.getString(
                                                        requireActivity(),
                                                        getString(R.string.error)
                                                    )
                                                )
                                                dialog.setMessage(model.data.stripe_bank_reason)
                                                // Non-cancelable, so only OK closes the rejection
                                                // reason.
                                                dialog.setCancelable(false)

                                                dialog.setButton(
                                                    DialogInterface.BUTTON_POSITIVE,
                                                    KneebuUtils.getString(
                                                        requireActivity(),
                                                        getString(R.string.ok)
                                                    )
                                                ) { _, _ ->
                                                    dialog.dismiss()
                                                }

                                                dialog.show()

                                                val window = dialog.window
                                                window?.setLayout(
                                                    (KneebuUtils.getScreenWidth(requireActivity()) * 0.90f).toInt(),
                                                    WindowManager.LayoutParams.WRAP_CONTENT
                                                )
                                            }
                                        }
                                        else -> {
                                            requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                                                KneebuUtils.getString(
                                                    requireActivity(),
                                                    getString(R.string.your_banking_info_under_review)
                                                )
                                        }
                                    }
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_bank_status).text =
                                        KneebuUtils.getString(
                                            requireActivity(),
                                            getString(R.string.add_bank_acct)
                                        )

                                    requireView().findViewById<AppCompatButton>(R.id.btn_update_bank_info).text =
                                        KneebuUtils.getString(
                                            requireActivity(),
                                            getString(R.string.add_acct_details)
                                        )
                                }
                                // Runs after the UI is updated and only for a SUCCESS status,
                                // handing the fresh profile and the "pref_user" preferences to
                                // loginUser.
                                KneebuProviderApplication.loginUser(model.data, sharedPreferences, true)
                            } else {
                                // A non-success status shows the server's own message and leaves
                                // the status text unchanged.
                                KneebuUtils.showSnackBar(model.message, activity)
                            }
                        }
                    }
                ) { throwable ->
                    if (!isAdded) {
                        // Same detach guard as the success handler, since requireActivity below
                        // would throw.
                        return@subscribe
                    }
                    // The error is logged under the tag "error", and the user sees a generic
                    // message instead of the throwable text.
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        KneebuUtils.getString(
                            requireActivity(),
                            getString(R.string.something_went_wrong)
                        ), requireActivity()
                    )
                }
        } else {
            // Uses the nullable activity instead of requireActivity for the snackbar's host.
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)),
                activity
            )
        }
    }

    /**
     * A new APIServices is built on each call; with Retrofit's RxJava adapter the returned
     * Observable is cold, so the HTTP request starts only when getProfileWS subscribes.
     */
    private fun getProfile(): Observable<SignUpModel> = APIServices().apiInterface.getProfile()
}

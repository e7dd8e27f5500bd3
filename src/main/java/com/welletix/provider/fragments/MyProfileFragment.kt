/*
 * Shows the signed-in provider's profile screen: it reads the stored user from
 * KneebuProviderApplication and fills in the name, contact details, verification badge, rating,
 * review count, availability dot and the list of services. When the fragment is visible it also
 * fetches the profile from the server, updates part of the screen and saves the merged user back
 * to preferences. The edit-profile button goes through a fingerprint or verification dialog, and
 * the other two actions push fragments onto the back stack. The fragment registers on GlobalBus in
 * onCreateView and unregisters in onDestroyView, so message() can redraw the screen while the view
 * exists.
 */
package com.welletix.provider.fragments

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.navigation.NavigationView
import com.welletix.provider.BaseFragment
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.SerivesOfferedAdapter
import com.welletix.provider.custom_dialogs.VerificationDialog
import com.welletix.provider.models.SignUpModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.FingerprintDialog
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

/**
 * Each visit rebuilds its views from the stored user model rather than from saved instance state.
 */
class MyProfileFragment : BaseFragment() {
    /**
     * Holds the stored user's is_available value as of the last initViews call. "0" draws a gray
     * dot, "1" draws a green dot, and any other value draws a red dot.
     */
    private var isAvaiable = "0"
    /**
     * Assigned in onViewCreated. message() uses it for two of its three events, so those events
     * must not arrive between bus registration in onCreateView and the assignment here.
     */
    private lateinit var serviceOfferedAdapter: SerivesOfferedAdapter
    /**
     * Points at the private "pref_user" file. The refreshed profile from getProfileWS is written
     * through this object, while reads go through KneebuProviderApplication.getPref().
     */
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Pairs with unregister in onDestroyView, so each view lifetime registers once and a
        // recreated view does not register twice.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view)
            .setCheckedItem(R.id.nav_profile)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title)!!.text =
            KneebuUtils.getString(requireActivity(), getString(R.string.my_profile))
        KneebuUtils.getCurrencyValueAPI(requireContext(), requireActivity(), "USD", "")
        sharedPreferences = requireContext().getSharedPreferences(
            "pref_user", Context.MODE_PRIVATE
        )
        // The star drawable's intrinsic height sets the rating bar's height below.
        val ratingFillDrawable = ContextCompat.getDrawable(
            requireContext(), R.drawable.rating_profile_filled
        )
        // Null if the drawable cannot be loaded, and in that case the height!! assignment throws.
        val height = ratingFillDrawable?.intrinsicHeight
        // Match the rating bar height to the star drawable
        if (requireView().findViewById<View?>(R.id.rating_bar_reviews) != null) {
            val ratingBar =
                requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)
            val layoutParams = ratingBar.layoutParams
            layoutParams.height = height!!
        }
        // userVisibleHint defaults to true unless a host sets it false. Only a visible fragment
        // calls the server, and only once per view creation.
        if (userVisibleHint) {
            getProfileWS()
        }
        // Both calls read the stored user. initViews fills the data, then initLangView sets the
        // button and title labels and rewrites the review count.
        initViews()
        initLangView()
        // A row-direction flexbox lets service items wrap onto new lines instead of scrolling in
        // one line.
        val layoutManager = FlexboxLayoutManager(context)
        layoutManager.flexDirection = FlexDirection.ROW
        requireView().findViewById<RecyclerView>(R.id.rv_service)!!.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_service)!!.isFocusable = false
        // The item-click lambda ignores the category it receives, so tapping a service does
        // nothing here.
        serviceOfferedAdapter = SerivesOfferedAdapter(
            requireContext(),
            requireActivity()
        ) { spcategory -> }

        requireView().findViewById<RecyclerView>(R.id.rv_service)!!.adapter =
            serviceOfferedAdapter
        // The services come from the stored user, not from the server response. They are reloaded
        // only by the bus messages in message().
        val signUpModel = KneebuProviderApplication.getLoggedInUser(
            KneebuProviderApplication.getPref()
        )
        val arrayList = signUpModel.spcategories
        serviceOfferedAdapter.setListItems(arrayList)
        requireView().findViewById<AppCompatButton>(R.id.txt_edit_profile)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Takes the fingerprint route only when the application allows it. Otherwise
                    // it opens the verification dialog with "false", the same argument showDialog
                    // uses when fingerprint is unavailable.
                    if (KneebuProviderApplication.showFingerPrintDialog()) {
                        showDialog()
                    } else {
                        VerificationDialog(
                            activity as DrawerActivity, context as DrawerActivity, "false"
                        ).showDialog()
                    }
                }
            })
        requireView().findViewById<AppCompatButton>(R.id.txt_edit_service_offer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val editCategoryFragment = EditCategoryFragment()
                    val fragmentTransaction =
                        requireActivity().supportFragmentManager.beginTransaction()
                    // Uses add rather than replace, so the profile stays underneath and Back pops
                    // the edit screen off to reveal it.
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.add(R.id.frameContainer, editCategoryFragment).commit()
                }
            })
        requireView().findViewById<LinearLayout>(R.id.ll_rating_reviews)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Opens the review list the same way, on the back stack above this fragment.
                    val reviewFragment = ReviewFragment()
                    val fragmentTransaction =
                        requireActivity().supportFragmentManager.beginTransaction()
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.add(R.id.frameContainer, reviewFragment).commit()
                }
            })
    }

    /**
     * Fills every data view from the stored user. It runs on first display and again when the
     * refresh_after_change_user_model message arrives.
     */
    private fun initViews() {
        val signUpModel = KneebuProviderApplication.getLoggedInUser(
            KneebuProviderApplication.getPref()
        )
        // "cleared_bg_check" hides the badge. "authorize_bg_check" shows it only when is_verified
        // is "1". Any other value leaves the badge's visibility unchanged.
        if (signUpModel.background_check == "cleared_bg_check") {
            requireView().findViewById<AppCompatImageView>(R.id.iv_verified).visibility = View.GONE
        } else if (signUpModel.background_check == "authorize_bg_check") {
            if (signUpModel.is_verified == "1") {
                requireView().findViewById<AppCompatImageView>(R.id.iv_verified).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.iv_verified).visibility =
                    View.GONE
            }
        }
        if (requireView().findViewById<View?>(R.id.sdv_image) != null) {
            requireView().findViewById<SimpleDraweeView>(R.id.sdv_image)
                .setImageURI(signUpModel.profile_image)
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_user_name)!!.text =
            getString(R.string.fullname, signUpModel.first_name, signUpModel.last_name)

        // Only an exactly empty string hides the company line; any other value is shown as the
        // text.
        if (signUpModel.company_name != "") {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name)!!.visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name)!!.text =
                signUpModel.company_name
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_company_name)!!.visibility =
                View.GONE
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_email_id)!!.text = signUpModel.email
        val countryCode = signUpModel.country_code
        // A stored code that already contains the plus resource is used as is. Any other code gets
        // the plus resource prefixed before it is formatted with the phone number.
        if (countryCode.contains(getString(R.string.plus))) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_phone)!!.text =
                getString(R.string.fullMobileno, countryCode, signUpModel.phone)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_phone)!!.text =
                getString(
                    R.string.fullMobileno, getString(R.string.plus) + countryCode,
                    signUpModel.phone
                )
        }
        if (requireView().findViewById<View?>(R.id.rating_bar_reviews) != null) {
            requireView().findViewById<AppCompatRatingBar>(R.id.rating_bar_reviews)!!
                .rating = signUpModel.average_rating.toFloat()
        }
        // Only counts above 1 use the plural string. For example, 5 gives "5 " plus
        // provider_reviews, while 0 and 1 give "0 " or "1 " plus provider_review.
        if (signUpModel.total_reviews > 1) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews)!!
                .text = signUpModel.total_reviews.toString() + " " +
                    KneebuUtils.getString(requireActivity(), getString(R.string.provider_reviews))
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews)!!
                .text = signUpModel.total_reviews.toString() + " " +
                    KneebuUtils.getString(requireActivity(), getString(R.string.provider_review))
        }
        // Throws if the stored user has no is_available value.
        isAvaiable = signUpModel.is_available!!
        when (isAvaiable) {
            "0" -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable)
                .setImageResource(R.drawable.gray_circle)
            "1" -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable)
                .setImageResource(R.drawable.green_circle_64)
            else -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable)
                .setImageResource(R.drawable.red_circle)
        }
    }

    /**
     * Sets the button and title labels through KneebuUtils.getString. It runs on first display and
     * again on the refresh_language message.
     */
    private fun initLangView() {
        requireView().findViewById<AppCompatButton>(R.id.txt_edit_profile)!!.text =
            KneebuUtils.getString(activity as DrawerActivity, getString(R.string.edit_profile))
        requireView().findViewById<AppCompatButton>(R.id.txt_edit_service_offer)!!.text =
            KneebuUtils.getString(activity as DrawerActivity, getString(R.string.edit_service_offered))
        requireView().findViewById<AppCompatTextView>(R.id.txt_service_offered_title)!!.text =
            KneebuUtils.getString(activity as DrawerActivity, getString(R.string.services_offered))
        val signUpModel = KneebuProviderApplication.getLoggedInUser(
            KneebuProviderApplication.getPref()
        )
        // Repeats the review-count text so that a language refresh also re-renders the singular or
        // plural word.
        if (signUpModel.total_reviews > 1) {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews)!!
                .text = signUpModel.total_reviews.toString() + " " +
                    KneebuUtils.getString(requireActivity(), getString(R.string.provider_reviews))
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews)!!
                .text = signUpModel.total_reviews.toString() + " " +
                    KneebuUtils.getString(requireActivity(), getString(R.string.provider_review))
        }
    }

    /*-----------------fetching profile from server ---------------*/
    private fun getProfileWS() {
        // When offline, it shows the network-error snackbar and makes no request.
        if (Connectivity.isConnected(activity)) {
            // The request runs on the io scheduler and the result is delivered on the main thread,
            // which the view updates require. The returned Disposable is not kept, so the request
            // is never cancelled.
            getProfile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<SignUpModel?> {
                    override fun accept(signUpModel: SignUpModel?) {
                        // The result can arrive after the fragment has left its activity, and
                        // requireView and requireActivity would then throw.
                        if (!this@MyProfileFragment.isAdded) return
                        // A null model is ignored without any message to the user.
                        if (signUpModel != null) {
                            if (signUpModel.status == AppConstants.SUCCESS) {
                                // Read before the save below so that its locally held counters and
                                // currency can be copied onto the server data.
                                val user = KneebuProviderApplication.getLoggedInUser(
                                    KneebuProviderApplication.getPref()
                                )
                                // Only the name, rating, availability dot and review count are
                                // refreshed here. The other views keep the stored values until
                                // initViews runs again.
                                requireView().findViewById<AppCompatTextView>(R.id.tv_user_name)!!.text =
                                    getString(
                                        R.string.fullname, signUpModel.data.first_name,
                                        signUpModel.data.last_name
                                    )

                                if (requireView().findViewById<View?>(R.id.rating_bar_reviews) != null) requireView().findViewById<AppCompatRatingBar>(
                                    R.id.rating_bar_reviews
                                )!!.rating =
                                    signUpModel.data.average_rating.toFloat()
                                // Same mapping as in initViews, but isAvaiable is not updated from
                                // the server value.
                                when (signUpModel.data.is_available) {
                                    "0" -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable)
                                        .setImageResource(R.drawable.gray_circle)

                                    "1" -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable)
                                        .setImageResource(R.drawable.green_circle_64)

                                    else -> requireView().findViewById<AppCompatImageView>(R.id.iv_is_avaiable)
                                        .setImageResource(R.drawable.red_circle)
                                }
                                if (signUpModel.data.total_reviews > 1) {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews)!!
                                        .text =
                                        signUpModel.data.total_reviews
                                            .toString() + " " +
                                                KneebuUtils.getString(
                                                    requireActivity(), getString
                                                        (R.string.provider_reviews)
                                                )
                                } else {
                                    requireView().findViewById<AppCompatTextView>(R.id.txt_rating_reviews)!!
                                        .text =
                                        signUpModel.data.total_reviews
                                            .toString() + " " +
                                                KneebuUtils.getString(
                                                    requireActivity(), getString(R.string.provider_review)
                                                )
                                }
                                // Keep locally held counters and currency from the stored user
                                signUpModel.data.unread_message_cnt = user.unread_message_cnt
                                signUpModel.data.unread_notification_cnt = user.unread_notification_cnt
                                signUpModel.data.currency_symbol = user.currency_symbol
                                signUpModel.data.currency_code = user.currency_code
                                // Saves the merged server data into the "pref_user" preferences,
                                // so later reads of the logged-in user see it.
                                KneebuProviderApplication.loginUser(
                                    signUpModel.data, sharedPreferences, true
                                )
                            } else {
                                // A non-success status dismisses any progress dialog and shows the
                                // server's own message.
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(
                                    signUpModel.message, activity
                                )
                            }
                        }
                    }
                }, object : Consumer<Throwable> {
                    // A network or parsing failure is logged under the tag "error" and shown to
                    // the user as a generic message.
                    override fun accept(throwable: Throwable) {
                        if (!this@MyProfileFragment.isAdded) return
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity
                        )
                    }
                })
        } else {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity
            )
        }
    }

    /**
     * A new APIServices instance is built for each call, and the request only starts when
     * getProfileWS subscribes.
     */
    private fun getProfile(): Observable<SignUpModel> {
        return APIServices().getApiInterface().getProfile()
    }

    private fun showDialog() {
        // Below API 23, or without fingerprint hardware and an enrolled fingerprint, it falls back
        // to the verification dialog with "false".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintManager = FingerprintManagerCompat.from(requireContext())
            if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()) {
                val dialog = FingerprintDialog.newInstance(
                    requireActivity().getString(R.string.unlock_kneebu), getString(R.string.confirm_your_fingerprint),
                    object : FingerprintDialog.OnDialogClickListener {
                        // Cancelling the fingerprint prompt opens the verification dialog with
                        // "true" rather than the "false" used by the other fallbacks.
                        override fun onCancel() {
                            VerificationDialog(
                                activity as DrawerActivity, context as DrawerActivity, "true"
                            ).showDialog()
                        }

                        // A successful fingerprint replaces the profile with EditProfileFragment,
                        // passing authViaFingerPrint "true". The safe calls do nothing when the
                        // fragment is detached from its activity.
                        override fun onAuthenticated() {
                            val editProfileFragment = EditProfileFragment()
                            val args = Bundle()
                            args.putString("authViaFingerPrint", "true")
                            editProfileFragment.arguments = args
                            val fragmentTransaction =
                                activity?.supportFragmentManager?.beginTransaction()
                            fragmentTransaction?.addToBackStack(null)
                            fragmentTransaction?.replace(
                                R.id.frameContainer, editProfileFragment
                            )?.commit()
                        }

                        override fun onError() {
                            // The cast assumes the fragment's context is an Activity.
                            KneebuUtils.showSnackBar("error", context as Activity?)
                        }
                    })
                // FRAGMENT_TAG names the dialog in the activity's fragment manager.
                dialog.show(requireActivity().supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
            } else {
                VerificationDialog(
                    activity as DrawerActivity, context as DrawerActivity, "false"
                ).showDialog()
            }
        } else {
            VerificationDialog(
                activity as DrawerActivity, context as DrawerActivity, "false"
            ).showDialog()
        }
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread. Posters must therefore post
     * from the main thread, because every branch touches views.
     */
    @Subscribe
    fun message(fragmentActivityMessage: Events.FragmentActivityMessage) {
        // Messages are matched against string resources, so getString needs the fragment to be
        // attached. Any unmatched message is ignored.
        if (fragmentActivityMessage.message == getString(R.string.refresh_after_change_user_model)) {
            initViews()
        } else if (fragmentActivityMessage.message == getString(R.string.refresh_after_edit_cat)) {
            val signUpModel = KneebuProviderApplication.getLoggedInUser(
                KneebuProviderApplication.getPref()
            )
            // Clears the list first so the reloaded categories replace the old ones instead of
            // being appended.
            serviceOfferedAdapter.clearList()
            val arrayList = signUpModel.spcategories
            serviceOfferedAdapter.setListItems(arrayList)
        } else if (fragmentActivityMessage.message == getString(R.string.refresh_language)) {
            // Relabels the screen and also reloads the service list so its items are redrawn.
            initLangView()
            val signUpModel = KneebuProviderApplication.getLoggedInUser(
                KneebuProviderApplication.getPref()
            )
            serviceOfferedAdapter.clearList()
            val arrayList = signUpModel.spcategories
            serviceOfferedAdapter.setListItems(arrayList)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops bus delivery once the view is gone, since every handler path calls requireView.
        GlobalBus.getBus().unregister(this)
    }
}

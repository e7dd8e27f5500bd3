/*
 * Runs a provider's promo code screen: it shows the code already on the logged-in user, applies a
 * new one, and clears the stored code when the server answers the details request with
 * STATUS_CODE_101. Each of the three RxJava requests runs on the io scheduler and delivers to a
 * response or error handler on the main thread, and each handler does nothing once the fragment is
 * detached. The cached userModel is the shared state: its promocode decides whether details are
 * fetched on start and is the code the details request sends, and successful add or remove replies
 * write the user back to preferences. The fragment is on the GlobalBus from onCreateView to
 * onDestroyView and relabels its views when a language-refresh message arrives.
 */
package com.welletix.provider.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.navigation.NavigationView
import com.welletix.provider.BaseFragment
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.models.AddPromoCode
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.SignUpModelData
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

class PromoDiscountFragment : BaseFragment() {
    /**
     * Loaded once when the fragment is created and changed in place by addPromoCodeResponse, so it can
     * drift from the stored user after removePromoCodeResponse runs.
     */
    private var userModel: SignUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
    /**
     * Assigned in onViewCreated before any request starts, so the handlers that pass it to
     * loginUser always find it set; being lateinit, a read before that assignment would throw.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister in onDestroyView, so each view lifetime has one registration
        // and message() can reach initViews, which needs requireView.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_promo_discount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_promo_notification)
        sharedPreferences = requireContext().getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text = KneebuUtils.getString(requireActivity(), getString(R.string.promo_discounts))
        initViews()
        // A non-empty stored code means one is already applied, so the detail panel is shown and
        // its contents fetched; an empty code keeps the panel hidden until addPromoCodeResponse
        // succeeds.
        if (userModel.promocode != "") {
            requireView().findViewById<LinearLayout>(R.id.ll_hide_promo_detail).visibility = View.VISIBLE
            getPromoCodeDetails()
        } else
            requireView().findViewById<LinearLayout>(R.id.ll_hide_promo_detail).visibility = View.GONE

        requireView().findViewById<AppCompatButton>(R.id.btn_apply_promo_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                KneebuUtils.hideKeyboard(requireContext(), requireView().findViewById(R.id.btn_apply_promo_code))
                val promocode = requireView().findViewById<AppCompatEditText>(R.id.et_promo_code).text.toString()
                // Input made only of whitespace counts as empty and shows the prompt; promoCode
                // reads the field again and sends the trimmed text.
                if (TextUtils.isEmpty(promocode.trim())) {
                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_promo_code)), activity)
                } else
                    addPromoCode()
            }
        })
    }

    /**
     * Sets every label, hint and button text through KneebuUtils.getString; it runs on view
     * creation and again from message() after a language change, so any new translatable text on
     * this screen belongs here.
     */
    private fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.txt_promo_title).text = KneebuUtils.getString(requireActivity(), getString(R.string.enter_new_promo_code))
        requireView().findViewById<AppCompatEditText>(R.id.et_promo_code).hint = KneebuUtils.getString(requireActivity(), getString(R.string.promo_code_hint))
        requireView().findViewById<AppCompatButton>(R.id.btn_apply_promo_code).text = KneebuUtils.getString(requireActivity(), getString(R.string.apply))
        requireView().findViewById<AppCompatTextView>(R.id.txt_promocode_activate_acct).text = KneebuUtils.getString(requireActivity(), getString(R.string.promo_discount_active_on_acc))
        requireView().findViewById<AppCompatTextView>(R.id.txt_desc).text = KneebuUtils.getString(requireActivity(), getString(R.string.promo_description))
        requireView().findViewById<AppCompatTextView>(R.id.txt_effective_date).text = KneebuUtils.getString(requireActivity(), getString(R.string.effective_date))
        requireView().findViewById<AppCompatTextView>(R.id.promo_end_date).text = KneebuUtils.getString(requireActivity(), getString(R.string.end_date))
        requireView().findViewById<AppCompatTextView>(R.id.txt_promo_acct_desc).text = KneebuUtils.getString(requireActivity(), getString(R.string.applying_a_new_promo))
    }

    private fun addPromoCode() {
        if (Connectivity.isConnected(activity)) {
            // The dialog opened here is dismissed by addPromoCodeResponse or addPromoCodeError.
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, false)
            promoCode()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result -> addPromoCodeResponse(result) },
                            { error -> addPromoCodeError(error) })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * On SUCCESS it clears the input, fills the panel from response.data and shows it, then copies
     * the four promo fields onto userModel and saves it, so a later promoCodeDetail sends the new
     * code; any other status clears the input and shows the server message.
     */
    private fun addPromoCodeResponse(response: AddPromoCode?) {
        // A reply that arrives after the fragment is detached is dropped, since requireView and
        // getString would throw.
        if (!isAdded)
            return
        if (response != null) {
            when (response.status) {
                AppConstants.SUCCESS -> {
                    KneebuUtils.dismissProgressDialog()
                    requireView().findViewById<AppCompatEditText>(R.id.et_promo_code).setText("")
                    KneebuUtils.hideKeyboard(requireContext(), requireView().findViewById(R.id.btn_apply_promo_code))
                    // The title string is formatted with the code text from response.data as its
                    // argument.
                    requireView().findViewById<AppCompatTextView>(R.id.txt_promo_text).text = getString(R.string.off_percentage, response.data.promocode)
                    requireView().findViewById<AppCompatTextView>(R.id.txt_promo_code_percentage).text = response.data.description
                    // Server dates come in yyyy-MM-dd form and are shown as an abbreviated month,
                    // a two-digit day and the year.
                    requireView().findViewById<AppCompatTextView>(R.id.txt_promo_start_date).text = KneebuUtils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", response.data.start_date)
                    requireView().findViewById<AppCompatTextView>(R.id.txt_promo_end_date).text = KneebuUtils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", response.data.end_date)
                    requireView().findViewById<LinearLayout>(R.id.ll_hide_promo_detail).visibility = View.VISIBLE

                    userModel.promocode = response.data.promocode
                    userModel.promocode_value = response.data.promocode_value
                    userModel.promocode_type = response.data.promocode_type
                    userModel.promocode_id = response.data.id
                    // Writing the cached model back keeps preferences in step with userModel, so a
                    // new instance of this fragment reads the applied code when it is created.
                    KneebuProviderApplication.loginUser(userModel, sharedPreferences, true)
                }
                else -> {
                    KneebuUtils.dismissProgressDialog()
                    requireView().findViewById<AppCompatEditText>(R.id.et_promo_code).setText("")
                    KneebuUtils.showSnackBar(response.message, activity)
                }
            }
        }
    }

    private fun addPromoCodeError(error: Throwable?) {
        if (isAdded) {
            // Only logged; the user sees the generic something_went_wrong message, not the error
            // text.
            Log.e("error", error.toString())
            KneebuUtils.dismissProgressDialog()
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
        }
    }

    private fun promoCode(): Observable<AddPromoCode> {
        val apiServiceInterface = APIServices().apiInterface
        // The code is read from the input at call time and trimmed, so leading or trailing spaces
        // are not sent; "sp" is the same second argument the details request passes.
        return apiServiceInterface.addPromoCode(requireView().findViewById<AppCompatEditText>(R.id.et_promo_code).text.toString().trim(), "sp")
    }

    /**
     * Started only from onViewCreated when a code is stored; without a network it shows the error
     * snackbar and starts no request, so the panel keeps what the layout holds.
     */
    private fun getPromoCodeDetails() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            promoCodeDetail()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result -> promoCodeDetailResponse(result) },
                            { error -> promoCodeDetailError(error) })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * SUCCESS refreshes the panel already shown by onViewCreated; STATUS_CODE_101 hides it, shows
     * the server message and chains removePromoCode; any other status only shows the message and
     * leaves the panel visible.
     */
    private fun promoCodeDetailResponse(response: AddPromoCode?) {
        if (!isAdded)
            return
        if (response != null) {
            when (response.status) {
                AppConstants.SUCCESS -> {
                    KneebuUtils.dismissProgressDialog()
                    requireView().findViewById<AppCompatTextView>(R.id.txt_promo_text).text = getString(R.string.off_percentage, response.data.promocode)
                    requireView().findViewById<AppCompatTextView>(R.id.txt_promo_code_percentage).text = response.data.description
                    requireView().findViewById<AppCompatTextView>(R.id.txt_promo_start_date).text = KneebuUtils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", response.data.start_date)
                    requireView().findViewById<AppCompatTextView>(R.id.txt_promo_end_date).text = KneebuUtils.convertDateFormat("yyyy-MM-dd", "MMM dd, yyyy", response.data.end_date)
                }
                AppConstants.STATUS_CODE_101 -> {
                    KneebuUtils.dismissProgressDialog()
                    requireView().findViewById<LinearLayout>(R.id.ll_hide_promo_detail).visibility = View.GONE
                    KneebuUtils.showSnackBar(response.message, activity)
                    // The progress dialog opened by removePromoCode takes the place of the one
                    // dismissed just above.
                    removePromoCode()
                }
                else -> {
                    KneebuUtils.dismissProgressDialog()
                    KneebuUtils.showSnackBar(response.message, activity)
                }
            }
        }
    }

    private fun promoCodeDetailError(error: Throwable?) {
        if (isAdded) {
            Log.e("error", error.toString())
            KneebuUtils.dismissProgressDialog()
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
        }
    }

    private fun promoCodeDetail(): Observable<AddPromoCode> {
        val apiServiceInterface = APIServices().apiInterface
        // Sends the promocode stored on userModel, which is read when the fragment is created or
        // set by addPromoCodeResponse.
        return apiServiceInterface.getPromoCodeDetailsWS(userModel.promocode, "sp")
    }

    /**
     * Reached only from the STATUS_CODE_101 branch of promoCodeDetailResponse; the request it
     * sends takes no arguments.
     */
    private fun removePromoCode() {
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)
            removeCodeDetail()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result -> removePromoCodeResponse(result) },
                            { error -> removePromoCodeError(error) })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * On SUCCESS the stored user is saved with an empty promocode and no other field changed; on
     * any other status the server message is shown and nothing is stored.
     */
    private fun removePromoCodeResponse(response: CommonModel?) {
        if (!isAdded) {
            return
        }
        if (response != null) {
            when (response.status) {
                AppConstants.SUCCESS -> {
                    KneebuUtils.dismissProgressDialog()
                    // Re-reads the user from preferences; this fragment's cached copy is cleared
                    // too, so a view recreated from the back stack shows no removed code.
                    val model = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
                    model.promocode = ""
                    userModel.promocode = ""
                    KneebuProviderApplication.loginUser(model, sharedPreferences, true)
                }
                else -> {
                    KneebuUtils.dismissProgressDialog()
                    KneebuUtils.showSnackBar(response.message, activity)
                }
            }
        }

    }

    private fun removePromoCodeError(error: Throwable?) {
        if (isAdded) {
            Log.e("error", error.toString())
            KneebuUtils.dismissProgressDialog()
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
        }
    }

    /**
     * Builds a new APIServices for this request, as promoCode and promoCodeDetail do.
     */
    private fun removeCodeDetail(): Observable<CommonModel> {
        val apiServiceInterface = APIServices().apiInterface
        return apiServiceInterface.removePromoCode()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A recreated view registers again in onCreateView, so leaving the bus here keeps
        // registrations from stacking.
        GlobalBus.getBus().unregister(this)
    }

    /**
     * The bus calls this for every FragmentActivityMessage; only text equal to the
     * refresh_language string, as resolved by getString, triggers relabeling, and other messages
     * are ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        val message = activityFragmentMessage.message
        if (message == getString(R.string.refresh_language)) {
            initViews()
        }
    }
}

/*
 * Lets the logged-in provider enter and confirm a new password, checks it on the device, and then
 * passes it to an OTP verification screen by SMS or email. The fragment is on the global event bus
 * from view creation until view destruction, so a language refresh message re-runs initView while
 * the view exists. The submit button runs checkValidation and then showOTPOptions. showOTPOptions
 * launches OTPVerificationActivity with the successVerification request code. A RESULT_OK for that
 * code replaces the container with SettingFragment.
 */
package com.welletix.provider.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.activities.OTPVerificationActivity
import com.welletix.provider.custom_dialogs.OTPSelectorDialog
import com.welletix.provider.utils.AsteriskPasswordTransformationMethod
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.fragment_change_password.*

import org.greenrobot.eventbus.Subscribe

class ChangePasswordFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This registration is paired with the unregister call in onDestroyView, so each view
        // lifetime registers once and unregisters once.
        GlobalBus.getBus().register(this)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

        et_new_pass.transformationMethod = AsteriskPasswordTransformationMethod()
        et_confirm_pass.transformationMethod = AsteriskPasswordTransformationMethod()

        // Strip any spaces typed into the new password
        et_new_pass.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

                // Example: typing "ab c" yields "abc". The setText below runs this watcher again,
                // but on that pass the text has no spaces, so the comparison fails and the loop
                // stops.
                val userInput: String = s.toString().replace(" ", "");
                if (s.toString() != userInput) {
                    et_new_pass.setText(userInput);
                    // setText moves the cursor, so it is put back at the end of the cleaned text.
                    et_new_pass.setSelection(userInput.length);
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, currentPosition: Int, before: Int, count: Int) {
            }

        })

        // Strip any spaces typed into the confirm password
        et_confirm_pass.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // This follows the same rule as the new password watcher: the equality check ends
                // the second call that setText causes.
                val userInput: String = s.toString().replace(" ", "");
                if (s.toString() != userInput) {
                    et_confirm_pass.setText(userInput);
                    et_confirm_pass.setSelection(userInput.length);
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, currentPosition: Int, before: Int, count: Int) {

            }

        })
        btn_change_pass.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The keyboard is hidden before checkValidation can show a snackbar.
                KneebuUtils.hideKeyboard(requireActivity(), btn_change_pass)
                // OTP options open only when every check passes. Otherwise a snackbar has already
                // explained the failure.
                if (checkValidation())
                    showOTPOptions()
            }
        })
    }

    private fun initView() {
        // Each label passes through KneebuUtils.getString. The message handler calls this method
        // again on a language refresh, so any label that must follow the language has to be set
        // here.
        toolbar_title.text = KneebuUtils.getString(requireActivity(), getString(R.string.change_pass))
        txt_change_pass.text = KneebuUtils.getString(requireActivity(), getString(R.string.new_pass))
        et_new_pass.hint = KneebuUtils.getString(requireActivity(), getString(R.string.enter_new_pass))
        txt_confirm_pass.text = KneebuUtils.getString(requireActivity(), getString(R.string.confirm_new_pass))
        et_confirm_pass.hint = KneebuUtils.getString(requireActivity(), getString(R.string.enter_confirm_new_pass))
        btn_change_pass.text = KneebuUtils.getString(requireActivity(), getString(R.string.submit))
    }


    /**
     * Request code for OTPVerificationActivity. onActivityResult checks for the same value, so
     * both uses must stay in step.
     */
    private var successVerification = 11


    private fun isValidatePassword(password: String): Boolean
    {
        // ^(?=.*?[A-Z]): at least one upper case English letter, (?=.*?[0-9]) for at least one digit,(?=.*?[#_?!@$%^&*-]) at least one special character,
        //.{8,} minimum of 8 in length
        val regex = "^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@\$%^&*-]).{8,}\$"
        // matches() needs the whole input to fit. Example: "Secret#12" passes (uppercase S,
        // digits, '#', 9 characters). "secret#12" fails because it has no uppercase letter, and
        // "Se#1" fails because it is too short.
        val p = Pattern.compile(regex)
        val m = p.matcher(password)
        return m.matches()
    }

    private fun showOTPOptions() {
        // The hosting activity must be a DrawerActivity, or this cast throws.
        var selectOtpType = OTPSelectorDialog(requireContext(), activity as DrawerActivity, false)
        selectOtpType.showDialog()

        selectOtpType.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(selectedOptn: String) {
                // The choice is compared with localized resource strings. A value matching neither
                // text nor email starts nothing.
                if (selectedOptn == getString(R.string.text)) {
                    //SMS
                    var verificationIntent =
                            Intent(activity, OTPVerificationActivity::class.java)
                    verificationIntent.putExtra("activity", "change_password")
                    val loggedIn = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                    verificationIntent.putExtra("email", loggedIn.email)
                    verificationIntent.putExtra("mobile_number", "${loggedIn.country_code}-${loggedIn.phone}")
                    // The password is sent exactly as typed. The watcher has already removed its
                    // spaces.
                    verificationIntent.putExtra("changepass_value", et_new_pass.text.toString())
                    // Only otp_type differs between the SMS and email branches.
                    verificationIntent.putExtra("otp_type","sms")

                    // Because the fragment itself starts the activity, the result comes back to
                    // this fragment's onActivityResult.
                    startActivityForResult(verificationIntent, successVerification)
                } else if (selectedOptn == getString(R.string.email)) {
                    //Email
                    var verificationIntent =
                            Intent(activity, OTPVerificationActivity::class.java)
                    verificationIntent.putExtra("activity", "change_password")
                    val loggedIn = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                    verificationIntent.putExtra("email", loggedIn.email)
                    verificationIntent.putExtra("mobile_number", "${loggedIn.country_code}-${loggedIn.phone}")
                    verificationIntent.putExtra("changepass_value", et_new_pass.text.toString())
                    verificationIntent.putExtra("otp_type","email")

                    startActivityForResult(verificationIntent, successVerification)
                }
            }
        })

    }

    private fun checkValidation(): Boolean
    {
        // The checks run in order: new password empty, pattern, confirmation empty, match. The
        // first failure shows its snackbar and returns false.
        if (TextUtils.isEmpty(et_new_pass.text.toString())) {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.val_enter_new_password)
                ), activity
            )
            return false;
        }
        var checkAppPassword =
            isValidatePassword(et_new_pass.text.toString().trim())
        if (!checkAppPassword) {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(requireActivity(), getString(R.string.valid_regrex_password)),
                activity
            )
            return false;
        }

        if (TextUtils.isEmpty(et_confirm_pass.text.toString())) {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.val_enter_confirm_new_password)
                ), activity
            )
            return false;
        }
        // This is an exact, case-sensitive comparison of both fields.
        if (et_new_pass.text.toString() != et_confirm_pass.text.toString()) {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    requireActivity(),
                    getString(R.string.val_password_not_match)
                ), activity
            )
            return false;
        }
        return true;
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Password changed after OTP verification: go to settings
        if (requestCode == successVerification && resultCode == Activity.RESULT_OK) {
            var nextFragment = SettingFragment()
            // If the fragment has no activity, the safe calls make this a no-op. addToBackStack
            // lets Back return here from SettingFragment.
            val ft = activity?.supportFragmentManager?.beginTransaction()
            ft?.addToBackStack(null)
            ft?.replace(R.id.frameContainer, nextFragment)?.commit()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here stops bus messages from calling initView after the view is gone.
        GlobalBus.getBus().unregister(this)
    }

    /**
     * Reloads the texts when a language refresh message is posted on the bus.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Any other message on the bus is ignored.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initView()
        }
    }

}

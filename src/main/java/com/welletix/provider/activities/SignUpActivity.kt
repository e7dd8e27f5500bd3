package com.welletix.provider.activities

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.custom_dialogs.OTPSelectorDialog
import com.welletix.provider.models.SendSignUpDataModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.DateFormat
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.ImageCompression
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.PermissionDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_sign_up.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency

/**
 * The sign-up form (the fields of SendSignUpDataModel). Submit checks every field, asks the server
 * whether the e-mail or mobile number is taken, lets the user pick the code channel, uploads the
 * chosen images and opens OTPVerificationActivity, which registers the user.
 */
class SignUpActivity : BaseActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var imageCompression: ImageCompression
    private lateinit var permissionDialog: PermissionDialog

    private val successGetCountryCode = 12
    private val successGetCountryName = 13
    private val successGetCompanyName = 14
    private val successCodeForState = 103
    private val successCodeForLanguage = 106
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 1

    private var callingCode = ""
    private var countryId = 0
    private var countryName = ""
    private var countryShortName = ""
    private var currencyCode = ""
    private var currencySymbol = ""
    private var stateCode = ""
    private var latitude = 0.0
    private var longitude = 0.0
    private var companyId = 0
    private var pickForProfile = false
    private var profilePath = ""
    private var documentPath = ""
    // Local path to its uploaded URL, so a second submit does not upload the same image again
    private val uploadedUrls = HashMap<String, String>()

    internal var onCancelClickListener = DialogInterface.OnClickListener { _, _ -> permissionDialog.dismiss() }
    internal var onOkClickListener = DialogInterface.OnClickListener { _, _ ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        imageCompression = ImageCompression(this)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()

        et_first_name.filters = arrayOf<InputFilter>(SignUpEditTextFilter())
        et_last_name.filters = arrayOf<InputFilter>(SignUpEditTextFilter())
        et_password.customSelectionActionModeCallback = SignUpDisableCopyPasteCallback()

        et_country_code.setOnClickListener {
            startActivityForResult(Intent(this, CountryCodeActivity::class.java), successGetCountryCode)
        }
        et_country_name.setOnClickListener {
            startActivityForResult(Intent(this, CountryCodeActivity::class.java)
                    .putExtra(AppConstants.FOR_COUNTRY, AppConstants.FOR_COUNTRY_NAME), successGetCountryName)
        }
        et_state.setOnClickListener {
            if (countryId == 0) {
                showFieldError(et_country_name, R.string.val_select_country)
            } else {
                startActivityForResult(Intent(this, StateActivity::class.java)
                        .putExtra(AppConstants.SELECTED_COUNTRY_ID, countryId), successCodeForState)
            }
        }
        tv_current_location.setOnClickListener { openLocationSearchActivity() }
        et_dob.setOnClickListener { showDobPicker() }
        rg_company.setOnCheckedChangeListener { _, checkedId ->
            rel_company_details.visibility = if (checkedId == R.id.rb_business) View.VISIBLE else View.GONE
            if (checkedId == R.id.rb_individual) {
                companyId = 0
                et_company_name.setText("")
            }
        }
        et_company_name.setOnClickListener {
            startActivityForResult(Intent(this, CompanyNameActivity::class.java), successGetCompanyName)
        }
        et_spoken_lang.setOnClickListener {
            startActivityForResult(Intent(this, LanguageListActivity::class.java)
                    .putExtra(AppConstants.FOR_JSON_FOR_LANGUAGE_LIST, AppConstants.JSON_FOR_LANGUAGE_LIST)
                    .putExtra(AppConstants.SELECTED_SPOKEN_LANG, et_spoken_lang.text.toString()), successCodeForLanguage)
        }
        sdv_profile.setOnClickListener {
            pickForProfile = true
            setStoragePermission()
        }
        iv_upload_doc.setOnClickListener {
            pickForProfile = false
            setStoragePermission()
        }
        iv_cancel_doc.setOnClickListener {
            documentPath = ""
            rel_uploaded_doc.visibility = View.GONE
            iv_upload_doc.visibility = View.VISIBLE
        }
        sdv_doc.setOnClickListener {
            startActivity(Intent(this, ViewChatImageActivity::class.java).putExtra(AppConstants.IMAGE_URL, documentPath))
        }
        txt_bg_disclaimer.setOnClickListener {
            startActivity(Intent(this, BackgroundDisclaimPolicyActivity::class.java))
        }
        txt_terms.setOnClickListener { openStaticPage(R.string.terms) }
        txt_privacy.setOnClickListener { openStaticPage(R.string.privacy) }

        btn_sign_up.setOnClickListener {
            KneebuUtils.hideKeyboard(this, btn_sign_up)
            if (isValidate()) {
                checkUserExists()
            }
        }
    }

    private fun openStaticPage(keyRes: Int) {
        startActivity(Intent(this, PrivacyPolicyActivity::class.java).putExtra(AppConstants.STATIC_PAGE_KEY, getString(keyRes)))
    }

    /** The latest selectable date of birth is 18 years ago; the field shows it month first. */
    private fun showDobPicker() {
        KneebuUtils.hideKeyboard(this, et_dob)
        val latest = Calendar.getInstance()
        latest.add(Calendar.YEAR, -18)
        val datePickerDialog = DatePickerDialog(this, R.style.datepicker, DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val picked = SimpleDateFormat(DateFormat.DD_M_YYYY).parse("$day/${month + 1}/$year")
            et_dob.setText(SimpleDateFormat(DateFormat.MM_DD_YYYY).format(picked!!))
            et_dob.error = null
        }, latest.get(Calendar.YEAR), latest.get(Calendar.MONTH), latest.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.datePicker.maxDate = latest.timeInMillis
        datePickerDialog.show()
    }

    private fun openLocationSearchActivity() {
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, AppConstants.GOOGLE_API_KEY)
        }
        val fields = listOf(Place.Field.ID, Place.Field.NAME)
        startActivityForResult(Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this),
                PLACE_AUTOCOMPLETE_REQUEST_CODE)
    }

    private fun setStoragePermission() {
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                // The profile photo is cropped square; the document keeps its shape
                CropImage.activity().setOutputCompressQuality(100).setGuidelines(CropImageView.Guidelines.ON)
                        .setCropMenuCropButtonTitle(getString(R.string.done)).setFixAspectRatio(pickForProfile)
                        .start(this@SignUpActivity)
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                KneebuUtils.showSnackBar("Permission denied", this@SignUpActivity)
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                permissionDialog = PermissionDialog(this@SignUpActivity, onOkClickListener, onCancelClickListener,
                        getString(R.string.msg_permanent_denied_profile_permission_storage), getString(R.string.app_name))
            }
        }, getString(R.string.msg_allow_storage), 110, Manifest.permission_group.STORAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val path = imageCompression.compressImage(CropImage.getActivityResult(data).uri.path)
                if (pickForProfile) {
                    profilePath = path
                    sdv_profile.setImageURI("file://$path")
                } else {
                    documentPath = path
                    iv_upload_doc.visibility = View.GONE
                    rel_uploaded_doc.visibility = View.VISIBLE
                    sdv_doc.setImageURI("file://$path")
                }
            }
            successGetCountryCode -> {
                callingCode = data.getStringExtra(AppConstants.SEND_COUNTRY_CODE) ?: ""
                setPicked(et_country_code, getString(R.string.plus_, callingCode))
            }
            successGetCountryName -> {
                val newCountryId = data.getIntExtra(AppConstants.SEND_COUNTRY_CODE_ID, 0)
                // A new country clears the state chosen for the old one
                if (newCountryId != countryId) {
                    et_state.setText("")
                    stateCode = ""
                }
                countryId = newCountryId
                countryName = data.getStringExtra(AppConstants.SEND_COUNTRY_NAME) ?: ""
                countryShortName = data.getStringExtra(AppConstants.SEND_COUNTRY_SHORT_NAME) ?: ""
                currencyCode = data.getStringExtra(AppConstants.SEND_CURRENCY_NAME) ?: ""
                currencySymbol = try {
                    Currency.getInstance(currencyCode).symbol
                } catch (e: IllegalArgumentException) {
                    currencyCode
                }
                setPicked(et_country_name, countryName)
                setPicked(et_currency_name, currencyCode)
            }
            successCodeForState -> {
                stateCode = data.getStringExtra(AppConstants.SEND_STATE_CODE) ?: ""
                setPicked(et_state, data.getStringExtra(AppConstants.SEND_STATE_NAME) ?: "")
            }
            successGetCompanyName -> {
                companyId = (data.getStringExtra(AppConstants.SEND_COMPANY_ID) ?: "0").toInt()
                setPicked(et_company_name, data.getStringExtra(AppConstants.SEND_COMPANY_NAME) ?: "")
            }
            successCodeForLanguage -> {
                val languages = data.getStringArrayListExtra(AppConstants.LIST_OF_SELECTED_LANGUAGE) ?: arrayListOf<String>()
                setPicked(et_spoken_lang, languages.joinToString(","))
            }
            PLACE_AUTOCOMPLETE_REQUEST_CODE -> {
                val place = Autocomplete.getPlaceFromIntent(data)
                // The typed place has no coordinates; the last device fix stands in for them
                val current = KneebuProviderApplication.getCurrentLatLong(KneebuProviderApplication.pref)
                latitude = place.latLng?.latitude ?: current?.latitute ?: 0.0
                longitude = place.latLng?.longitude ?: current?.longitute ?: 0.0
                place.id?.let { callToFetchAddressWS(it) }
            }
        }
    }

    private fun setPicked(field: EditText, text: String) {
        field.setText(text)
        field.error = null
    }

    /** Fills address, city and post code from the place details of the chosen place. */
    private fun callToFetchAddressWS(placeId: String) {
        if (!Connectivity.isConnected(this)) {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
            return
        }
        APIServices().getGoogleInterface().getAddressJson(placeId, AppConstants.GOOGLE_API_KEY)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) return@subscribe
                    if (response != null && response.status == AppConstants.STATUS_OK) {
                        var city = ""
                        var postalCode = ""
                        for (component in response.result.address_components) {
                            when (component.types.firstOrNull()) {
                                AppConstants.GOOGLE_LOCALITY_TYPE -> city = component.long_name
                                AppConstants.GOOGLE_POST_CODE_TYPE -> postalCode = component.long_name
                            }
                        }
                        setPicked(tv_current_location, response.result.formatted_address.split(",")[0])
                        setPicked(et_city, city)
                        setPicked(et_zip_code, postalCode)
                    }
                }, { error ->
                    Log.e("error", error.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this)
                })
    }

    private fun showFieldError(field: EditText, messageRes: Int): Boolean {
        field.error = getString(messageRes)
        field.requestFocus()
        return false
    }

    private fun isEmpty(field: EditText) = TextUtils.isEmpty(field.text.toString().trim())

    /** Checks the fields top to bottom and marks the first one missing or wrong. */
    private fun isValidate(): Boolean {
        return when {
            isEmpty(et_first_name) -> showFieldError(et_first_name, R.string.val_enter_first_name)
            isEmpty(et_last_name) -> showFieldError(et_last_name, R.string.val_enter_last_name)
            isEmpty(et_email_id) -> showFieldError(et_email_id, R.string.val_enter_email)
            !Patterns.EMAIL_ADDRESS.matcher(et_email_id.text.toString().trim()).matches() ->
                showFieldError(et_email_id, R.string.val_invalid_email)
            callingCode.isEmpty() -> showFieldError(et_country_code, R.string.val_enter_country_code)
            isEmpty(et_mobile_no) -> showFieldError(et_mobile_no, R.string.val_entermob_no)
            et_mobile_no.text.toString().trim().length < 10 -> showFieldError(et_mobile_no, R.string.val_enter_mob_no)
            et_password.text.toString().isEmpty() -> showFieldError(et_password, R.string.val_enter_password)
            !et_password.text.toString().matches(Regex(AppConstants.PASSWORD_PATTERN)) ->
                showFieldError(et_password, R.string.valid_regrex_password)
            countryId == 0 -> showFieldError(et_country_name, R.string.val_select_country)
            currencyCode.isEmpty() -> showFieldError(et_currency_name, R.string.val_enter_currency)
            isEmpty(et_state) -> showFieldError(et_state, R.string.val_please_enter_state)
            isEmpty(tv_current_location) -> showFieldError(tv_current_location, R.string.val_enter_address)
            isEmpty(et_city) -> showFieldError(et_city, R.string.val_enter_city)
            isEmpty(et_zip_code) -> showFieldError(et_zip_code, R.string.val_enter_pincode)
            isEmpty(et_dob) -> showFieldError(et_dob, R.string.val_enter_dob)
            isEmpty(et_ssn_no) -> showFieldError(et_ssn_no, R.string.val_ssn)
            et_ssn_no.text.toString().trim().length < 4 -> showFieldError(et_ssn_no, R.string.ssn_should_be_4_digit)
            rb_business.isChecked && companyId == 0 -> showFieldError(et_company_name, R.string.val_select_company_name)
            isEmpty(et_spoken_lang) -> showFieldError(et_spoken_lang, R.string.val_please_select_language)
            documentPath.isEmpty() -> {
                KneebuUtils.showSnackBar(getString(R.string.val_upload_doc), this)
                false
            }
            rg_bg_check.checkedRadioButtonId == -1 -> {
                KneebuUtils.showSnackBar(getString(R.string.val_select_bg_check), this)
                false
            }
            !cb_terms.isChecked -> {
                cb_terms.error = getString(R.string.val_accept_terms)
                KneebuUtils.showSnackBar(getString(R.string.val_accept_terms), this)
                false
            }
            else -> true
        }
    }

    private fun checkUserExists() {
        if (!Connectivity.isConnected(this)) {
            KneebuUtils.showSnackBar(getString(R.string.err_network_response), this)
            return
        }
        val params = HashMap<String, String>()
        params[AppConstants.EMAIL] = et_email_id.text.toString().trim()
        params[AppConstants.COUNTRY_CODE] = callingCode
        params[AppConstants.PHONE] = et_mobile_no.text.toString().trim()
        KneebuUtils.showProgressDialog(this, this, false)
        APIServices().apiInterface.isUserExistForsp(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) return@subscribe
                    KneebuUtils.dismissProgressDialog()
                    when {
                        result.status != AppConstants.SUCCESS -> KneebuUtils.showSnackBar(result.message, this)
                        result.data.isuserexist -> AlertDialog.Builder(this, R.style.AlertDialogStyle)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.user_already_registered)
                                .setPositiveButton(R.string.ok, SignUpShowAlertOnClickListener)
                                .show()
                        else -> showOTPOptions()
                    }
                }, { error ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", error.toString())
                    KneebuUtils.showSnackBar(getString(R.string.something_went_wrong), this)
                })
    }

    private fun showOTPOptions() {
        val otpDialog = OTPSelectorDialog(this, this, false)
        otpDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
            override fun onItemClick(type: String) {
                when (type) {
                    getString(R.string.email) -> uploadImagesThenVerify(AppConstants.EMAIL)
                    getString(R.string.text) -> uploadImagesThenVerify(AppConstants.SMS)
                }
            }
        })
        otpDialog.showDialog()
    }

    /** Uploads the chosen images one after the other, then opens the code screen. */
    private fun uploadImagesThenVerify(otpType: String) {
        val path = listOf(documentPath, profilePath).firstOrNull { it.isNotEmpty() && !uploadedUrls.containsKey(it) }
        if (path == null) {
            openOTPVerification(otpType)
            return
        }
        val credentialsProvider = CognitoCachingCredentialsProvider(applicationContext,
                AppConstants.AMAZON_S3_POOL_ID, AppConstants.AMAZON_REGION)
        val transferUtility = TransferUtility.builder().context(applicationContext)
                .s3Client(AmazonS3Client(credentialsProvider)).build()
        val key = System.currentTimeMillis().toString() + ".jpg"
        KneebuUtils.showProgressDialog(this, this, false)
        transferUtility.upload(AppConstants.AMAZON_BUCKET_NAME, key, File(path)).setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                if (state == TransferState.COMPLETED) {
                    KneebuUtils.dismissProgressDialog()
                    uploadedUrls[path] = "https://s3." + AppConstants.AMAZON_REGION.getName() + ".amazonaws.com/" +
                            AppConstants.AMAZON_BUCKET_NAME + "/" + key
                    uploadImagesThenVerify(otpType)
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}

            override fun onError(id: Int, ex: Exception) {
                KneebuUtils.dismissProgressDialog()
                KneebuUtils.showSnackBar("Image upload error", this@SignUpActivity)
            }
        })
    }

    private fun openOTPVerification(otpType: String) {
        val deviceToken = sharedPreferences.getString(AppConstants.PREF_DEVICE_TOKEN, null)
                ?: KneebuUtils.getFirebaseToken() ?: ""
        val signUpData = SendSignUpDataModel(
                et_first_name.text.toString().trim(),
                et_last_name.text.toString().trim(),
                et_email_id.text.toString().trim(),
                uploadedUrls[profilePath] ?: "",
                callingCode,
                et_mobile_no.text.toString().trim(),
                et_password.text.toString(),
                countryName,
                et_state.text.toString().trim(),
                stateCode,
                latitude.toString(),
                longitude.toString(),
                currencyCode,
                currencySymbol,
                et_ssn_no.text.toString().trim(),
                KneebuUtils.convertDateFormat(DateFormat.MM_DD_YYYY, AppConstants.DATE_FORMAT_YYYY_MM_DD, et_dob.text.toString()),
                tv_current_location.text.toString().trim(),
                et_city.text.toString().trim(),
                et_zip_code.text.toString().trim(),
                AppConstants.IS_VERIFIED_USER,
                deviceToken,
                AppConstants.ANDROID,
                if (rb_cleared_bg_check.isChecked) AppConstants.CLEARED_BG_CHECK else AppConstants.AUTHORIZE_BG_CHECK,
                KneebuUtils.getDeviceIPAdd(this) ?: "",
                companyId.toString(),
                countryShortName,
                et_spoken_lang.text.toString(),
                uploadedUrls[documentPath] ?: "")
        startActivity(Intent(this, OTPVerificationActivity::class.java)
                .putExtra(AppConstants.ACTIVITY_NAME, AppConstants.OTP_SIGN_UP_VAL)
                .putExtra(AppConstants.SIGNUP_JSON, Gson().toJson(signUpData))
                .putExtra(AppConstants.OTP_TYPE, otpType))
    }

    private fun setNavigationHomeAsUp() {
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            KneebuUtils.hideKeyboard(this, btn_sign_up)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

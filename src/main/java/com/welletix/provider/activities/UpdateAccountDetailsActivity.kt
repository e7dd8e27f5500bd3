/*
 * Collects a provider's payout bank account, identity and address details, checks them locally,
 * turns the bank fields into a Stripe bank account token and uploads everything with a document
 * photo as one multipart request. onCreate wires the listeners and, when the stored user's
 * stripe_bank_flag is "1", prefills the form from the server. Pickers for country, address, date
 * of birth and document image return through onActivityResult or dialog callbacks and write into
 * the form fields and the shared imagePath. Saving runs isValidate, then the Stripe token
 * callback, then updateBankDetailsWS, and that order is required because the upload reads
 * bankAccToken.
 */
package com.welletix.provider.activities

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText

import com.bumptech.glide.Glide
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.custom_dialogs.KneebuBankInfoDialog
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.GetBankDetailsModel
import com.welletix.provider.models.GooglePlaceApiModel
import com.welletix.provider.models.SignUpModelData
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.DateFormat
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.ImageCompression
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.MediaHelper
import com.welletix.provider.utils.PermissionDialog
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.BankAccount
import com.stripe.android.model.Token

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_set_acc_details.*

import okhttp3.MultipartBody

/**
 * The form's widgets come from the synthetic layout import, so isValidate and the web service
 * methods read the views directly and keep no separate copy of the form data.
 */
class UpdateAccountDetailsActivity : BaseActivity() {

    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * Request code for the place autocomplete screen. onActivityResult checks request codes in a
     * fixed if/else order, so this value and successGetCountryCode must not equal
     * AppConstants.REQUEST_CAPTURE_IMAGE or PICK_IMAGE_FROM_GALLERY.
     */
    private var PLACE_AUTOCOMPLETE_REQUEST_CODE: Int = 1
    /**
     * Request code for CountryCodeActivity, whose result fills both the country and the currency
     * fields.
     */
    private var successGetCountryCode: Int = 12
    /**
     * Set only by the date picker's callback. Reading it before a date is picked throws, because
     * it is lateinit.
     */
    private lateinit var dateFrom: Date
    /**
     * Year, month and day taken from c by getCurrentTimeDate and used as the date picker's first
     * selection. The month is zero-based, as Calendar gives it.
     */
    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * The Stripe bank account token id. It stays empty until the token callback succeeds and is
     * sent as the bank_token form part.
     */
    private var bankAccToken: String = ""

    /**
     * Handle multiple clicks. Prevent multiple clicks within a short time frame.
     */
    private var mLastClickTime: Long = 0

    /**
     * Media Helper
     */
    private lateinit var mediaHelpers: MediaHelper

    private lateinit var imageCompression: ImageCompression
    /**
     * Target file for the camera capture, set by camera() and read in onActivityResult. It must be
     * assigned before a REQUEST_CAPTURE_IMAGE result arrives.
     */
    private lateinit var tempFile: File
    private var fromDateMilliSecond = 0L

    /**
     * Path of the chosen document image. An empty value means no document, and isValidate rejects
     * that. iv_cancel resets it to empty.
     */
    private var imagePath: String = ""
    /**
     * city, state, postalCode, stateAbbreviation and country are filled while parsing a place
     * details response in callToFetchAddressWS. isValidate declares locals with the same names
     * that shadow these fields.
     */
    private var city: String = ""
    /**
     * Captured once when the activity is created, so the date picker's first selection is the
     * creation date, not the date of the tap.
     */
    private val c = Calendar.getInstance()
    private var state: String = ""
    private var postalCode: String = ""
    private var stateAbbreviation: String = ""
    private var country: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_acc_details)
        initViews()
        mediaHelpers = MediaHelper(this@UpdateAccountDetailsActivity)
        imageCompression = ImageCompression(this@UpdateAccountDetailsActivity)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        KneebuUtils.hideKeyboard(this@UpdateAccountDetailsActivity, btn_save_account_detail)
        common_toolbar_title.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.setup_acc_detail))
        btn_save_account_detail.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.save_acc_detail))
        iv_show_account_details.visibility = View.VISIBLE
        txt_skip.visibility = View.GONE
        // The currency field can't be typed into. It is filled only by the country picker result
        // or by the prefilled bank details.
        et_currency_name.isEnabled = false
        // A flag of "1" means bank details were saved before, so the form is prefilled from the
        // server. BankUpdateConsumer sets this flag after a successful save.
        if (KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).stripe_bank_flag == "1") {
            getBankDetailsWS()
        }
        iv_back_arrow.setOnClickListener {
            KneebuUtils.hideKeyboard(this@UpdateAccountDetailsActivity, btn_save_account_detail)
            finish()
        }

        iv_show_account_details.setOnClickListener {
            val kneebuBankInfoDialog = KneebuBankInfoDialog(this@UpdateAccountDetailsActivity, this@UpdateAccountDetailsActivity)
            kneebuBankInfoDialog.showDialog()

        }

        et_country_name.setOnClickListener {
            val intent = Intent(this@UpdateAccountDetailsActivity, CountryCodeActivity::class.java)
            // The result comes back under successGetCountryCode, carrying send_country_short_name
            // and send_currency_name.
            startActivityForResult(intent, successGetCountryCode)
        }

        getCurrentTimeDate()

        et_dob.setOnClickListener(DobClickListener())

        iv_cancel.setOnClickListener {
            rel_photos.visibility = View.GONE
            imagePath = ""
        }

        sdv_photos.setOnClickListener {
            val intent = Intent(this@UpdateAccountDetailsActivity, ViewChatImageActivity::class.java)
            // The viewer gets the local file path, not a remote URL.
            intent.putExtra("image_url", imagePath)
            startActivity(intent)
        }

        btn_save_account_detail.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                SaveClickListener().onClick(it)
            }
            mLastClickTime = SystemClock.elapsedRealtime()
        }
        tv_current_location.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                openLocationSearchActivity()
            }
            mLastClickTime = SystemClock.elapsedRealtime()

        }
        // The whole upload label becomes one underlined, clickable span. Tapping it starts the
        // storage permission flow, and only a grant leads to the image chooser.
        val uploadDocText = KneebuUtils.getString(this, getString(R.string.upload_doc))
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        txt_upload_doc.movementMethod = LinkMovementMethod.getInstance()
        txt_upload_doc.setText(uploadDocText, TextView.BufferType.SPANNABLE)
        // The cast works only because setText used BufferType.SPANNABLE just above.
        val spans = txt_upload_doc.text as Spannable
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {

                setStoragePermission()
            }
        }
        // uploadDocText.indexOf(uploadDocText) is always 0 for a string's search of itself, so both
        // spans cover the whole text. This requires txt_upload_doc's text to equal uploadDocText
        // exactly, which the setText just above ensures.
        spans.setSpan(UnderlineSpan(), uploadDocText.indexOf(uploadDocText), uploadDocText.indexOf(uploadDocText) + uploadDocText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spans.setSpan(clickableSpan, uploadDocText.indexOf(uploadDocText), uploadDocText.indexOf(uploadDocText) + uploadDocText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


    }


    /**
     * Fills every label and hint through KneebuUtils.getString, which takes the resource string as
     * input. It ends by setting the button and skip texts that onCreate then adjusts.
     */
    private fun initViews() {
        txt_country.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.country))
        et_country_name.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.select_country))

        txt_currency.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.currency))
        et_currency_name.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_currency))

        txt_bank_name.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.bank_name))
        et_bank_name.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_bank_name))

        txt_bank_acc_no.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.bank_acc_no_iban))
        et_bank_acc_no.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_bank_acc_no))

        txt_rounting_no.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.routing_no))
        et_rounting_no.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_bank_routing_no))

        txt_first_name.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.first_name))
        et_first_name.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_first_name))

        txt_last_name.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.last_name))
        et_last_name.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_last_name))

        name_hint.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.first_name_and_last_name_should_be))

        txt_dob.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.dob))
        et_dob.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_dob))

        txt_ssn.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.last_4_ssn))
        et_ssn_no.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_ssn))

        txt_address.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.address))
        tv_current_location.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_address))

        txt_city.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.city))
        et_city.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_city))

        txt_state.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.state))
        et_state.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.hint_enter_state))

        txt_zip.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.pin_code))
        et_zip_code.hint = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.enter_pin_code))

        txt_upload_doc.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.upload_doc))
        txt_doc_policy.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.please_attach_a_valid_document))
        btn_save_account_detail.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.sign_up))
        txt_skip.text = KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.skip))

    }


    /**
     * Copies year, month and day from c into mYear, mMonth and mDay for DobClickListener.
     */
    private fun getCurrentTimeDate() {
        mYear = c.get(Calendar.YEAR)
        mMonth = c.get(Calendar.MONTH)
        mDay = c.get(Calendar.DAY_OF_MONTH)
    }


    /**
     * Created only when permissions are permanently declined. Both listeners below call dismiss on
     * it, so they must only run from that dialog.
     */
    private lateinit var permissionDialog: PermissionDialog

    /**
     * Requests storage access with request code 110. A grant opens selectImage, a denial shows a
     * snackbar, and a permanent decline shows a dialog whose OK button opens the app's settings
     * page.
     */
    private fun setStoragePermission() {
        val storagePermissionCallback: EasyPermissions.PermissionCallbacks = object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                selectImage()
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                KneebuUtils.showSnackBar("Permission denied", this@UpdateAccountDetailsActivity)
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                // Notify the user that some permissions are permanently declined and
                // direct them to the app settings page.
                permissionDialog = PermissionDialog(this@UpdateAccountDetailsActivity, onOkClickListener, onCancelClickListener,
                        KneebuUtils.getString(this@UpdateAccountDetailsActivity, resources.getString(R.string.msg_permanent_denied_profile_permission_storage)),
                        resources.getString(R.string.app_name))
            }
        }
        EasyPermissions.requestPermissions(this@UpdateAccountDetailsActivity, storagePermissionCallback,
                KneebuUtils.getString(this@UpdateAccountDetailsActivity, resources.getString(R.string.msg_allow_storage)), 110, Manifest.permission_group.STORAGE)

    }

    /**
     * Cancel only closes the permission dialog. The document stays unselected.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i -> permissionDialog.dismiss() }

    /**
     * OK closes the dialog first, then opens the app detail screen so the user can grant storage
     * there.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(this@UpdateAccountDetailsActivity)
    }


    /**
     * Open camera or gallery.
     */
    private fun selectImage() {
        // The item order matters: index 0 is the camera, 1 the gallery and 2 cancel, matching the
        // when branches below.
        val items = arrayOf<CharSequence>(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.lbl_take_image_with_camera)), KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.lbl_choose_photo)), KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.lbl_cancel)))
        val builder = AlertDialog.Builder(this@UpdateAccountDetailsActivity, R.style.AlertDialogStyle)
        builder.setTitle(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.lbl_select_option)))
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 -> camera()
                1 -> {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    intent.type = "image/*"
                    // The gallery result arrives as a content URI, which getRealPathFromURI turns
                    // into a file path in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Picture"), AppConstants.PICK_IMAGE_FROM_GALLERY)
                }
                2 -> dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * Open camera.
     */
    private fun camera() {
        // The returned file is where the camera writes. onActivityResult checks that it exists
        // before using it.
        tempFile = mediaHelpers.captureCamera(AppConstants.REQUEST_CAPTURE_IMAGE)
    }


    /**
     * Starts the full-screen place autocomplete, asking only for the place ID and name. The
     * address itself is fetched later by callToFetchAddressWS, using the ID returned to
     * onActivityResult.
     */
    private fun openLocationSearchActivity() {

        // Initialize the SDK
        if (!Places.isInitialized()) {
            // Initializes Places only once per process. Calling initialize again is skipped by the
            // isInitialized check.
            Places.initialize(applicationContext, "YOUR_GOOGLE_API_KEY")
        }

        // Create a new PlacesClient instance
        Places.createClient(this)
        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        val fields: List<Place.Field> = Arrays.asList(Place.Field.ID, Place.Field.NAME)

        // Start the autocomplete intent.
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .build(this)
        // The chosen place comes back under PLACE_AUTOCOMPLETE_REQUEST_CODE.
        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)

    }

    /**
     * Opens a date picker that doesn't allow dates less than 18 years before today. The picked
     * date is stored in dateFrom and fromDateMilliSecond and shown as dd/MM/yyyy.
     */
    private inner class DobClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            KneebuUtils.hideKeyboard(this@UpdateAccountDetailsActivity, et_dob)
            datePickerDialog = DatePickerDialog(this@UpdateAccountDetailsActivity, R.style.datepicker,
                DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->

                    val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                    val dateFormat = SimpleDateFormat(DateFormat.DD_M_YYYY)
                    // The picker's month is zero-based, so 1 is added. For example, picking 5
                    // March 1990 gives month 2, which builds "5/3/1990" for parsing, and sdf then
                    // shows "05/03/1990".
                    dateFrom = dateFormat.parse(day.toString() + "/" + (month + 1).toString() + "/" + year.toString())
                    fromDateMilliSecond = dateFrom.time
                    // The field shows the date day first through sdf, the shape updateBankDetail
                    // converts from and set_dob fills in.
                    et_dob.setText(sdf.format(dateFrom))

                }, mYear, mMonth, mDay)

            // the user must be at least 18 years old
            val calendar = Calendar.getInstance()
            // For example, on 10 June 2024 maxDate becomes 10 June 2006, so later birth dates
            // can't be picked.
            calendar.add(Calendar.YEAR, -18)
            datePickerDialog.datePicker.maxDate = calendar.timeInMillis
            datePickerDialog.show()

        }

    }

    /**
     * On a valid form with a network connection, creates a Stripe bank account token from the
     * account number, country, currency and routing number. Only after the token succeeds does it
     * call updateBankDetailsWS. A Stripe error shows the invalid bank details message and sends
     * nothing to the server.
     */
    private inner class SaveClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            KneebuUtils.hideKeyboard(this@UpdateAccountDetailsActivity, btn_save_account_detail)
            // Nothing is sent to Stripe unless the form passes isValidate.
            if (isValidate()) {
               if (Connectivity.isConnected(this@UpdateAccountDetailsActivity)) {
                   KneebuUtils.showProgressDialog(this@UpdateAccountDetailsActivity, this@UpdateAccountDetailsActivity,false)
                   val stripe=Stripe(this@UpdateAccountDetailsActivity, "YOUR_STRIPE_PUBLISHABLE_KEY");
                   var  bankAccountParams = BankAccount(et_bank_acc_no.text.toString().trim(), et_country_name.text.toString().trim(), et_currency_name.text.toString().trim(), et_rounting_no.text.toString().trim());
                   stripe.createBankAccountToken(bankAccountParams, object : TokenCallback {
                       override fun onSuccess(token: Token?) {
                           KneebuUtils.dismissProgressDialog()
                           // The upload reads this field, so it has to be set before
                           // updateBankDetailsWS is called.
                           bankAccToken = token!!.id.toString()
                           updateBankDetailsWS()
                       }

                       override fun onError(error: Exception?) {
                           KneebuUtils.dismissProgressDialog()
                           Log.d("onError", error.toString())
                           KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.invalid_bank_details)), this@UpdateAccountDetailsActivity)
                       }
                   })
                } else
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.err_network_response)), this@UpdateAccountDetailsActivity)
            }
        }
    }

    /**
     * Checks the fields in screen order and stops at the first failure, showing its message and,
     * for most fields, focusing that field. The routing number must have at least 9 characters,
     * the SSN at least 4 and the zip at least 5, all after trimming. Only length is checked, so
     * "12345678a" passes the routing check. The zip length and document checks show a message
     * without moving focus.
     */
    private fun isValidate(): Boolean {
        // Looks views up again by id. These locals shadow the synthetic properties and fields of
        // the same names within this method.
        val et_country_name = findViewById<AppCompatEditText>(R.id.et_country_name)
        val country_name = et_country_name.text.toString()
        if (TextUtils.isEmpty(country_name.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_select_country)), this@UpdateAccountDetailsActivity)
            et_country_name.requestFocus()
            return false
        }
        val et_currency_name = findViewById<AppCompatEditText>(R.id.et_currency_name)
        val currency_name = et_currency_name.text.toString()
        if (TextUtils.isEmpty(currency_name.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_currency)), this@UpdateAccountDetailsActivity)
            et_currency_name.requestFocus()
            return false
        }
        val et_bank_name = findViewById<AppCompatEditText>(R.id.et_bank_name)
        val bank_name = et_bank_name.text.toString()
        if (TextUtils.isEmpty(bank_name.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_bank_name)), this@UpdateAccountDetailsActivity)
            et_bank_name.requestFocus()
            return false
        }
        val et_bank_acc_no = findViewById<AppCompatEditText>(R.id.et_bank_acc_no)
        val bank_acc_no = et_bank_acc_no.text.toString()
        if (TextUtils.isEmpty(bank_acc_no.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_bank_acc_no)), this@UpdateAccountDetailsActivity)
            et_bank_acc_no.requestFocus()
            return false
        }

        val et_rounting_no = findViewById<AppCompatEditText>(R.id.et_rounting_no)
        val rounting_no = et_rounting_no.text.toString()
        if (TextUtils.isEmpty(rounting_no.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_routing_no)), this@UpdateAccountDetailsActivity)
            et_rounting_no.requestFocus()
            return false
        }
        if (rounting_no.trim().length < 9) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_rounting_9_digit)), this@UpdateAccountDetailsActivity)
            et_rounting_no.requestFocus()
            return false
        }

        val et_first_name = findViewById<AppCompatEditText>(R.id.et_first_name)
        val first_name = et_first_name.text.toString()
        if (TextUtils.isEmpty(first_name.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_first_name)), this@UpdateAccountDetailsActivity)
            et_first_name.requestFocus()
            return false
        }
        val et_last_name = findViewById<AppCompatEditText>(R.id.et_last_name)
        val last_name = et_last_name.text.toString()
        if (TextUtils.isEmpty(last_name.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_last_name)), this@UpdateAccountDetailsActivity)
            et_last_name.requestFocus()
            return false
        }
        val et_dob = findViewById<AppCompatEditText>(R.id.et_dob)
        val dob = et_dob.text.toString()
        if (TextUtils.isEmpty(dob.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_dob)), this@UpdateAccountDetailsActivity)
            et_dob.requestFocus()
            return false
        }
        val et_ssn_no = findViewById<AppCompatEditText>(R.id.et_ssn_no)
        val ssn_no = et_ssn_no.text.toString()
        if (TextUtils.isEmpty(ssn_no.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_ssn)), this@UpdateAccountDetailsActivity)
            et_ssn_no.requestFocus()
            return false
        }
        if (ssn_no.trim().length < 4) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.ssn_should_be_4_digit)), this@UpdateAccountDetailsActivity)
            et_ssn_no.requestFocus()
            return false
        }
        val tv_current_location = findViewById<AppCompatEditText>(R.id.tv_current_location)
        val current_location = tv_current_location.text.toString()
        if (TextUtils.isEmpty(current_location.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_address)), this@UpdateAccountDetailsActivity)
            tv_current_location.requestFocus()
            return false
        }
        val et_city = findViewById<AppCompatEditText>(R.id.et_city)
        val city = et_city.text.toString()
        if (TextUtils.isEmpty(city.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_city)), this@UpdateAccountDetailsActivity)
            et_city.requestFocus()
            return false
        }
        val et_state = findViewById<AppCompatEditText>(R.id.et_state)
        val state = et_state.text.toString()
        if (TextUtils.isEmpty(state.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_please_enter_state)), this@UpdateAccountDetailsActivity)
            et_state.requestFocus()
            return false
        }
        val et_zip_code = findViewById<AppCompatEditText>(R.id.et_zip_code)
        val zip_code = et_zip_code.text.toString()
        if (TextUtils.isEmpty(zip_code.trim())) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_pincode)), this@UpdateAccountDetailsActivity)
            et_zip_code.requestFocus()
            return false
        }
        if (zip_code.trim().length < 5) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_enter_pincode_5_digit)), this@UpdateAccountDetailsActivity)
            return false
        }
        // The document is required even when the form was prefilled from the server.
        if (imagePath == "") {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_upload_doc)), this@UpdateAccountDetailsActivity)
            return false
        }
        // Only paths ending in ".jpg" pass, so a gallery file ending in ".jpeg" or ".png" is
        // rejected, even though updateBankDetail would upload it.
        if (!imagePath.endsWith(".jpg")) {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.val_upload_doc_should_be_jpg)), this@UpdateAccountDetailsActivity)
            return false
        }
        return true
    }


    /**
     * Only RESULT_OK results are handled. Cancelled pickers leave the form as it was. The request
     * code then picks which picker's data goes into the form or into imagePath.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AppConstants.REQUEST_CAPTURE_IMAGE) {
                if (tempFile.exists()) {
                    rel_photos.visibility = View.VISIBLE
                    // The camera path comes from a file URI of tempFile, so it ends with whatever
                    // name captureCamera chose.
                    imagePath = Uri.fromFile(tempFile).path!!
                    Glide.with(this@UpdateAccountDetailsActivity).load(tempFile).into(sdv_photos)
                } else {
                    rel_photos.visibility = View.GONE
                    println("temp file is null or does not exist")
                }
            } else if (requestCode == AppConstants.PICK_IMAGE_FROM_GALLERY) {
                if (data!!.data != null) {
                    val mImageURI = data.data
                    rel_photos.visibility = View.VISIBLE
                    // This local tempFile shadows the field of the same name, so the camera's file
                    // is left unchanged.
                    val tempFile = File(getRealPathFromURI(mImageURI!!))
                    Glide.with(this).load(tempFile).into(sdv_photos)
                    imagePath = tempFile.absolutePath
                } else {
                    rel_photos.visibility = View.GONE
                }

            } else if (requestCode == successGetCountryCode) {
                if (resultCode == Activity.RESULT_OK) {

                    // The country field gets the short name, which is what the Stripe token call
                    // later sends as the country.
                    val shortName = data!!.getStringExtra("send_country_short_name")
                    val currencyName = data.getStringExtra("send_currency_name")

                    et_country_name.setText(shortName)
                    et_currency_name.setText(currencyName)
                }
            } else if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
                // Only the place ID is used here. The address fields are filled when the place
                // details request answers.
                val place = Autocomplete.getPlaceFromIntent(data!!)
                val placeId: String = place.id!!
                callToFetchAddressWS(placeId)
            }

        }
    }

    /**
     * Turns a content URI into a file path by reading the MediaStore DATA column of the first row.
     * When the query returns no cursor, it falls back to the URI's own path.
     */
    private fun getRealPathFromURI(contentUri: Uri): String {
        val cursor = contentResolver.query(contentUri, null, null, null, null)
        return if (cursor == null) {
            contentUri.path!!
        } else {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val path = cursor.getString(idx)
            cursor.close()
            path
        }
    }

    /**
     * Shows a progress dialog and sends the multipart request on the IO scheduler. The result is
     * handled on the main thread, and an error dismisses the dialog and shows a generic message.
     */
    private fun updateBankDetailsWS() {
        if (Connectivity.isConnected(this@UpdateAccountDetailsActivity)) {
            KneebuUtils.showProgressDialog(this@UpdateAccountDetailsActivity, this@UpdateAccountDetailsActivity, true)
            // BankUpdateConsumer dismisses the progress dialog and, on status 200, returns RESULT_OK.
            this.updateBankDetail().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(BankUpdateConsumer()) { throwable ->
                KneebuUtils.dismissProgressDialog()
                Log.e("error", throwable.toString())
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.something_went_wrong)), this@UpdateAccountDetailsActivity)
            }

        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.err_network_response)), this@UpdateAccountDetailsActivity)

        }
    }

    /**
     * On success, marks the stored user as having bank details that are not yet approved, saves
     * that user, clears show_bg_check_msg_dialog and shows the server's message in a dialog that
     * can't be cancelled. Any other status shows the server's message in a snackbar.
     */
    private inner class BankUpdateConsumer : Consumer<CommonModel> {
        override fun accept(t: CommonModel?) {
            if (null != t)
                if (t.status == AppConstants.SUCCESS) {
                    KneebuUtils.dismissProgressDialog()
                    val userData: SignUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
                    // With the flag at "1", the next visit to this screen prefills the form
                    // through getBankDetailsWS.
                    userData.stripe_bank_flag = "1"
                    userData.stripe_bank_approved = "0"
                    KneebuProviderApplication.loginUser(userData, sharedPreferences, true)
                    KneebuProviderApplication.getPref().edit().putBoolean("show_bg_check_msg_dialog",false)
                        .apply()
                    val dialog=AlertDialog.Builder(this@UpdateAccountDetailsActivity,R.style.AlertDialogStyle).create()
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setMessage(t.message)
                    dialog.setCancelable(false)
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(this@UpdateAccountDetailsActivity,
                        getString(R.string.ok)),object : DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // The result is set before leaving, so the caller gets RESULT_OK only
                            // after the user taps OK.
                            this@UpdateAccountDetailsActivity.setResult(Activity.RESULT_OK)
                            dialog.dismiss()
                            this@UpdateAccountDetailsActivity.onBackPressed()
                        }
                    })
                    dialog.show()
                    val window=dialog.window
                    if(window!=null){
                        // The width is set after show(), because the window's layout is applied
                        // once the dialog is shown. For example, a 1080 px wide screen gives a 972
                        // px wide dialog.
                        window.setLayout((KneebuUtils.getScreenWidth(this@UpdateAccountDetailsActivity)* 0.9f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                } else {
                    KneebuUtils.dismissProgressDialog()
                    KneebuUtils.showSnackBar(t.message, this@UpdateAccountDetailsActivity)
                }
        }
    }

    /**
     * Builds the form body that updateBankDetailsWS sends. It includes the document image when
     * imagePath is set, the Stripe token, the date of birth converted from dd/MM/yyyy to
     * yyyy-MM-dd, the address and name fields, the device IP and the last four SSN digits.
     */
    private fun updateBankDetail(): Observable<CommonModel> {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (!TextUtils.isEmpty(imagePath)) {
            // Integer division rounds down, so any file under 2 MiB passes. For example, 1,900,000
            // bytes gives 1855 then 1 and is sent as is, while 2,200,000 bytes gives 2148 then 2
            // and is compressed first.
            if (File(imagePath).length() / 1024 / 1024 <= 1) { //less than 1 MB then
                builder.addFormDataPart("document", "profileImage", AppConstants.getRequestBody(File(imagePath), imagePath))
            } else {
                val filePath = KneebuUtils.compressImage(imagePath, this@UpdateAccountDetailsActivity)
                builder.addFormDataPart("document", "profileImage", AppConstants.getRequestBody(File(filePath), filePath))
            }
        }
        // Sent as an empty string if no token has been obtained, which the save flow avoids by
        // uploading only from the token success callback.
        builder.addFormDataPart("bank_token", bankAccToken)
        builder.addFormDataPart("dob", KneebuUtils.convertDateFormat("dd/MM/yyyy", "yyyy-MM-dd", et_dob.text.toString().trim()))
        builder.addFormDataPart("city", et_city.text.toString().trim())
        builder.addFormDataPart("state", et_state.text.toString().trim())
        builder.addFormDataPart("postcode", et_zip_code.text.toString().trim())
        builder.addFormDataPart("address", tv_current_location.text.toString().trim())
        builder.addFormDataPart("first_name", et_first_name.text.toString().trim())
        builder.addFormDataPart("last_name", et_last_name.text.toString().trim())
        builder.addFormDataPart("ip", KneebuUtils.getDeviceIPAdd(this))
        builder.addFormDataPart("ssn_last_4", et_ssn_no.text.toString().trim())

        val apiServiceInterface = APIServices().apiInterface
        val body = builder.build()

        return apiServiceInterface.updateBankDetails(body)
    }

    /**
     * The toolbar home item hides the keyboard and closes the screen, like the back arrow does.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                KneebuUtils.hideKeyboard(this@UpdateAccountDetailsActivity, btn_save_account_detail)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Requests place details for the ID from autocomplete. On status OK it resets city, state and
     * postal code, then fills them from the address components, keeping only the first
     * comma-separated part of the formatted address as the street line.
     */
    private fun callToFetchAddressWS(placeid: String) {
        if (Connectivity.isConnected(this)) {
            this.getAddressJson(placeid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ googlePlaceApiModel ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) if (isDestroyed) return@subscribe

                if (googlePlaceApiModel != null) {
                    if (googlePlaceApiModel.status == "OK") {
                        city = ""
                        state = ""
                        postalCode = ""

                        // For example, "12 Main St, Springfield, IL 62701, USA" becomes "12 Main
                        // St".
                        val addressToShow = googlePlaceApiModel.result.formatted_address.split(",")[0]
                        val addressComponentList = googlePlaceApiModel.result.address_components
                        for (addressComponent in addressComponentList) {
                            // Only each component's first type is matched. A component whose first
                            // type is something else, or a missing one, leaves the matching value
                            // empty, and that empty value is written into its field.
                            when (addressComponent.types[0]) {
                                "locality" -> city = addressComponent.long_name
                                "administrative_area_level_1" -> {
                                    state = addressComponent.long_name
                                    stateAbbreviation = addressComponent.short_name
                                }
                                "postal_code" -> postalCode = addressComponent.long_name
                                "country" -> country = addressComponent.long_name
                            }
                        }

                        tv_current_location.setText(addressToShow)
                        et_city.setText(city)
                        et_state.setText(state)
                        et_zip_code.setText(postalCode)
                    } else {
                        // On a non-OK status the form fields are left as they were. Only the
                        // abbreviation is cleared.
                        stateAbbreviation = ""
                    }
                }
            }) { throwable ->
                KneebuUtils.dismissProgressDialog()
                Log.e("error", throwable.toString())
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.something_went_wrong)), this@UpdateAccountDetailsActivity)
            }

        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.err_network_response)), this@UpdateAccountDetailsActivity)

        }

    }


    /**
     * Uses the same key as Places.initialize in openLocationSearchActivity.
     */
    private fun getAddressJson(placeid: String): Observable<GooglePlaceApiModel> {
        return APIServices().googleInterface.getAddressJson(placeid, "YOUR_GOOGLE_API_KEY")
    }


    /**
     * Fetches the saved bank details and writes them into the form. The account number, SSN and
     * document are never filled, so the user must enter them again before isValidate passes.
     */
    private fun getBankDetailsWS() {
        if (Connectivity.isConnected(this@UpdateAccountDetailsActivity)) {
            KneebuUtils.showProgressDialog(this@UpdateAccountDetailsActivity, this@UpdateAccountDetailsActivity, true)
            this.getBankDetail().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ getBankDetailsModel ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) if (isDestroyed) return@subscribe

                if (getBankDetailsModel != null) {
                    if (getBankDetailsModel.status == AppConstants.SUCCESS) {
                        KneebuUtils.dismissProgressDialog()
                        et_bank_name.setText(getBankDetailsModel.data.bank_name)
                        et_country_name.setText(getBankDetailsModel.data.country)
                        et_currency_name.setText(getBankDetailsModel.data.currency)
                        et_rounting_no.setText(getBankDetailsModel.data.routing_number)
                        et_first_name.setText(getBankDetailsModel.data.first_name)
                        et_last_name.setText(getBankDetailsModel.data.last_name)
                        tv_current_location.setText(getBankDetailsModel.data.line1)
                        et_zip_code.setText(getBankDetailsModel.data.postal_code)
                        et_city.setText(getBankDetailsModel.data.city)
                        et_state.setText(getBankDetailsModel.data.state)
                        // The date of birth is built from the day, month and year values through
                        // the set_dob format string.
                        et_dob.setText(String.format(getString(R.string.set_dob), getBankDetailsModel.data.day, getBankDetailsModel.data.month, getBankDetailsModel.data.year))

                    } else {
                        KneebuUtils.dismissProgressDialog()
                        KneebuUtils.showSnackBar(getBankDetailsModel.message, this@UpdateAccountDetailsActivity)
                    }

                }
            }) { throwable ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed) {
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.something_went_wrong)), this@UpdateAccountDetailsActivity)
                }
            }

        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@UpdateAccountDetailsActivity, getString(R.string.err_network_response)), this@UpdateAccountDetailsActivity)

        }

    }

    /**
     * A new APIServices is created for each call, as updateBankDetail does too.
     */
    private fun getBankDetail(): Observable<GetBankDetailsModel> {
        val apiServiceInterface = APIServices().apiInterface
        return apiServiceInterface.getBankDetails()
    }

}

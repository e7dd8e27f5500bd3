/*
 * Collects a provider's bank account, identity and address details, plus a photographed or picked
 * document image, and posts them as one multipart form to the server. onCreate wires the form so
 * that the country picker, the Places autocomplete and the upload link each start another screen,
 * and onActivityResult routes their results by request code into the fields or into imagePath.
 * Picking an address runs a second lookup by place id, which fills the address, city, state and
 * zip fields. isValidate checks the fields in a fixed order, and addBankDetailsWS sends the form
 * that addBankDetail builds; on success the stored user is updated and the task restarts at
 * DrawerActivity. The screen registers on GlobalBus in onCreate, unregisters in onDestroy, and
 * relabels its views when a language refresh message arrives.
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
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.makeramen.roundedimageview.RoundedImageView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.custom_dialogs.KneebuBankInfoDialog
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.GooglePlaceApiModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.ImageCompression
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.MediaHelper
import com.welletix.provider.utils.PermissionDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import okhttp3.MultipartBody
import org.greenrobot.eventbus.Subscribe

class AccountDetailActivity : BaseActivity() {

    private lateinit var mediaHelpers: MediaHelper
    /**
     * Holds the camera output file from camera(). It stays unset until the first capture, so any
     * reader must run after a capture result or check isInitialized, as onSaveInstanceState does.
     */
    private lateinit var tempFile: File
    /**
     * Created only when storage permission is permanently declined. The two listener fields
     * further down dismiss it, so they must not fire before it exists.
     */
    private lateinit var permissionDialog: PermissionDialog
    private lateinit var imageCompression: ImageCompression
    /**
     * Opened on "pref_user" in onCreate and passed to loginUser after a successful save. The skip
     * and success paths write their flags to KneebuProviderApplication.getPref() instead.
     */
    private lateinit var sharedPreferences: SharedPreferences

    internal var fromDateMilliSecond: Long = 0
    internal lateinit var datePickerDialog: DatePickerDialog
    /**
     * Year, zero-based month and day of the date held in c, filled by getCurrentTimeDate. They are
     * internal, so other code in the module can read them.
     */
    internal var mYear: Int = 0
    internal var mMonth: Int = 0
    internal var mDay: Int = 0
    /**
     * Request codes compared in onActivityResult's if-else chain. Each must differ from the other
     * and from AppConstants.REQUEST_CAPTURE_IMAGE and PICK_IMAGE_FROM_GALLERY, because the first
     * equal branch wins.
     */
    private var successGetCountryCode = 12
    private var PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
    /**
     * Path of the chosen document; the empty string means none. It is set by the camera and
     * gallery results, cleared by the cancel icon, and checked by isValidate for presence and a
     * .jpg ending before addBankDetail uploads it.
     */
    private var imagePath: String = ""
    internal lateinit var dateFrom: Date
    /**
     * Assigned once in init when the activity object is constructed, so it holds that moment and
     * not the time of a later tap.
     */
    private val c: Calendar
    /**
     * Address parts written by callToFetchAddressWS. city, state and postalCode are cleared at the
     * start of each OK response, stateAbbreviation only on a non-OK response, and country is never
     * cleared.
     */
    private var city = ""
    private var state = ""
    private var postalCode = ""
    private var stateAbbreviation = ""
    private var country = ""
    /**
     * Sent as bank_token by addBankDetail. Because it is lateinit, it must be assigned before a
     * save; reading it while unset throws UninitializedPropertyAccessException.
     */
    internal lateinit var bankAccToken: String
    /**
     * Uptime in milliseconds of the last tap on the address field, used by the one-second tap
     * filter. Starting at 0 lets the first tap through.
     */
    private var mLastClickTime: Long = 0

    init {
        c = Calendar.getInstance()

    }

    /**
     * Builds the screen in a set order: helpers and preferences first, then the tempFile restore,
     * bus registration and labels, then each click handler, and finally the clickable upload
     * label.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_acc_details)

        mediaHelpers = MediaHelper(this)
        imageCompression = ImageCompression(this)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // A screen recreated while the camera was open gets back the file the camera writes to.
        savedInstanceState?.getString("temp_file")?.let { tempFile = File(it) }

        // Registered here and unregistered in onDestroy, so message receives language refresh
        // events for the whole life of the screen.
        GlobalBus.getBus().register(this)

        val btn_save_account_detail: AppCompatButton = findViewById(R.id.btn_save_account_detail)
        KneebuUtils.hideKeyboard(this@AccountDetailActivity,btn_save_account_detail)
        // Sets every label, hint and button text. message calls it again after a language refresh.
        initView()

        findViewById<AppCompatImageView>(R.id.iv_back_arrow).setOnClickListener {
            val btn_save_account_detail: AppCompatButton = findViewById(R.id.btn_save_account_detail)
            KneebuUtils.hideKeyboard(this@AccountDetailActivity,btn_save_account_detail)
            // Only hides the keyboard and closes; nothing typed into the form is kept.
            finish()
        }
        findViewById<AppCompatTextView>(R.id.common_toolbar_title).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.setup_acc_detail))

        // The info icon is made visible here and opens the bank information dialog on tap.
        findViewById<AppCompatImageView>(R.id.iv_show_account_details).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.iv_show_account_details).setOnClickListener{
            KneebuBankInfoDialog(this,this).showDialog()
        }

        findViewById<AppCompatEditText>(R.id.et_country_name).setOnClickListener {
            // The result comes back under successGetCountryCode and fills both the country and the
            // currency fields.
            startActivityForResult(Intent(this@AccountDetailActivity, CountryCodeActivity::class.java), successGetCountryCode)
        }

        // Disabled so that the currency can only come from the country picker result.
        findViewById<AppCompatEditText>(R.id.et_currency_name).isEnabled = false
        // Loads mYear, mMonth and mDay before the date field's click listener is attached.
        getCurrentTimeDate()
        findViewById<AppCompatEditText>(R.id.et_dob).setOnClickListener(DobClickListener(this))

        findViewById<AppCompatImageView>(R.id.iv_cancel).setOnClickListener {
            // Hiding the preview and clearing imagePath together makes isValidate report a missing
            // document again.
            findViewById<RelativeLayout>(R.id.rel_photos).visibility = View.GONE
            imagePath = ""
        }

        findViewById<RoundedImageView>(R.id.sdv_photos).setOnClickListener {
            val intent = Intent(this@AccountDetailActivity, ViewChatImageActivity::class.java)
            // Passes imagePath under the image_url key. Here it holds a local file path, not a web
            // address.
            intent.putExtra("image_url", imagePath)
            startActivity(intent)
        }

        findViewById<AppCompatTextView>(R.id.txt_skip).setOnClickListener {
            // Skipping writes the same two signup flags as a successful save, plus is_log_off
            // false. It sends nothing and does not touch stripe_bank_flag.
            val pref = KneebuProviderApplication.getPref()
            pref.edit().putBoolean("check_user_via_signup",true).apply()
            pref.edit().putBoolean("show_bg_check_msg_dialog",true).apply()
            pref.edit().putBoolean("is_log_off",false).apply()
            val intent = Intent(this@AccountDetailActivity, DrawerActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes this screen and everything below it, so
            // the back button cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        findViewById<AppCompatButton>(R.id.btn_save_account_detail).setOnClickListener(SaveClickListener(this))

        findViewById<AppCompatEditText>(R.id.tv_current_location).setOnClickListener {
            // ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                openLocationSearchActivity()
            }
            // Updated on every tap, including ignored ones. With taps 1500, 1900 and 2500 ms after
            // a first tap, only the first tap and the 1500 tap open the search: 1900 comes 400 ms
            // after 1500, and 2500 comes 600 ms after 1900.
            mLastClickTime = SystemClock.elapsedRealtime()
        }

        val spannableString = SpannableString(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.upload_doc)))

        findViewById<AppCompatTextView>(R.id.txt_upload_doc).movementMethod = LinkMovementMethod.getInstance()
        findViewById<AppCompatTextView>(R.id.txt_upload_doc).setText(spannableString, TextView.BufferType.SPANNABLE)

        // The text is read back as Spannable, which setText with BufferType.SPANNABLE allows, so
        // spans can be added after the text is set.
        val spans = findViewById<AppCompatTextView>(R.id.txt_upload_doc).text as Spannable

        val clickableSpanOne = object:ClickableSpan(){
            override fun onClick(widget: View) {
                setStoragePermission()
            }
        }

        // The index of a string within itself is 0. Both spans therefore cover the whole label,
        // and a tap anywhere on it starts the storage permission request.
        val start = spannableString.indexOf(spannableString.toString())
        spans.setSpan(UnderlineSpan(), start, start + spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spans.setSpan(clickableSpanOne, start, start + spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    }
    private fun getCurrentTimeDate() {
        mYear = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so for 25 December mMonth is 11 while mDay is 25.
        mMonth = c.get(Calendar.MONTH)
        mDay = c.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Asks for storage access with request code 110 and the msg_allow_storage rationale. A grant
     * leads to selectImage, a denial to a snackbar, and a permanent decline to a PermissionDialog
     * built with the OK and cancel listener fields.
     */
    private fun setStoragePermission() {

        val permissionCallbacks = object : EasyPermissions.PermissionCallbacks {

            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                selectImage()
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                KneebuUtils.showSnackBar("Permission denied",this@AccountDetailActivity)
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                // permission denied for good: offer to open the app settings
                permissionDialog = PermissionDialog(this@AccountDetailActivity, onOkClickListener, onCancelClickListener,
                        KneebuUtils.getString(this@AccountDetailActivity,  resources.getString(R.string.msg_permanent_denied_profile_permission_storage)),
                        resources.getString(R.string.app_name))
            }

        }
        val msgStorage = KneebuUtils.getString(this, resources.getString(R.string.msg_allow_storage))
        EasyPermissions.requestPermissions(this, permissionCallbacks,
                msgStorage,
                110, Manifest.permission_group.STORAGE)
    }

    /**
     * Offers camera, gallery and cancel in that order. The item index from setItems picks the
     * action, so reordering the options means changing the index checks too.
     */
    private fun selectImage() {
        val options = arrayOf<CharSequence>(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.lbl_take_image_with_camera)), KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.lbl_choose_photo)), KneebuUtils.getString(this@AccountDetailActivity ,getString(R.string.lbl_cancel)))
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle)
        alertDialog.setTitle(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.lbl_select_option)))
        alertDialog.setItems(options) { dialog, item ->
            if (item == 0) {
                camera()
            } else if (item == 1) {

                val pickIntent = Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                pickIntent.type = "image/*"

                // The chooser result still arrives under PICK_IMAGE_FROM_GALLERY, because the
                // request code belongs to the startActivityForResult call.
                val chooserIntent = Intent.createChooser(pickIntent, "Picture")

                startActivityForResult(chooserIntent, AppConstants.PICK_IMAGE_FROM_GALLERY)

            } else if (item == 2) {
                dialog.dismiss()
            }
        }
        alertDialog.show()
    }

    private fun camera() {
        // Keeps the File returned by captureCamera so that the capture result can test it with
        // exists(). The request code passed here is the one onActivityResult checks.
        tempFile = mediaHelpers.captureCamera(AppConstants.REQUEST_CAPTURE_IMAGE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the path only once camera() has assigned tempFile, since reading an unset
        // lateinit throws. onCreate reads it back under the same "temp_file" key.
        if (::tempFile.isInitialized) outState.putString("temp_file", tempFile.path)
    }

    /**
     * for location search activity
     */
    private fun openLocationSearchActivity() {
        // Places must be initialized in the process before createClient and the autocomplete
        // intent are used. The check skips repeat initialization on later taps.
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, "YOUR_GOOGLE_PLACES_API_KEY")
        }
        // Create a new Places client instance.
        val placesClient = Places.createClient(this@AccountDetailActivity)

        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        val fields = Arrays.asList(Place.Field.ID, Place.Field.NAME)


        // Start the autocomplete intent.
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this@AccountDetailActivity)
        // Only the place id is used afterwards. onActivityResult hands it to callToFetchAddressWS,
        // which fetches the full address separately.
        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
    }

    /**
     * Both listeners are field initializers that read permissionDialog only when clicked. They run
     * only after onPermissionsPermanentlyDeclined has assigned it.
     */
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> permissionDialog.dismiss() }
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(this@AccountDetailActivity)
    }

    /**
     * Checks the fields top to bottom and stops at the first failure, showing its message and
     * usually focusing that field. It returns true only when every check passes. Text is trimmed
     * first, so a field of spaces counts as empty.
     */
    internal fun isValidate(): Boolean {
        when {
            findViewById<AppCompatEditText>(R.id.et_country_name).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_select_country)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_country_name).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_currency_name).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_currency)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_currency_name).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_bank_name).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_bank_name)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_bank_name).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_bank_acc_no).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_bank_acc_no)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_bank_acc_no).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_rounting_no).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_routing_no)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_rounting_no).requestFocus()
                return false
            }
            // Only a minimum length is checked: 12345678 fails and 123456789 passes.
            findViewById<AppCompatEditText>(R.id.et_rounting_no).text.toString().trim().length < 9 -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_rounting_9_digit)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_rounting_no).requestFocus()
                return false
            }

            findViewById<AppCompatEditText>(R.id.et_first_name).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_first_name)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_first_name).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_last_name).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_last_name)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_last_name).requestFocus()
                return false
            }

            findViewById<AppCompatEditText>(R.id.et_dob).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_dob)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_dob).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_ssn_no).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_ssn)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_ssn_no).requestFocus()
                return false
            }
            // After trimming, at least 4 characters are required, so 123 fails.
            findViewById<AppCompatEditText>(R.id.et_ssn_no).text.toString().trim().length<4 -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.ssn_should_be_4_digit)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_ssn_no).requestFocus()
                return false
            }

            findViewById<AppCompatEditText>(R.id.tv_current_location).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_address)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.tv_current_location).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_city).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_city)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_city).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_state).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_please_enter_state)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_state).requestFocus()
                return false
            }
            findViewById<AppCompatEditText>(R.id.et_zip_code).text.toString().trim().isEmpty() -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_pincode)), this@AccountDetailActivity)
                findViewById<AppCompatEditText>(R.id.et_zip_code).requestFocus()
                return false
            }
            // At least 5 characters are required, so 1234 fails and 12345 passes.
            findViewById<AppCompatEditText>(R.id.et_zip_code).text.toString().trim().length<5 -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_enter_pincode_5_digit)), this@AccountDetailActivity)
                return false
            }
            // The document checks come last and move focus nowhere, because the document has no
            // input field.
            imagePath == "" -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_upload_doc)), this@AccountDetailActivity)
                return false
            }
            // The test is exact and case-sensitive: scan.jpg passes, while scan.JPG and scan.jpeg
            // are rejected.
            !imagePath.endsWith(".jpg") -> {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.val_upload_doc_should_be_jpg)), this@AccountDetailActivity)
                return false
            }
        }
        return true
    }

    /**
     * Dispatches by request code, but only for RESULT_OK. A cancelled camera, gallery, country or
     * place screen leaves the form as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("onaxctivity resulet","ok")
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == AppConstants.REQUEST_CAPTURE_IMAGE) {

                // exists() decides whether the preview is shown and imagePath is set. Without the
                // file, imagePath keeps its earlier value.
                if (tempFile.exists()) {

                    findViewById<RelativeLayout>(R.id.rel_photos).visibility = View.VISIBLE
                    // Uri.fromFile(...).path is the file's own path. The fallback "" is what
                    // isValidate treats as no document.
                    imagePath = Uri.fromFile(tempFile).path ?: ""
                    Glide.with(this@AccountDetailActivity).load(tempFile).into(findViewById<RoundedImageView>(R.id.sdv_photos))

                } else {
                    findViewById<RelativeLayout>(R.id.rel_photos).visibility = View.GONE
                    println("temp file is null or does not exist")
                }


            } else if (requestCode == AppConstants.PICK_IMAGE_FROM_GALLERY) {

                // data is forced non-null here. A pick result without a Uri hides the preview and
                // leaves imagePath unchanged.
                if (data!!.data != null) {
                    val mImageUri = data.data
                    if (mImageUri != null) {
                        findViewById<RelativeLayout>(R.id.rel_photos).visibility = View.VISIBLE
                    }
                    // The content Uri is turned into a file path, so the camera and gallery
                    // sources share the same File-based preview and upload.
                    val destinationPath = getRealPathFromURI(mImageUri!!)
                    val file = File(destinationPath)
                    Glide.with(this).load(file) .into(findViewById<RoundedImageView>(R.id.sdv_photos))
                    if (data.data!=null){
                        imagePath = file.absolutePath
                    }

                } else {

                    findViewById<RelativeLayout>(R.id.rel_photos).visibility = View.GONE
                }

            } else if (requestCode == successGetCountryCode) {
                if (resultCode==Activity.RESULT_OK){
                    // The picker returns a short country name and its currency. Both overwrite the
                    // fields, including the disabled currency field.
                    val countryName = data!!.getStringExtra("send_country_short_name")
                    val currency = data.getStringExtra("send_currency_name")
                    findViewById<AppCompatEditText>(R.id.et_country_name).setText(countryName)
                    findViewById<AppCompatEditText>(R.id.et_currency_name).setText(currency)
                }
            }  else if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
                // place.id is forced non-null and then handed to the details lookup that fills the
                // address fields.
                val place = Autocomplete.getPlaceFromIntent(data!!)
                val placeId = place.id!!
                callToFetchAddressWS(placeId)
            }
        }
    }

    /**
     * Returns the file path for a content Uri. Without a cursor the Uri's own path is used;
     * otherwise the first row's DATA column is read, and an empty result or a missing or null DATA
     * column also falls back to the Uri's own path.
     */
    private fun getRealPathFromURI(contentURI: Uri): String {
        val result: String
        // A null projection returns all columns, so the DATA column can be looked up by name
        // below.
        val cursor = contentResolver.query(contentURI, null, null, null, null)
        if (cursor == null) {
            result = contentURI.path!!
        } else {
            val hasRow = cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            result = (if (hasRow && idx >= 0) cursor.getString(idx) else null) ?: contentURI.path!!
            // The cursor is closed after the value is read, on both the row and the no-row paths.
            cursor.close()
        }
        return result
    }

    /**
     * Checks connectivity, shows a progress dialog and subscribes to addBankDetail on the io
     * scheduler, handling the reply on the main thread. addBankDetail itself runs on the calling
     * thread, so any compression happens before subscribeOn takes effect. Without a connection,
     * only the network error snackbar appears and no form is built.
     */
    internal fun addBankDetailsWS() {
        if (Connectivity.isConnected(this@AccountDetailActivity)) {
            KneebuUtils.showProgressDialog(this@AccountDetailActivity,this@AccountDetailActivity,false)
            addBankDetail()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    Consumer { commonModel ->

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                            // cannot do UI task anymore
                            return@Consumer
                        }
                        // On SUCCESS the dialog is dismissed, the two signup flags are written,
                        // stripe_bank_flag becomes "1" on the stored user, which is passed back to
                        // loginUser, and the task restarts at DrawerActivity. Any other status
                        // shows the server's message.
                        if (commonModel != null) {
                            if (commonModel.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                val pref = KneebuProviderApplication.getPref()
                                pref.edit().putBoolean("check_user_via_signup",true).apply()
                                pref.edit().putBoolean("show_bg_check_msg_dialog",true).apply()
                                val userData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
                                userData.stripe_bank_flag = "1"
                                KneebuProviderApplication.loginUser(userData, sharedPreferences, true)

                                val intent = Intent(this@AccountDetailActivity, DrawerActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(commonModel.message, this@AccountDetailActivity)
                            }
                        }
                    }, Consumer { throwable ->
                KneebuUtils.dismissProgressDialog()
                // Any error from the request lands here. The dialog is closed and a generic
                // message is shown instead of the error text.
                Log.e("error", throwable.toString())
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity, getString(R.string.something_went_wrong)), this@AccountDetailActivity)

            })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity, getString(R.string.err_network_response)), this@AccountDetailActivity)
        }
    }

    /**
     * Builds the multipart form from the current field values. Because it reads the views, it must
     * be called on the main thread, and it reads bankAccToken, which must already be set.
     */
    private fun addBankDetail(): Observable<CommonModel> {

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        if (!TextUtils.isEmpty(imagePath)) {

            // Integer division floors to whole mebibytes. A file of 2,000,000 bytes gives 1953 and
            // then 1, so it is sent as it is; compression starts at 2,097,152 bytes, which gives
            // 2.
            val file_size = File(imagePath).length() / 1024 / 1024

            // documents larger than 1 MB are compressed before upload
            if (file_size <= 1) {
                // The part is named document and given the fixed file name profileImage, whatever
                // the source.
                builder.addFormDataPart("document", "profileImage", AppConstants.getRequestBody(File(imagePath), imagePath))
            } else {
                // compressImage returns a separate path, and imagePath itself is not reassigned,
                // so a later retry starts from the original file again.
                var compressedImagePath = KneebuUtils.compressImage(imagePath, this@AccountDetailActivity)
                builder.addFormDataPart("document", "profileImage", AppConstants.getRequestBody(File(compressedImagePath), compressedImagePath)) }
        }

        builder.addFormDataPart("bank_token", bankAccToken)
        // The date is shown as MM/dd/yyyy and sent as yyyy-MM-dd, for example 12/25/1990 becomes
        // 1990-12-25.
        builder.addFormDataPart("dob", KneebuUtils.convertDateFormat("MM/dd/yyyy", "yyyy-MM-dd", findViewById<AppCompatEditText>(R.id.et_dob).text.toString().trim()))
        builder.addFormDataPart("city", findViewById<AppCompatEditText>(R.id.et_city).text.toString().trim())
        builder.addFormDataPart("state", findViewById<AppCompatEditText>(R.id.et_state).text.toString().trim())
        builder.addFormDataPart("postcode", findViewById<AppCompatEditText>(R.id.et_zip_code).text.toString().trim())
        builder.addFormDataPart("address", findViewById<AppCompatEditText>(R.id.tv_current_location).text.toString().trim())
        builder.addFormDataPart("first_name", findViewById<AppCompatEditText>(R.id.et_first_name).text.toString().trim())
        builder.addFormDataPart("last_name", findViewById<AppCompatEditText>(R.id.et_last_name).text.toString().trim())
        builder.addFormDataPart("ip", KneebuUtils.getDeviceIPAdd(this@AccountDetailActivity))
        builder.addFormDataPart("ssn_last_4", findViewById<AppCompatEditText>(R.id.et_ssn_no).text.toString().trim())

        val apiService = APIServices().getApiInterface()
        val requestBody: MultipartBody = builder.build()
        // Returns the Observable from addBankDetails; addBankDetailsWS subscribes to it and
        // handles the reply.
        return apiService.addBankDetails(requestBody)
    }

    /**
     * When an action bar exists, sets it to show only a back arrow with no title. Presses on that
     * arrow reach onOptionsItemSelected as android.R.id.home.
     */
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The up arrow hides the keyboard and closes, like the toolbar back icon. super still runs
        // afterwards.
        if (item.itemId == android.R.id.home) {
           val btn_save_account_detail: AppCompatButton = findViewById(R.id.btn_save_account_detail)
            KneebuUtils.hideKeyboard(this@AccountDetailActivity,btn_save_account_detail)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs only when connected. The place details reply fills the address, city, state and zip
     * fields on the main thread, and a destroyed screen ignores the reply.
     */
    private fun callToFetchAddressWS(placeId: String) {
        if (Connectivity.isConnected(this@AccountDetailActivity)) {
            getAddressJson(placeId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { getPlaceAddressResponse ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                            // cannot do UI task anymore
                            return@Consumer
                        }
                        if (getPlaceAddressResponse != null) {
                            // Any status other than OK leaves the fields as they are and clears
                            // only stateAbbreviation.
                            if (getPlaceAddressResponse.status == "OK") {
                                city = ""
                                state = ""
                                postalCode = ""
                                // The address line is the text before the first comma, so a
                                // formatted_address of "A, B, C" gives "A".
                                val addressName = getPlaceAddressResponse.result.formatted_address.split(",")[0]

                                // Only the first entry of each component's types decides its role.
                                // A component whose first type matches none of the four is
                                // skipped, and a later component of the same type overwrites an
                                // earlier one.
                                for (i in getPlaceAddressResponse.result.address_components.indices) {
                                    when {
                                        getPlaceAddressResponse.result.address_components!![i].types!![0] == "postal_code" -> postalCode = getPlaceAddressResponse.result.address_components[i].long_name!!
                                        getPlaceAddressResponse.result.address_components[i].types!![0] == "country" -> country = getPlaceAddressResponse.result.address_components[i].long_name!!
                                        getPlaceAddressResponse.result.address_components[i].types!![0] == "administrative_area_level_1" -> {
                                            state = getPlaceAddressResponse.result.address_components[i].long_name!!
                                            stateAbbreviation = getPlaceAddressResponse.result.address_components[i].short_name!!
                                        }
                                        getPlaceAddressResponse.result.address_components[i].types!![0] == "locality" -> city = getPlaceAddressResponse.result.address_components[i].long_name!!
                                    }
                                }
                                // If no component had a given type, its field gets the empty
                                // string that was reset above.
                                findViewById<AppCompatEditText>(R.id.tv_current_location).setText(addressName)
                                findViewById<AppCompatEditText>(R.id.et_city).setText(city)
                                findViewById<AppCompatEditText>(R.id.et_state).setText(state)
                                findViewById<AppCompatEditText>(R.id.et_zip_code).setText(postalCode)
                            } else {
                                stateAbbreviation = ""
                            }
                        }

                    }, Consumer { throwable ->
                KneebuUtils.dismissProgressDialog()
                Log.e("error", throwable.toString())
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity, getString(R.string.something_went_wrong)), this@AccountDetailActivity)

            })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@AccountDetailActivity, getString(R.string.err_network_response)), this@AccountDetailActivity)

        }
    }

    // Place details for the given place id
    private fun getAddressJson(placeId: String): Observable<GooglePlaceApiModel> {
        // Uses the separate Google interface from APIServices rather than the interface that
        // addBankDetail posts to.
        val googleInterfaceService = APIServices().getGoogleInterface()
        return googleInterfaceService.getAddressJson(placeId, "YOUR_GOOGLE_PLACES_API_KEY")
    }

    /**
     * Every label, hint and button text goes through KneebuUtils.getString, so calling this again
     * after a language change sets the whole form's text anew.
     */
    private fun initView() {
        findViewById<AppCompatTextView>(R.id.txt_country).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.country))
        findViewById<AppCompatEditText>(R.id.et_country_name).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.select_country))
        findViewById<AppCompatTextView>(R.id.txt_currency).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.currency))
        findViewById<AppCompatEditText>(R.id.et_currency_name).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_currency))
        findViewById<AppCompatTextView>(R.id.txt_bank_name).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.bank_name))
        findViewById<AppCompatEditText>(R.id.et_bank_name).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_bank_name))
        findViewById<AppCompatTextView>(R.id.txt_bank_acc_no).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.bank_acc_no_iban))
        findViewById<AppCompatEditText>(R.id.et_bank_acc_no).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_bank_acc_no))
        findViewById<AppCompatTextView>(R.id.txt_rounting_no).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.routing_no))
        findViewById<AppCompatEditText>(R.id.et_rounting_no).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_bank_routing_no))

        findViewById<AppCompatTextView>(R.id.txt_first_name).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.first_name))
        findViewById<AppCompatEditText>(R.id.et_first_name).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_first_name))
        findViewById<AppCompatTextView>(R.id.txt_last_name).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.last_name))
        findViewById<AppCompatEditText>(R.id.et_last_name).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_last_name))
        findViewById<AppCompatTextView>(R.id.name_hint).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.first_name_and_last_name_should_be))

        findViewById<AppCompatTextView>(R.id.txt_dob).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.dob))
        findViewById<AppCompatEditText>(R.id.et_dob).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_dob))
        findViewById<AppCompatTextView>(R.id.txt_ssn).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.last_4_ssn))
        findViewById<AppCompatEditText>(R.id.et_ssn_no).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_ssn))

        findViewById<AppCompatTextView>(R.id.txt_address).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.address))
        findViewById<AppCompatEditText>(R.id.tv_current_location).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_address))
        
        findViewById<AppCompatTextView>(R.id.txt_city).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.city))
        findViewById<AppCompatEditText>(R.id.et_city).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_city))

        findViewById<AppCompatTextView>(R.id.txt_state).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.state))
        findViewById<AppCompatEditText>(R.id.et_state).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.hint_enter_state))

        findViewById<AppCompatTextView>(R.id.txt_zip).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.pin_code))
        findViewById<AppCompatEditText>(R.id.et_zip_code).hint = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.enter_pin_code))

        findViewById<AppCompatTextView>(R.id.txt_upload_doc).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.upload_doc))
        findViewById<AppCompatTextView>(R.id.txt_doc_policy).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.please_attach_a_valid_document))
        findViewById<AppCompatButton>(R.id.btn_save_account_detail).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.sign_up))
        findViewById<AppCompatTextView>(R.id.txt_skip).text = KneebuUtils.getString(this@AccountDetailActivity,getString(R.string.skip))
    }

    /**
     * EventBus calls this for every FragmentActivityMessage while the screen is registered. Only a
     * message equal to the refresh_language text triggers initView.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initView()
        }
    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate. Without it, the bus would keep a reference to
        // this finished screen and keep delivering messages to it.
        super.onDestroy()
        GlobalBus.getBus().unregister(this)
    }
}

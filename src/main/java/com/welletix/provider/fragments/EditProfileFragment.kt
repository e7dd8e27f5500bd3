/*
 * Lets a signed-in provider edit their profile: it fills the form from the stored user and offers
 * pickers for country code, company, address, spoken languages and new profile or ID-document
 * photos. Picker screens and the image cropper report back through onActivityResult, which writes
 * the chosen values into views and into fields such as companyId, userLatitude, imagePath and
 * licenseImagePath. On update, a new ID document is uploaded to S3 first, then a new profile
 * photo, and only then is the multipart edit request sent. This order means the timestamp names
 * set by each upload are in place when updateProfile builds its S3 URLs. A success reply replaces
 * the stored user, refreshes the Firebase provider record and shows a dialog that posts a refresh
 * event on the global bus.
 */
package com.welletix.provider.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.CompanyNameActivity
import com.welletix.provider.activities.CountryCodeActivity
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.activities.LanguageListActivity
import com.welletix.provider.activities.ViewChatImageActivity
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseCustomerModel
import com.welletix.provider.models.SignUpModel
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
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MultipartBody

/**
 * The Fragment holds all of its state in fields, so the order of user steps matters. A photo must
 * be cropped before its path fields are set. An upload must finish before its name field is used.
 * Validation must pass before any upload starts.
 */
class EditProfileFragment : Fragment() {

    /**
     * Assigned in onViewCreated from the "pref_user" file. callUpdateProfile hands it to
     * loginUser, so it must be set before an update can complete.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var imageCompression: ImageCompression
    private lateinit var mediaHelpers: MediaHelper
    /**
     * Path of the compressed, cropped profile photo. It stays empty until a crop finishes for the
     * profile picture, and a non-empty value is what makes the update path upload a profile image.
     */
    private var imagePath = ""
    /**
     * Path of the compressed, cropped ID-document photo. A non-empty value makes the update start
     * with the ID-document upload, and an empty value is what lets isValidate check the stored
     * document status.
     */
    private var licenseImagePath = ""

    /**
     * The millisecond timestamp used as the S3 object name for the profile photo. It is set only
     * in uploadWithTransferUtility and read by updateProfile to build the profile_image URL.
     */
    private var userImageName = ""
    /**
     * The timestamp name of the uploaded ID document. While it is empty, updateProfile sends the
     * stored id_document value unchanged.
     */
    private var govImageName = ""

    /**
     * The file that uploadWithTransferUtility sends. It is lateinit and is assigned only when a
     * profile crop completes, so that upload must not run before then.
     */
    private lateinit var profilePath: File

    /**
     * The file sent by uploadGovDocOnAWSToEdit. It is assigned only when an ID-document crop
     * completes.
     */
    private lateinit var profilePathForLicense: File

    /**
     * Created only when permission is permanently declined. Both dialog listeners below dismiss
     * it, and they can only be reached through that dialog.
     */
    private lateinit var permissionDialog: PermissionDialog
    /**
     * Written from the chosen place as a LatLng. The request itself sends userLatitude and
     * userLongitude instead.
     */
    private var userLocation: LatLng? = null
    /**
     * Latitude and longitude start at 0.0. They take the stored address values in initViews and
     * the chosen place's coordinates after autocomplete, and both are sent as strings.
     */
    private var userLatitude: Double = 0.0
    private var userLongitude: Double = 0.0
    /**
     * Request codes that onActivityResult uses to tell picker results apart. Each must differ from
     * the others and from the cropper's codes, or results would be routed to the wrong branch.
     */
    private var successGetCountryCode = 12
    private var PLACE_AUTOCOMPLETE_REQUEST_CODE = 1
    private var successGetCompanyName = 14
    private var successCodeForRestState = 103
    private var successCodeForMexicoState = 105

    private lateinit var tempFile: File
    /**
     * Time of the last tap on the address field, taken from SystemClock.elapsedRealtime. It
     * debounces the opening of the place search.
     */
    private var mLastClickTime: Long = 0

    /**
     * These two flags tell a finished crop which image it belongs to. Each image's tap handler
     * sets one flag true and the other false, so a crop updates only the image that was tapped.
     */
    private var clickForProfile = false
    private var clickForGovDoc = false
    /**
     * The company id sent in the request. Zero is used for an individual, set when that radio
     * button is chosen. A positive value comes from the stored user or from the company picker.
     */
    private var companyId: Int = 0
    /**
     * Holds the state code returned by either state picker result.
     */
    private var stateAbbreviation: String = ""

    /**
     * Request code for picking spoken languages in LanguageListActivity
     */
    private var successCodeForLanguage = 106

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated here. All view lookups happen later, in onViewCreated and in the
        // methods it calls, through requireView().
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This hides the soft keyboard, using the profile image view as the anchor.
        KneebuUtils.hideKeyboard(requireContext(), requireView().findViewById(R.id.sdv_profile))

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.edit_profile))
        // Mode 0 is Context.MODE_PRIVATE for the "pref_user" preferences file.
        sharedPreferences = requireActivity().getSharedPreferences("pref_user", 0)
        imageCompression = ImageCompression(activity)
        mediaHelpers = MediaHelper(this)

        // Both name fields get the letters-and-spaces filter before initViews. Text set by code is
        // filtered too, so a stored name with other characters would not appear.
        requireView().findViewById<AppCompatEditText>(R.id.et_first_name).filters =
            arrayOf<InputFilter>(getEditTextFilter())
        requireView().findViewById<AppCompatEditText>(R.id.et_last_name).filters =
            arrayOf<InputFilter>(getEditTextFilter())
        // initViews sets the radio buttons before the listener on rg_company is attached further
        // down. So the initial check does not reset companyId to 0.
        initViews()

        // The stored user is read once here. The lambdas below keep this copy, so later taps see
        // these values even after an update.
        val userData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
        if (userData.company_id.toString().equals("")) {
            companyId = 0
        } else {
            companyId = userData.company_id
        }
        initSetLang()

        // Opens the country-code picker. Its reply arrives in onActivityResult under
        // successGetCountryCode and is written back with a leading plus.
        requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivityForResult(
                    Intent(
                        activity,
                        CountryCodeActivity::class.java
                    ), successGetCountryCode
                )

            }

        })

        // Opens the company picker. Its reply sets both the company name field and companyId.
        requireView().findViewById<AppCompatEditText>(R.id.et_company_name).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                startActivityForResult(
                    Intent(
                        activity,
                        CompanyNameActivity::class.java
                    ), successGetCompanyName
                )

            }

        })
        requireView().findViewById<AppCompatTextView>(R.id.et_country_name).text = userData.spaddress.country
        requireView().findViewById<AppCompatTextView>(R.id.et_state).text = userData.spaddress.state


        // Nothing is sent unless isValidate passes. The ID document goes first: when
        // licenseImagePath is set, its upload chains on to the profile upload and then the
        // request. Otherwise a profile photo alone is uploaded before the request. With no new
        // images, the request is sent directly.
        requireView().findViewById<AppCompatButton>(R.id.btn_update).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                KneebuUtils.hideKeyboard(requireContext(), requireView().findViewById<AppCompatButton>(R.id.btn_update))
                if (isValidate()) {
                    if (!TextUtils.isEmpty(licenseImagePath)) {
                        uploadGovDocOnAWSToEdit()
                    } else if (!TextUtils.isEmpty(imagePath)) {
                        uploadWithTransferUtility()
                    } else {
                        callUpdateProfile()
                    }
                }

            }

        })

        // Marks the next crop as the profile photo, then asks for storage permission. The cropper
        // opens only if permission is granted.
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_profile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clickForProfile = true
                clickForGovDoc = false
                setStoragePermission()
            }

        })

        requireView().findViewById<AppCompatTextView>(R.id.etSpokenLang).text = userData.spoken_language

        // Passes the current comma-joined text so the language list can preselect it. The reply is
        // handled under successCodeForLanguage.
        requireView().findViewById<AppCompatTextView>(R.id.etSpokenLang).setOnClickListener {

            val mIntent = Intent(activity, LanguageListActivity::class.java)
            mIntent.putExtra("for_language_list", "language_list")
            mIntent.putExtra(
                "selected_spoken_language",
                requireView().findViewById<AppCompatTextView>(R.id.etSpokenLang).text.toString()
            )
            startActivityForResult(mIntent, successCodeForLanguage)
        }



        requireView().findViewById<AppCompatEditText>(R.id.tv_current_location).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                // Taps less than 1000 ms after the previous tap are ignored. The time is recorded
                // on every tap, ignored or not. For example, taps at 0, 600 and 1500 ms open the
                // search only once: 600 minus 0 and 1500 minus 600 are both under 1000.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                    openLocationSearchActivity()
                }

                mLastClickTime = SystemClock.elapsedRealtime()

            }

        })

        // Choosing individual hides the company block and sets companyId to 0, so the request
        // sends 0. Choosing business only shows the block again; companyId keeps 0 until a company
        // is picked.
        requireView().findViewById<RadioGroup>(R.id.rg_company).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_individual -> {
                    requireView().findViewById<RelativeLayout>(R.id.rel_company_details).animate().alpha(0.0f)
                    requireView().findViewById<RelativeLayout>(R.id.rel_company_details).visibility = View.GONE
                    companyId = 0
                }
                R.id.rb_business -> {
                    requireView().findViewById<RelativeLayout>(R.id.rel_company_details).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rel_company_details).animate().alpha(1.0f)
                }
            }
        }

        if (userData.id_document.isNotEmpty()) {
            requireView().findViewById<SimpleDraweeView>(R.id.sdv_photo_to_edit).setImageURI(userData.id_document)
        }

        // The cancel icon appears only for a rejected document. It lets the user swap the shown
        // image for the upload button.
        if (userData.id_document_status == "rejected") {
            requireView().findViewById<AppCompatImageView>(R.id.ivCancelToEdit).visibility = View.VISIBLE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.ivCancelToEdit).visibility = View.GONE
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivCancelToEdit).setOnClickListener {
            requireView().findViewById<AppCompatImageView>(R.id.ivUploadToEdit).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.relUploadedImgToEdit).visibility = View.GONE
        }

        // Marks the next crop as the ID document, then asks for storage permission.
        requireView().findViewById<AppCompatImageView>(R.id.ivUploadToEdit).setOnClickListener {

            clickForProfile = false
            clickForGovDoc = true
            setStoragePermission()
        }

        // Opens the stored document URL in the image viewer, not any newly cropped local file.
        requireView().findViewById<RelativeLayout>(R.id.relUploadedImgToEdit).setOnClickListener {

            val mIntent = Intent(activity, ViewChatImageActivity::class.java)
            mIntent.putExtra("image_url", userData.id_document)
            startActivity(mIntent)
        }
        requireView().findViewById<AppCompatTextView>(R.id.txtDocReason).text = userData.id_document_reason


    }


    /**
     * Initialises Places on first use only, then opens full-screen autocomplete. The ID, name,
     * address and coordinates of the chosen place come back under PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    private fun openLocationSearchActivity() {

        if (!Places.isInitialized()) {
            Places.initialize(requireContext(), "YOUR_PLACES_API_KEY")
        }
        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)

        // Start the autocomplete intent.
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
            .build(requireContext())
        startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE)
    }

    /**
     * Asks for the storage permission group with request code 110. A grant opens the cropper on
     * the host activity with full output quality and no guidelines. A denial shows a snackbar. A
     * permanent decline builds a PermissionDialog wired to the two listeners below. The results
     * arrive through onRequestPermissionsResult.
     */
    private fun setStoragePermission() {
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
                CropImage.activity().setOutputCompressQuality(100).setGuidelines(CropImageView.Guidelines.OFF).setCropMenuCropButtonTitle(getString(R.string.done)).start(requireActivity())
            }

            override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
                KneebuUtils.showSnackBar(
                    "Permission denied",
                    requireActivity()
                )
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: MutableList<String>) {
                permissionDialog = PermissionDialog(
                    requireActivity(),
                    onOkClickListener,
                    onCancelClickListener,
                    KneebuUtils.getString(
                        requireActivity(),
                        resources.getString(R.string.msg_permanent_denied_profile_permission_storage)
                    ),
                    resources.getString(R.string.app_name)
                )
            }

        }, KneebuUtils.getString(requireActivity(), resources.getString(R.string.msg_allow_storage)), 110,
            "android.permission-group.STORAGE")
    }

    /**
     * The OK button closes the permission dialog and opens the app's details screen through
     * KneebuUtils.appDetailIntent.
     */
    internal var onOkClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            permissionDialog.dismiss()
            KneebuUtils.appDetailIntent(activity)
        }
    }

    internal var onCancelClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            permissionDialog.dismiss()
        }
    }


    private fun initViews() {

        val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())

        requireView().findViewById<SimpleDraweeView>(R.id.sdv_profile).setImageURI(user.profile_image)
        requireView().findViewById<AppCompatEditText>(R.id.et_first_name).setText(user.first_name)
        requireView().findViewById<AppCompatEditText>(R.id.et_last_name).setText(user.last_name)
        requireView().findViewById<AppCompatEditText>(R.id.et_email_id).setText(user.email)
        if (user.country_code.contains(getString(R.string.plus))) {
            requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setText(user.country_code)
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setText(getString(R.string.plus_, user.country_code))
        }
        requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).setText(user.phone)

        if (user.company_name != "") {
            requireView().findViewById<RelativeLayout>(R.id.rel_company_details).visibility = View.VISIBLE
            requireView().findViewById<AppCompatRadioButton>(R.id.rb_business).isChecked = true
            requireView().findViewById<AppCompatEditText>(R.id.et_company_name).setText(user.company_name)
        } else {
            requireView().findViewById<AppCompatRadioButton>(R.id.rb_individual).isChecked = true
            requireView().findViewById<RelativeLayout>(R.id.rel_company_details).visibility = View.GONE
        }

        // Each address part is read only when it is present. A missing latitude or longitude
        // leaves that value at 0.0.
        if (user.spaddress != null) {
            if (user.spaddress.address != null) {
                requireView().findViewById<AppCompatEditText>(R.id.tv_current_location).setText(user.spaddress.address)
            }
            if (user.spaddress.latitude != null) {
                userLatitude = user.spaddress.latitude.toDouble()
            }
            if (user.spaddress.longitude != null) {
                userLongitude = user.spaddress.longitude.toDouble()
            }
        }

        requireView().findViewById<AppCompatEditText>(R.id.et_first_name).setSelection(requireView().findViewById<AppCompatEditText>(R.id.et_first_name).length())
        requireView().findViewById<AppCompatEditText>(R.id.et_last_name).setSelection(requireView().findViewById<AppCompatEditText>(R.id.et_last_name).length())
        requireView().findViewById<AppCompatEditText>(R.id.et_email_id).setSelection(requireView().findViewById<AppCompatEditText>(R.id.et_email_id).length())
        requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setSelection(requireView().findViewById<AppCompatEditText>(R.id.et_country_code).length())
        requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).setSelection(requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).length())

    }


    /**
     * Sets every label, hint and button text from a string resource passed through
     * KneebuUtils.getString with the activity.
     */
    private fun initSetLang() {

        requireView().findViewById<AppCompatTextView>(R.id.txt_first_name).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.first_name))
        requireView().findViewById<AppCompatEditText>(R.id.et_first_name).hint =
            KneebuUtils.getString(requireActivity(), getString(R.string.enter_first_name))
        requireView().findViewById<AppCompatTextView>(R.id.txt_last_name).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.last_name))
        requireView().findViewById<AppCompatEditText>(R.id.et_last_name).hint =
            KneebuUtils.getString(requireActivity(), getString(R.string.enter_last_name))
        requireView().findViewById<AppCompatTextView>(R.id.txt_email).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.email))
        requireView().findViewById<AppCompatEditText>(R.id.et_email_id).hint =
            KneebuUtils.getString(requireActivity(), getString(R.string.enter_email))
        requireView().findViewById<AppCompatTextView>(R.id.txt_code).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.code))
        requireView().findViewById<AppCompatEditText>(R.id.et_country_code).hint =
            KneebuUtils.getString(requireActivity(), getString(R.string.code))
        requireView().findViewById<AppCompatTextView>(R.id.txt_mobile).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.Mobile))
        requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).hint =
            KneebuUtils.getString(requireActivity(), getString(R.string.enter_mobile_no))
        requireView().findViewById<AppCompatTextView>(R.id.txt_address).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.address))
        requireView().findViewById<AppCompatEditText>(R.id.tv_current_location).hint =
            KneebuUtils.getString(requireActivity(), getString(R.string.enter_address))
        requireView().findViewById<AppCompatRadioButton>(R.id.rb_individual).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.individual))
        requireView().findViewById<AppCompatRadioButton>(R.id.rb_business).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.organization))
        requireView().findViewById<AppCompatTextView>(R.id.txt_company_name).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.company_name))
        requireView().findViewById<AppCompatEditText>(R.id.et_company_name).hint =
            KneebuUtils.getString(requireActivity(), getString(R.string.select_company))
        requireView().findViewById<AppCompatButton>(R.id.btn_update).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.update_profile))

    }

    /**
     * Without a connection, it only shows a network error, and only while the fragment is
     * attached. Otherwise it shows a progress dialog and builds the request on the io scheduler.
     * The reply is handled on the main thread, and each reply branch dismisses the progress dialog
     * itself.
     */
    private fun callUpdateProfile() {

        if (Connectivity.isConnected(activity)) {

            KneebuUtils.showProgressDialog(activity as DrawerActivity, requireContext(), true)
            updateProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<SignUpModel> {
                    override fun accept(model: SignUpModel?) {
                        model?.let {

                            // The reply replaces the stored user. Currency symbol and code are
                            // first copied from the stored user onto the reply data, which keeps
                            // them through the replacement. The Firebase provider record is then
                            // rewritten with the full name, the image and 1.
                            if (model.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                val mLoggedInUser =
                                    KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
                                model.data.currency_symbol = mLoggedInUser.currency_symbol
                                model.data.currency_code = mLoggedInUser.currency_code
                                KneebuProviderApplication.loginUser(model.data, sharedPreferences, true)

                                val providerModel = FirebaseCustomerModel(
                                    getString(R.string.fullname, model.data.first_name, model.data.last_name),
                                    model.data.profile_image,
                                    1
                                )
                                FirebaseHelper.addNewProvider(model.data.id, providerModel)

                                showSuccessDialog(model.message, true)
                            } else if (model.status == AppConstants.STATUS_CODE_101) {
                                KneebuUtils.dismissProgressDialog()
                                showSuccessDialog(model.message, false)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(model.message, activity)
                            }
                        }


                    }

                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        // The error is reported only while the fragment is attached, because
                        // requireActivity and getString need an attached fragment.
                        if (isAdded) {
                            KneebuUtils.dismissProgressDialog()
                            Log.e("error", e.toString())
                            KneebuUtils.showSnackBar(
                                KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)),
                                activity
                            )
                        }
                    }

                })
        } else {
            if (isAdded) {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), resources.getString(R.string.err_network_response)),
                    activity
                )
            }
        }


    }

    /**
     * Builds the multipart form that editProfile sends. It reads every field and view at call
     * time, so it must run after any uploads have set userImageName and govImageName.
     */
    private fun updateProfile(): Observable<SignUpModel> {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Adds profile_image only when a new photo was cropped. The URL joins the region name, the
        // bucket kneebu1 and the upload's timestamp name. For example, a name of "123456" ends in
        // "/kneebu1/123456.jpg".
        if (!TextUtils.isEmpty(imagePath)) {
            builder.addFormDataPart(
                "profile_image",
                "https://s3." + AppConstants.AMAZON_REGION.name + ".amazonaws.com/kneebu1/" + userImageName + ".jpg"
            )
        }

        val mLoggedInUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
        if (requireView().findViewById<AppCompatEditText>(R.id.et_email_id).text.toString().trim() != mLoggedInUser.email) {
            builder.addFormDataPart("is_email_change", "1")
        } else {
            builder.addFormDataPart("is_email_change", "0")
        }
        builder.addFormDataPart("first_name", requireView().findViewById<AppCompatEditText>(R.id.et_first_name).text.toString().trim())
        builder.addFormDataPart("last_name", requireView().findViewById<AppCompatEditText>(R.id.et_last_name).text.toString().trim())
        builder.addFormDataPart("email", requireView().findViewById<AppCompatEditText>(R.id.et_email_id).text.toString().trim())
        builder.addFormDataPart("country_code", requireView().findViewById<AppCompatEditText>(R.id.et_country_code).text.toString().trim())
        builder.addFormDataPart("phone", requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).text.toString().trim())
        builder.addFormDataPart("latitude", userLatitude.toString())
        builder.addFormDataPart("longitude", userLongitude.toString())
        builder.addFormDataPart("company_id", companyId.toString())
        builder.addFormDataPart("spoken_language", requireView().findViewById<AppCompatTextView>(R.id.etSpokenLang).text.toString())
        // Uses the URL of a newly uploaded ID document when there is one. Otherwise it resends the
        // stored id_document value.
        if (govImageName != "") {
            builder.addFormDataPart(
                "id_document",
                "https://s3." + AppConstants.AMAZON_REGION.name + ".amazonaws.com/kneebu1/" + govImageName + ".jpg"
            )
        } else {
            builder.addFormDataPart("id_document", mLoggedInUser.id_document)
        }
        val apiInterface = APIServices().apiInterface
        return apiInterface.editProfile(builder.build())

    }

    /**
     * In a Kotlin when, only the first true branch runs, so the checks below apply in order and
     * the first failing field shows its message. The company branch and the ID-document branch
     * each return a result themselves. Later branches are reached only when neither of those
     * conditions holds.
     */
    private fun isValidate(): Boolean {

        val mLoggedInUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())

        when {
            TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_first_name).text.toString().trim()) -> {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_first_name)),
                    activity
                )
                return false
            }

            TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_last_name).text.toString().trim()) -> {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_last_name)),
                    activity
                )
                return false
            }

            TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_email_id).text.toString().trim()) -> {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_email)),
                    activity
                )
                return false
            }

            !Patterns.EMAIL_ADDRESS.matcher(
                requireView().findViewById<AppCompatEditText>(R.id.et_email_id).text.toString()
                    .trim()
            ).matches() -> {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.val_invalid_email)),
                    activity
                )
                return false
            }

            // Rejects a country code that is exactly one character after trimming, such as "+"
            // alone. "+1" passes this check.
            requireView().findViewById<AppCompatEditText>(R.id.et_country_code).text.toString().trim().length == 1 -> {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_country_code)),
                    activity
                )
                return false
            }

            TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).text.toString().trim()) -> {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.val_entermob_no)),
                    activity
                )

                return false
            }

            // Rejects a trimmed phone number shorter than 10 characters. For example, "98765" (5)
            // fails and "9876543210" (10) passes.
            requireView().findViewById<AppCompatEditText>(R.id.et_mobile_no).text.toString().trim().length < 10 -> {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.val_enter_mob_no)),
                    activity
                )
                return false
            }
            // This branch applies when the stored user has a company name. The result then rests
            // only on whether the company field is empty.
            mLoggedInUser.company_name != "" -> {
                if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.et_company_name).text.toString().trim())) {
                    KneebuUtils.showSnackBar(
                        KneebuUtils.getString(
                            requireActivity(),
                            getString(R.string.val_select_company_name)
                        ),
                        activity
                    )
                    return false
                } else {
                    return true
                }
            }

            // When no new ID photo was chosen, a stored status of "rejected" blocks the update
            // until a new photo is picked. Any other status passes.
            licenseImagePath == "" -> {
                when (KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).id_document_status) {
                    "rejected" -> {
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(requireActivity(), getString(R.string.please_upload_picture)),
                            activity
                        )
                        return false
                    }
                    else -> return true
                }
            }
            TextUtils.isEmpty(requireView().findViewById<AppCompatTextView>(R.id.etSpokenLang).text.toString().trim()) -> {
                KneebuUtils.showSnackBar(
                    KneebuUtils.getString(requireActivity(), getString(R.string.val_please_select_language)),
                    activity
                )
                return false
            }
            else -> {
                return true
            }
        }
    }


    /**
     * Results are handled only when data is not null and the result is RESULT_OK; other cases are
     * just logged. Each request code goes to its own branch. The cropper's result is compressed
     * and stored for whichever image its click flag names.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(EditProfileFragment::class.java.simpleName, "onActivityResult : called")
        if (data != null) {
            if (resultCode == Activity.RESULT_OK) {

                // Photo taken with the camera, sent on to cropping
                if (requestCode == AppConstants.REQUEST_CAPTURE_IMAGE) {

                    if (tempFile.exists()) {
                        println("FileSize: " + tempFile.length())

                        // The camera file is sent to the cropper with a fixed aspect ratio,
                        // started for this fragment so the crop result returns here.
                        val cropUri = CropImage.activity(Uri.fromFile(tempFile)).setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true)
                        cropUri.start(requireActivity(), this)
                    } else {
                        println("temp file is null or does not exist")
                    }
                } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                    // A picked image is sent to the cropper the same way, with guidelines on and a
                    // fixed aspect ratio.
                    CropImage.activity(CropImage.getPickImageResultUri(requireActivity(), data))
                        .setFixAspectRatio(true).setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true).start(requireActivity(), this)
                } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                    Log.d(EditProfileFragment::class.java.simpleName, "onActivityResult : CROP_IMAGE_ACTIVITY_REQUEST_CODE called")
                    val result = CropImage.getActivityResult(data)

                    if (resultCode == Activity.RESULT_OK) {
                        val resultUri = result.uri
                        if (clickForProfile) {
                            profilePath = File(imageCompression.compressImage(resultUri.path))

                            imagePath = imageCompression.compressImage(resultUri.path)
                            requireView().findViewById<SimpleDraweeView>(R.id.sdv_profile).setImageURI("file://$imagePath")
                        }

                        // For the ID document, the upload button is hidden and the preview block
                        // shown. The compressed path goes into profilePathForLicense and
                        // licenseImagePath, which makes the next update start with the document
                        // upload.
                        if (clickForGovDoc) {
                            profilePathForLicense = File(imageCompression.compressImage(resultUri.path))
                            requireView().findViewById<AppCompatImageView>(R.id.ivUploadToEdit).visibility = View.GONE
                            requireView().findViewById<RelativeLayout>(R.id.relUploadedImgToEdit).visibility = View.VISIBLE
                            licenseImagePath = imageCompression.compressImage(resultUri.path)
                            requireView().findViewById<SimpleDraweeView>(R.id.sdv_photo_to_edit).setImageURI("file://${licenseImagePath}")
                        }
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error = result.error
                    }


                } else if (requestCode == successGetCountryCode) {
                    if (resultCode == Activity.RESULT_OK) {
                        // A missing extra becomes an empty string. The field then shows the plus_
                        // string formatted with an empty code.
                        val countryCode: String = data.getStringExtra("send_country_code") ?: ""
                        Log.d("CountryCode", countryCode)

                        requireView().findViewById<AppCompatEditText>(R.id.et_country_code).setText(getString(R.string.plus_, countryCode))

                    }
                } else if (requestCode == successGetCompanyName) {
                    if (resultCode == Activity.RESULT_OK) {
                        val companyName: String? = data.getStringExtra("send_company_name")
                        // A missing company id becomes "0". toInt throws NumberFormatException on
                        // text that is not an integer.
                        val companyLocalId: String = data.getStringExtra("send_company_id") ?: "0"
                        companyId = companyLocalId.toInt()

                        requireView().findViewById<AppCompatEditText>(R.id.et_company_name).setText(companyName)

                    }
                } else if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
                    val place = Autocomplete.getPlaceFromIntent(data)

                    // A place with no coordinates falls back to LatLng(0.0, 0.0), so both
                    // coordinates sent become 0.0.
                    val latLng: LatLng? = place.latLng ?: LatLng(0.0, 0.0)

                    userLatitude = latLng!!.latitude.toDouble()
                    userLongitude = latLng.longitude.toDouble()
                    userLocation = LatLng(userLatitude, userLongitude)
                    requireView().findViewById<AppCompatEditText>(R.id.tv_current_location).setText(place.address)

                    requireView().findViewById<AppCompatEditText>(R.id.tv_current_location).setText(place.address)
                } else if (requestCode == successCodeForRestState) {
                    // Both state branches store the returned state code in stateAbbreviation and
                    // show the state name in et_state.
                    if (resultCode == Activity.RESULT_OK) {
                        val stateName: String? = data.getStringExtra("send_state_name")
                        stateAbbreviation = data.getStringExtra("send_state_code") ?: ""

                        val sendState = requireView().findViewById<AppCompatTextView>(R.id.et_state)
                        sendState.text = stateName
                    }
                } else if (requestCode == successCodeForMexicoState) {
                    if (resultCode == Activity.RESULT_OK) {
                        val stateName: String? = data.getStringExtra("send_state_name")
                        stateAbbreviation = data.getStringExtra("send_state_code") ?: ""

                        val sendState = requireView().findViewById<AppCompatTextView>(R.id.et_state)
                        sendState.text = stateName
                    }
                } else if (requestCode == successCodeForLanguage) {
                    if (resultCode == Activity.RESULT_OK) {

                        // Joins the selected languages with commas and no spaces. For example,
                        // ["English", "Spanish"] becomes "English,Spanish". An empty or missing
                        // list clears the field, which isValidate then flags if its check is
                        // reached.
                        var language = ""
                        val result = data.getStringArrayListExtra("list_of_selected_languages")
                        result?.let {
                            if (it.size > 0) {
                                for (item in it) {
                                    language = if (language.isNotEmpty()) {
                                        "$language,$item"
                                    } else {
                                        item
                                    }
                                }
                            }
                        }

                        val mSpekenLanguage = requireView().findViewById<AppCompatTextView>(R.id.etSpokenLang)
                        mSpekenLanguage.text = language

                    }
                }
            } else {
                Log.e(
                    EditProfileFragment::class.java.simpleName, "onActivityResult : " +
                            "resultCode failed" + resultCode
                )
            }
        }

    }


    /**
     * Forwards the result to EasyPermissions so that the callbacks given in setStoragePermission
     * run.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Posts the refresh event on the global bus before the dialog opens, for both success and
     * status 101. The dialog cannot be cancelled. Its OK button also calls onBackPressed when
     * isUpdated is true.
     */
    private fun showSuccessDialog(message: String?, isUpdated: Boolean) {

        val dialogBuild =
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle).create()
        dialogBuild.setTitle(getString(R.string.app_name))
        dialogBuild.setCancelable(false)
        dialogBuild.setMessage(message)
        val event = Events.FragmentActivityMessage(getString(R.string.refresh_after_change_user_model))
        GlobalBus.getBus().post(event)
        dialogBuild.setButton(AlertDialog.BUTTON_POSITIVE,
            KneebuUtils.getString(requireActivity(), getString(R.string.ok)),
            DialogInterface.OnClickListener { di, i ->
                if (isUpdated) {
                    dialogBuild.dismiss()
                    requireActivity().onBackPressed()
                } else {

                    dialogBuild.dismiss()
                }
            })
        dialogBuild.show()
        // The window is set after show() to 85% of the screen width. For example, a 1080 px wide
        // screen gives 918 px. The height wraps its content.
        val window = dialogBuild.window
        window?.let {
            window.setLayout(((KneebuUtils.getScreenWidth(context as DrawerActivity) * 0.85f).toInt()),
                (ViewGroup.LayoutParams.WRAP_CONTENT.toInt()))

        }
    }


    /**
     * Uploads profilePath to the kneebu1 bucket under a new millisecond timestamp name, behind a
     * progress dialog. Completion dismisses the dialog and sends the profile request. An error
     * shows a snackbar and sends nothing.
     */
    private fun uploadWithTransferUtility() {

        val credentialsProvider = CognitoCachingCredentialsProvider(
            activity,  // Context
            "YOUR_COGNITO_IDENTITY_POOL_ID",  // Identity pool ID
            AppConstants.AMAZON_REGION  // Region
        )

        val transferUtility = TransferUtility.builder()
            .context(activity)
            .s3Client(AmazonS3Client(credentialsProvider))
            .build()

        // The name must be set before the upload starts, because updateProfile later reads the
        // same value to build the URL.
        userImageName = (System.currentTimeMillis()).toString()

        val uploadObserver = transferUtility.upload("kneebu1", "$userImageName.jpg", profilePath)

        Log.d("ProfilePath", "kneebu1" + "${userImageName}.jpg" + "$profilePath")
        KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)

        uploadObserver.setTransferListener(object : TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                if (TransferState.COMPLETED === state) {
                    // Handle a completed upload.
                    KneebuUtils.dismissProgressDialog()
                    callUpdateProfile()

                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                val done = (current / total * 100.0).toFloat().toInt()

                Log.d("YourActivity", "ID:$id bytesCurrent: $current bytesTotal: $total $done%")
            }

            override fun onError(id: Int, ex: Exception) {
                KneebuUtils.dismissProgressDialog()
                KneebuUtils.showSnackBar("Image upload error", activity)
            }

        })

        // If the observer already reports COMPLETED at this point, the request is sent from here
        // as well.
        if (TransferState.COMPLETED === uploadObserver.state) {
            callUpdateProfile()
        }
    }


    /**
     * Uploads the ID document first under its own timestamp name. On completion it moves on to the
     * profile photo upload when one is pending, or else straight to the profile request. An error
     * stops the chain with a snackbar.
     */
    private fun uploadGovDocOnAWSToEdit() {

        val credentialsProvider = CognitoCachingCredentialsProvider(
            activity,  // Context
            "YOUR_COGNITO_IDENTITY_POOL_ID",  // Identity pool ID
            AppConstants.AMAZON_REGION  // Region
        )

        val transferUtility = TransferUtility.builder()
            .context(activity)
            .s3Client(AmazonS3Client(credentialsProvider))
            .build()

        // Set before upload so updateProfile sends the new id_document URL instead of the stored
        // one.
        govImageName = (System.currentTimeMillis()).toString()

        val uploadObserver = transferUtility.upload("kneebu1", "$govImageName.jpg", profilePathForLicense)

        KneebuUtils.showProgressDialog(activity as DrawerActivity, context as DrawerActivity, true)

        uploadObserver.setTransferListener(object : TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                if (TransferState.COMPLETED === state) {
                    // Handle a completed upload.
                    KneebuUtils.dismissProgressDialog()
                    // The profile upload shows its own progress dialog, so this dialog is
                    // dismissed first.
                    if (!TextUtils.isEmpty(imagePath)) {
                        uploadWithTransferUtility()
                    } else {
                        callUpdateProfile()
                    }

                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                val done = (current / total * 100.0).toFloat().toInt()

                Log.d("YourActivity", "ID:$id bytesCurrent: $current bytesTotal: $total $done%")
            }

            override fun onError(id: Int, ex: Exception) {
                KneebuUtils.dismissProgressDialog()
                KneebuUtils.showSnackBar("Image upload error", activity)
            }

        })

        if (TransferState.COMPLETED === uploadObserver.state) {
            if (!TextUtils.isEmpty(imagePath)) {
                uploadWithTransferUtility()
            } else {
                callUpdateProfile()
            }
        }
    }

    /**
     * Returns a filter used for the first and last name fields.
     */
    private fun getEditTextFilter(): InputFilter {
        // Lets only letters and spaces into the name fields
        return object : InputFilter {
            override fun filter(
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Any character that is neither a letter nor a space rejects the whole inserted
                // chunk, since returning "" replaces it with nothing. Returning null keeps the
                // input as typed. For example, pasting "Ann Lee" is kept, but "Ann2" is dropped
                // entirely.
                for (index in start until end) {
                    if (!Character.isLetter(source[index]) && !Character.isSpaceChar(source[index])) {
                        return ""
                    }
                }
                return null
            }
        }
    }


}

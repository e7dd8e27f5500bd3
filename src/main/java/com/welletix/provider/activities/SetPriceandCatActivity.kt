/*
 * Lets a provider set a rate, a description and photos for each category chosen on the previous
 * screen, then sends them to the server. Categories arrive through the intent, and each gets a
 * SetPriceAndDescModel in setPriceDescList at the same index as in selectedCategoryData; the
 * adapter callbacks write rate, description and image edits into both lists. A photo goes from
 * camera or gallery through the cropper and compression into handleCrop, which appends its path to
 * that category's image list and to totalImages. On Next the input is validated and each added
 * local file is uploaded to S3, with its slot rewritten to the public URL. When completed uploads
 * match totalImages.size, callAddCategoryWS posts the JSON, and a success response saves the user
 * and opens the drawer or the PayPal screen.
 */
package com.welletix.provider.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.google.gson.Gson
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.adapters.SetPriceAdapter
import com.welletix.provider.models.GetCategoryData
import com.welletix.provider.models.SetPriceAndDescModel
import com.welletix.provider.models.SignUpModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.ImageCompression
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.MediaHelper
import com.welletix.provider.utils.PermissionDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_set_hour_price.*

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

class SetPriceandCatActivity : BaseActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var setPriceAdapter: SetPriceAdapter
    private lateinit var permissionDialog: PermissionDialog
    /**
     * Categories shown in the list, kept index-aligned with setPriceDescList; the adapter reads
     * rate, description and images from these objects.
     */
    private var selectedCategoryData = ArrayList<GetCategoryData>()
    private var imagePath = ""
    private var profilePath: File? = null
    private lateinit var imageCompression: ImageCompression
    private lateinit var mediaHelpers: MediaHelper
    private lateinit var tempFile: File
    private var userSelCatID = ArrayList<Int>()

    /**
     * Local paths of every image added on this screen, used as the target count that uploadCount
     * must reach before the service call.
     */
    var totalImages = ArrayList<String>()
    /**
     * Request models serialized by addCategory; their image lists hold local paths until an upload
     * replaces a slot with its S3 URL.
     */
    var setPriceDescList = ArrayList<SetPriceAndDescModel>()
    private var catList = ArrayList<String>()
    /**
     * Category index that the next cropped image belongs to, set when that category's camera icon
     * is tapped and read by handleCrop.
     */
    private var positionImageToAdd = 0
    /**
     * Working image list for the category being edited; handleCrop appends to it and then assigns
     * it to both models of that category.
     */
    private var selectedImageList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_hour_price)
        imageCompression = ImageCompression(this)
        mediaHelpers = MediaHelper(this)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        KneebuUtils.getCurrencyValueAPI(this, this, "USD", "")
        toolbar.setBackgroundColor(ContextCompat.getColor(applicationContext,
                R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = KneebuUtils.getString(this, getString(R.string.set_hour_price))
        btn_next.text = KneebuUtils.getString(this, getString(R.string.next))

        // Casting to a non-null ArrayList throws if the extra is missing, so the caller must
        // always pass selectedCategoriesList.
        selectedCategoryData =
                intent.getSerializableExtra("selectedCategoriesList") as ArrayList<GetCategoryData>
        userSelCatID = intent.getIntegerArrayListExtra("selectedCategories") ?: ArrayList()
        //Set up the RecyclerView
        rv_cat_price.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(rv_cat_price.context,
                DividerItemDecoration.VERTICAL)
        rv_cat_price.addItemDecoration(dividerItemDecoration)

        // First image slot of every category holds the default placeholder
        catList.add("res:/" + R.drawable.default_image)
        // Each category starts with the one-entry list holding the placeholder, and a request
        // model with the same index is created for it; id is asserted non-null with !!, so a
        // category without an id throws here.
        for (i in 0 until selectedCategoryData.size) {
            selectedCategoryData[i].images = catList
            setPriceDescList.add(SetPriceAndDescModel(
                    selectedCategoryData[i].id!!,
                    selectedCategoryData[i].categoryType))
            setPriceDescList[i].images = catList
        }

        //Convert each category rate to the local currency
        val currencyRate: String? =
                KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.getPref())
        // When no local rate is stored, the USD rate is shown as is; otherwise it is converted and
        // formatted, with a null rate treated as 0.0.
        selectedCategoryData.forEach {
            it.let { category ->
                if (TextUtils.isEmpty(currencyRate))
                    category.localCurrencyRate = category.rate.toString()
                else
                    category.localCurrencyRate = KneebuUtils.getInDecimalPoint(
                            KneebuUtils.getTheLocalCurrencyValue(category.rate ?: 0.0,
                                    currencyRate!!))
            }
        }

        setPriceAdapter = SetPriceAdapter(this, this, selectedCategoryData)
        setPriceAdapter.setOnItemClick(object : SetPriceAdapter.OnItemClick {
            override fun onImageCameraClick(position: Int) {
                // Remembering the position lets handleCrop, which runs after the permission,
                // picker and cropper round trip, know which category gets the image.
                positionImageToAdd = position
                selectedImageList =
                        ArrayList(selectedCategoryData[position].images!!)
                // The second assignment replaces the first, so the working list is a copy of the
                // request model's images, and appending to it leaves the original list untouched
                // until handleCrop assigns it back.
                selectedImageList =
                        ArrayList(setPriceDescList[position].images!!)
                setStoragePermission()
            }

            override fun itemRateText(position: Int, text: CharSequence) {
                if (TextUtils.isEmpty(text.toString().trim())) {
                    selectedCategoryData[position].rate = 0.0
                    setPriceDescList[position].rate = 0.0
                } else {
                    selectedCategoryData[position].rate = text.toString().trim().toDouble()
                    setPriceDescList[position].rate = text.toString().trim().toDouble()
                }

            }

            override fun onImageRemovePosition(imagePosition: Int, catPosition: Int) {
                // The image is removed from totalImages by value (its first matching entry), so
                // the upload target shrinks by one; for example, three added images become two
                // after one removal.
                totalImages.remove(selectedCategoryData[catPosition].images?.get(imagePosition))
                selectedCategoryData[catPosition].images?.removeAt(imagePosition)
                var counter = 0
                for (address in totalImages) {
                    Log.e("totalImages-$counter", address)
                    counter++
                }
                // Only the affected row is rebound, so the other rows keep their typed text and
                // images.
                setPriceAdapter.notifyItemChanged(catPosition)
            }

            override fun itemDescriptionText(position: Int, text: CharSequence) {
                selectedCategoryData[position].desc = text.toString()
                setPriceDescList[position].desc = text.toString()
            }
        })
        rv_cat_price.adapter = setPriceAdapter

        //Next button
        btn_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                KneebuUtils.hideKeyboard(this@SetPriceandCatActivity, btn_next)
                // Each tap re-checks the counter: images already uploaded on an earlier tap have
                // URLs in their slots, so only the remaining files are sent again.
                if (checkValidation()) {
                    // With no added images left to upload, the service is called at once.
                    // Otherwise, the call is made from the upload listener once the uploads
                    // complete; uploads done on an earlier tap still count.
                    if (uploadCount == totalImages.size) {
                        KneebuUtils.dismissProgressDialog()
                        callAddCategoryWS()
                    } else {
                        var mainImgIndex = 0
                        for (categoryImages in setPriceDescList) {
                            var imgInnerIndex = 0
                            for (address in categoryImages.images!!) {
                                // Index 0 is the placeholder, and a slot already holding an S3 URL
                                // is not an existing file, so only local files not yet uploaded
                                // are queued; for example, a list with the placeholder and two
                                // photos uploads inner indexes 1 and 2.
                                if (imgInnerIndex != 0 && File(address).exists()) {
                                    val finalMainIndex = mainImgIndex
                                    val finalInnerIndex = imgInnerIndex
                                    // The loop indexes are copied into vals so each queued upload
                                    // keeps its own category and slot position once it runs later
                                    // on the UI thread.
                                    doAsync {
                                        activityUiThread {
                                            if (!TextUtils.isEmpty(address)) {
                                                uploadWithTransferUtility(finalMainIndex,
                                                        address,
                                                        finalInnerIndex)
                                            } else
                                                callAddCategoryWS()
                                        }
                                    }
                                }
                                imgInnerIndex++
                            }
                            mainImgIndex++

                        }
                    }
                }
            }
        })
    }

    //Check Validation Of Set Price and Description
    fun checkValidation(): Boolean {
        // Stays false for an empty list, so Next does nothing when no categories were passed.
        var valid = false
        for (i in 0 until setPriceDescList.size) {
            // Free categories skip the rate checks; any other category needs a rate that is
            // neither -1.0 nor 0.0. For example, a paid category at 0.0 shows the zero-rate
            // message and stops validation.
            valid = when {
                setPriceDescList[i].categoryType == "free" -> {
                    !(setPriceDescList[i].rate.toString().length < 1)
                }
                setPriceDescList[i].rate == -1.0 -> {
                    KneebuUtils.showSnackBar(
                            KneebuUtils.getString(this, getString(R.string.val_enter_rate)), this)
                    return false
                }
                setPriceDescList[i].rate == 0.0 -> {
                    KneebuUtils.showSnackBar(
                            KneebuUtils.getString(this, getString(R.string.zero_rate_not_allowed)),
                            this)
                    return false
                }
                else -> true
            }
            // A description made only of spaces counts as empty.
            if (TextUtils.isEmpty(setPriceDescList[i].desc.toString().trim())) {
                KneebuUtils.showSnackBar(
                        KneebuUtils.getString(this, getString(R.string.val_enter_description)),
                        this)
                return false
            } else {
                // True is returned only after the last category passes both checks; any failure
                // returns false at once, so only the first problem is shown.
                if (i == setPriceDescList.size - 1)
                    return true
                else
                    continue
            }
        }
        return valid
    }

    // start Cropper library if permission granted or else show Permission Dialog
    private fun setStoragePermission() {
        val permissionCallbacks: EasyPermissions.PermissionCallbacks = object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                //  start Cropper library
                CropImage
                        .activity()
                        .setOutputCompressQuality(100)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setCropMenuCropButtonTitle(getString(R.string.done))
                        .setFixAspectRatio(true)
                        .start(this@SetPriceandCatActivity)
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                val toastMessage = "Permission denied"
                KneebuUtils.showSnackBar(toastMessage, this@SetPriceandCatActivity)
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                // permanent Permission Denied
                permissionDialog = PermissionDialog(this@SetPriceandCatActivity,
                        onOkClickListener,
                        onCancelClickListener,
                        KneebuUtils.getString(this@SetPriceandCatActivity,
                                resources.getString(R.string.msg_permanent_denied_profile_permission_storage)),
                        resources.getString(R.string.app_name))
            }
        }
        // Request code 110 tags this request; EasyPermissions.onRequestPermissionsResult routes
        // the result back to these callbacks, and a grant opens the cropper.
        EasyPermissions.requestPermissions(
                this,
                permissionCallbacks,
                KneebuUtils.getString(this@SetPriceandCatActivity,
                        resources.getString(R.string.msg_allow_storage)),
                110,
                Manifest.permission_group.STORAGE)
    }

    // select image from gallery or take picture using camera
    private fun selectImage() {
        val items = arrayOf<CharSequence>(
                KneebuUtils.getString(this, getString(R.string.lbl_take_image_with_camera)),
                KneebuUtils.getString(this, getString(R.string.lbl_choose_photo)),
                KneebuUtils.getString(this, getString(R.string.lbl_cancel))
        )
        val builder = AlertDialog.Builder(this, R.style.AlertDialogStyle)
        builder.setTitle(KneebuUtils.getString(this@SetPriceandCatActivity,
                getString(R.string.lbl_select_option)))
        // The item index follows the order of items above: 0 opens the camera, 1 the gallery
        // picker, and 2 closes the dialog.
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 -> // call camera
                    camera()
                1 -> {
                    val intent = Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    // Request code 200 is matched in onActivityResult, which forwards the picked
                    // image to the cropper.
                    startActivityForResult(intent, 200)
                }
                2 -> dialog.dismiss()
            }
        }
        builder.show()

    }

    // Open Camera and take a picture
    private fun camera() {
        // tempFile must be set before the camera result arrives, because the REQUEST_CAPTURE_IMAGE
        // branch reads it and lateinit throws if it was never assigned.
        tempFile =
                mediaHelpers.captureCamera(AppConstants.REQUEST_CAPTURE_IMAGE)
    }

    // Handle the gallery, camera and crop results
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results of every request are ignored, so no image is added.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                //image is selected from gallery
                200 -> CropImage.activity(CropImage.getPickImageResultUri(
                        this, data))
                        .setFixAspectRatio(true)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setFixAspectRatio(true)
                        .start(this)
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val result =
                            CropImage.getActivityResult(data)
                    if (resultCode == Activity.RESULT_OK) {
                        val resultUri = result.uri
                        // The cropped file is compressed before its path is stored, so later
                        // uploads send the compressed file.
                        val path = imageCompression.compressImage(resultUri.path)
                        profilePath = File(path)
                        val croppedPath = imageCompression.compressImage(resultUri.path)
                        handleCrop(croppedPath)

                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        result.error
                    }
                }
                AppConstants.REQUEST_CAPTURE_IMAGE -> {
                    // The cropper runs only if the camera actually wrote the file; otherwise
                    // nothing is added.
                    if (tempFile.exists()) {
                        println("FileSize: " + tempFile.length())
                        CropImage.activity(Uri.fromFile(tempFile))
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setFixAspectRatio(true)
                                .start(this)
                    } else
                        println("temp file is null or does not exist")
                }
            }
        }
    }

    // handleCrop method is called after selecting / capturing the picture
    private fun handleCrop(imagePath: String) {

        if (!TextUtils.isEmpty(imagePath)) {
            this.imagePath = imagePath
            // Appending after the copy taken in onImageCameraClick keeps the placeholder at index
            // 0 and the added photos after it.
            selectedImageList.add(imagePath)
            selectedCategoryData[positionImageToAdd].images = selectedImageList
            setPriceDescList[positionImageToAdd].images = selectedImageList
            setPriceAdapter.notifyItemChanged(positionImageToAdd)
            // Each added image raises the upload target by one, which the upload listener compares
            // with uploadCount.
            totalImages.add(this.imagePath)
        }

    }

    //Set the back navigation of the toolbar
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    //Hide keyboard on back button click
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            KneebuUtils.hideKeyboard(this, btn_next)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    //Implementation of set price and category
    fun callAddCategoryWS() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, false)
            addCategory()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { responseBody ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so
                                    // older devices skip this check; on newer ones a result
                                    // arriving after the screen closed is dropped.
                                    if (isDestroyed)
                                        return@subscribe
                                }
                                if (responseBody != null) {
                                    // On success the returned user data is stored in preferences
                                    // as the logged-in user before the dialog opens, because the
                                    // dialog's button reads that user back.
                                    if (responseBody.status == AppConstants.SUCCESS) {
                                        KneebuUtils.dismissProgressDialog()
                                        //save user details in pref
                                        KneebuProviderApplication.loginUser(responseBody.data,
                                                sharedPreferences, true)
                                        // The dialog is dismissed just above, so the success
                                        // dialog opens unless another progress dialog is showing.
                                        if (!KneebuUtils.isShowingProgressDialog())
                                            showSuccessDialog(responseBody.message)
                                    } else {
                                        KneebuUtils.dismissProgressDialog()
                                        KneebuUtils.showSnackBar(responseBody.message, this)
                                    }
                                }
                            },
                            { error ->
                                KneebuUtils.dismissProgressDialog()
                                Log.e("error", error.toString())
                                KneebuUtils.showSnackBar(
                                        KneebuUtils.getString(this@SetPriceandCatActivity,
                                                getString(R.string.something_went_wrong)), this)
                            }
                    )
        } else {
            KneebuUtils.showSnackBar(
                    KneebuUtils.getString(this@SetPriceandCatActivity,
                            getString(R.string.err_network_response)),
                    this@SetPriceandCatActivity)
        }
    }

    // Drop the placeholder image of each category and call webservice
    @SuppressLint("CheckResult")
    private fun addCategory(): Observable<SignUpModel> {
        // Sends a copy of each category without the first entry of its image list, which is the
        // placeholder slot, so only the added images are sent and a retry still finds the slot.
        return APIServices().apiInterface.addCategory(Gson().toJson(setPriceDescList.map { it.withoutPlaceholder() }))
    }

    // success Dialog which shows on web service response
    private fun showSuccessDialog(message: String) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setCancelable(false)
        alertDialog.setMessage(message)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                KneebuUtils.getString(this@SetPriceandCatActivity, getString(R.string.ok))
        ) { dialogInterface, _ ->
            alertDialog.dismiss()
            // A non-empty PayPal email leads to the drawer, otherwise to the PayPal details
            // screen; both clear the task so Back cannot return here.
            val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
            if (user.paypal_email != null && !TextUtils.isEmpty(user.paypal_email)) {
                startActivity(Intent(this@SetPriceandCatActivity, DrawerActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            } else {
                startActivity(Intent(this@SetPriceandCatActivity, PayPalDetailActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            }
        }
        alertDialog.show()
        val window = alertDialog.window!!
        // The dialog takes 85% of the screen width; for example, a 1080-pixel-wide screen gives
        // 918 pixels.
        window.setLayout((KneebuUtils.getScreenWidth(this) * 0.85f).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT)
    }

    // perform click event of Cancel in PermissionDialog class
    internal var onCancelClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        permissionDialog.dismiss()
    }

    // perform click event of Settings in PermissionDialog class
    internal var onOkClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        permissionDialog.dismiss()
        KneebuUtils.appDetailIntent(this@SetPriceandCatActivity)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Counts transfers that reached COMPLETED in this activity instance; removals from totalImages
     * do not lower it.
     */
    var uploadCount: Int = 0

    fun uploadWithTransferUtility(indexMain: Int, imagePath: String, index: Int) {

        val credentialsProvider = CognitoCachingCredentialsProvider(
                applicationContext,
                "us-east-1:YOUR-IDENTITY-POOL-ID",  // Identity Pool ID
                AppConstants.AMAZON_REGION // Region
        )

        val transferUtility = TransferUtility.builder()
                .context(applicationContext)
                .s3Client(AmazonS3Client(credentialsProvider))
                .build()

        val file = File(imagePath)
        // The key is the text after the last slash, so "/storage/pics/img_1.jpg" is stored as
        // "img_1.jpg".
        val fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1)

        val uploadObserver =
                transferUtility.upload("example-bucket",
                        fileName,
                        file)

        val download = "https://s3." +
                AppConstants.AMAZON_REGION.getName() +
                ".amazonaws.com/example-bucket/" + fileName
        // The public object URL replaces the local path at the same slot before the transfer
        // finishes (onError puts the path back). This is why the JSON sent by addCategory carries
        // S3 URLs rather than device paths.
        setPriceDescList[indexMain].images?.set(index, download)

        // Only one progress dialog is opened for a batch; the first queued upload shows it with
        // the total image count.
        if (!KneebuUtils.isShowingProgressDialog())
            KneebuUtils.showProgressDialog("Uploading ${(totalImages.size)} photos",
                    this@SetPriceandCatActivity, false)

        uploadObserver.setTransferListener(object : TransferListener {
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

                //Log the transferred percentage
                val percentage = (bytesCurrent.toFloat() / bytesTotal * 100).toInt()
                // The percentage is bytes sent over bytes total times 100, so 512 of 2048 bytes
                // logs 25%; a bytesTotal of zero makes the float division give NaN or infinity
                // before toInt.
                Log.d("YourActivity",
                        "ID:$id bytesCurrent: $bytesCurrent bytesTotal: $bytesTotal $percentage%")
            }

            override fun onStateChanged(id: Int, state: TransferState) {
                if (TransferState.COMPLETED == state) {
                    Log.e("imagePath", imagePath)
                    // Each completion raises the counter; when it equals totalImages.size the last
                    // upload dismisses the dialog and posts the data with the URLs already in
                    // place.
                    ++uploadCount
                    // This compares the count of completed uploads against the number of images
                    // added in this screen.
                    if (uploadCount == totalImages.size) {
                        KneebuUtils.dismissProgressDialog()
                        callAddCategoryWS()
                    }
                }
            }

            override fun onError(id: Int, ex: Exception) {
                // The local path goes back in its slot so that the next tap uploads it again.
                setPriceDescList[indexMain].images?.set(index, imagePath)
                KneebuUtils.dismissProgressDialog()
                KneebuUtils.showSnackBar("Image upload error", this@SetPriceandCatActivity)
            }

        })
        // This check only sees a transfer that is already complete when the upload was set up;
        // later completions are handled in onStateChanged.
        if (TransferState.COMPLETED === uploadObserver.state) {
            // Handle a completed upload.
            KneebuUtils.showSnackBar("Upload Done", this)
        }
    }
}

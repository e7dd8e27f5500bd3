/*
 * Lets a provider edit the rate, description and photos of each chosen service category, upload
 * new photos to S3 and then send the changes to the server. The intent supplies the categories and
 * lists of selected, updated and removed category ids. Two parallel lists stay in step through the
 * adapter callbacks: selectedCategoryData, which the adapter shows, and setPriceDescList, which
 * becomes the request, with row i meaning the same category in both. A photo tap stores the row,
 * asks for storage permission and starts the cropper, and the compressed crop joins that row's
 * images and totalImages. Tapping update validates, uploads each local file with TransferUtility,
 * and when uploadCount reaches totalImages.size calls doUpdateCategories, which posts the edit and
 * stores the returned user.
 */
package com.welletix.provider.activities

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
import com.welletix.provider.adapters.EditPriceAdapter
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
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_set_hour_price.*

import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync

import java.io.File

class EditRateAndDescActivity : BaseActivity() {
    private var profilePath: File? = null
    /**
     * Output file for a camera capture, set by camera(); the REQUEST_CAPTURE_IMAGE result reads
     * it, so camera() must have run first.
     */
    private lateinit var tempFile: File
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var imageCompression: ImageCompression
    /**
     * Adapter row that the next cropped photo goes into, set in onImageCameraClick before the
     * cropper opens.
     */
    private var positionImageToAdd: Int = 0
    /**
     * Rows shown by the adapter; index i refers to the same category as setPriceDescList[i].
     */
    private var selectedCategoryData = ArrayList<GetCategoryData>()
    private var userSelCatID = ArrayList<Int>()
    private var imagePath = ""
    private lateinit var mediaHelpers: MediaHelper
    private lateinit var editPriceAdapter: EditPriceAdapter
    /**
     * Per-category rate, description and images that updateCategory turns into the request.
     */
    private var setPriceDescList = ArrayList<SetPriceAndDescModel>()
    /**
     * Both lists are cleared and refilled on every updateCategory call.
     */
    private var addedCategoriesArrayList = ArrayList<SetPriceAndDescModel>()
    private var updatedCategoriesArrayList = ArrayList<SetPriceAndDescModel>()
    /**
     * Holds only the "res:/" placeholder, which stays at image index 0 of every row.
     */
    private var catList = ArrayList<String>()
    /**
     * Working copy of the tapped row's images; handleCrop appends to it and assigns it back to
     * both lists for that row.
     */
    private var selectedImageList = ArrayList<String>()
    private var selectedCatIds = ArrayList<Int>()
    private var updatedCatIds = ArrayList<Int>()
    /**
     * Joined into a comma-separated string by updateCategory.
     */
    private var removedCatIds = ArrayList<Int>()
    /**
     * Holds the https URLs of server images the user removed; updateCategory maps them to image
     * ids.
     */
    private var removedImageIds = ArrayList<String>()
    private lateinit var permissionDialog: PermissionDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_hour_price)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        imageCompression = ImageCompression(this)
        mediaHelpers = MediaHelper(this)

        toolbar.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = KneebuUtils.getString(this@EditRateAndDescActivity, getString(R.string.set_hour_price))
        btn_next.text = KneebuUtils.getString(this@EditRateAndDescActivity, getString(R.string.update))

        // The extra must be present, because casting a missing (null) extra to the non-null list
        // type throws.
        selectedCategoryData = intent.getSerializableExtra("selectedCategoriesList") as ArrayList<GetCategoryData>
        userSelCatID = intent.getIntegerArrayListExtra("selectedCategories") ?: ArrayList()

        // The same extra as above, read into a second list.
        selectedCatIds = intent.getIntegerArrayListExtra("selectedCategories") ?: ArrayList()
        removedCatIds = intent.getIntegerArrayListExtra("removedCategories") ?: ArrayList()
        updatedCatIds = intent.getIntegerArrayListExtra("updatedCategories") ?: ArrayList()

        rv_cat_price.layoutManager = LinearLayoutManager(this)

        rv_cat_price.addItemDecoration(DividerItemDecoration(rv_cat_price.context, DividerItemDecoration.VERTICAL))

        // The placeholder entry is "res:/" plus the drawable id, for example "res:/2131165300" if
        // the id were 2131165300.
        val drawableId = R.drawable.demo_second
        catList.add("res:/$drawableId")


        // Builds one request model per category at the same index, each starting with the
        // placeholder-only list; the id must be non-null because of the !!.
        for (i in selectedCategoryData.indices) {
            selectedCategoryData[i].images = catList
            setPriceDescList.add(SetPriceAndDescModel(selectedCategoryData[i].id!!, selectedCategoryData[i].categoryType))
            setPriceDescList[i].images = catList
        }

        // Must run after the loop above, since it writes into setPriceDescList by the same index
        // i.
        setCategoriesFromUserModel()

        // With no local currency sign the rate is shown as stored; otherwise it is converted and
        // formatted through KneebuUtils.
        val currencySign = KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.getPref())
        for (categoryData in selectedCategoryData) {
            if (TextUtils.isEmpty(currencySign)) {
                categoryData.localCurrencyRate = categoryData.rate.toString()
            } else {
                val localRate = KneebuUtils.getTheLocalCurrencyValue(categoryData.rate ?: 0.0, currencySign)
                categoryData.localCurrencyRate = KneebuUtils.getInDecimalPoint(localRate)
            }
        }

        // The trailing lambda passed here has an empty body; all row events arrive through
        // setOnItemClick below.
        editPriceAdapter = EditPriceAdapter(this, this@EditRateAndDescActivity, selectedCategoryData) {

        }
        editPriceAdapter.setOnItemClick(object : EditPriceAdapter.OnItemClick {
            //CAMERA CLICK
            override fun onImageCameraClick(position: Int) {
                positionImageToAdd = position
                // The second assignment replaces the first, so the working copy is taken from
                // setPriceDescList; after setCategoriesFromUserModel or handleCrop both rows hold
                // the same list instance anyway.
                selectedImageList = ArrayList(selectedCategoryData[position].images!!)
                selectedImageList = ArrayList(setPriceDescList[position].images!!)
                setStoragePermission()
            }

            //remove image
            override fun onImageRemovePosition(imagePosition: Int, catPosition: Int) {

                // An entry starting with "https:" is already on the server and is recorded for
                // deletion; a local path only has to leave the upload queue.
                val imageData = selectedCategoryData[catPosition].images!!.get(imagePosition)
                if (imageData.startsWith("https:")) {

                    removedImageIds.add(selectedCategoryData[catPosition].images!!.get(imagePosition))
                }

                // Removing a local path from totalImages lowers the number of uploads the update
                // button waits for.
                if (totalImages.size > 0) {
                    totalImages.remove(selectedCategoryData[catPosition].images!!.get(imagePosition))
                }
                selectedCategoryData[catPosition].images?.removeAt(imagePosition)
                // Redraws only this category's row so its image strip drops the removed photo.
                editPriceAdapter.notifyItemChanged(catPosition)

                var i: Int = 0
                for (imagesUri in totalImages) {
                    Log.e("totalImages-$i", imagesUri)
                    i++
                }
            }

            // Blank text counts as a rate of 0.0; for example "12.50 " is trimmed and parsed to
            // 12.5 and written to both lists.
            override fun itemRateText(position: Int, text: CharSequence) {
                if (!TextUtils.isEmpty(text.trim().toString())) {
                    selectedCategoryData[position].rate = text.toString().trim().toDouble()
                    setPriceDescList[position].rate = text.toString().trim().toDouble()
                } else {
                    selectedCategoryData[position].rate = "0.0".toDouble()
                    setPriceDescList[position].rate = "0.0".toDouble()
                }

            }

            // The description is kept as typed, untrimmed, in both lists.
            override fun itemDescriptionText(position: Int, text: CharSequence) {
                selectedCategoryData[position].desc = text.toString()
                setPriceDescList[position].desc = text.toString()
            }


        })
        rv_cat_price.adapter = editPriceAdapter

        //next click
        btn_next.setOnClickListener {
            KneebuUtils.hideKeyboard(this@EditRateAndDescActivity, btn_next)
            // Nothing is sent or uploaded unless every category passes checkValidation.
            if (checkValidation()) {
                // With no photos left to upload the edit request goes out directly. Otherwise it
                // waits until every upload completes; uploads done on an earlier tap still count.
                if (uploadCount == totalImages.size) {
                    KneebuUtils.dismissProgressDialog()
                    doUpdateCategories()
                } else {
                    // Walks every category's images, skipping index 0 (the placeholder) and any
                    // entry that is not an existing local file, such as https URLs.
                    for ((i, temp) in setPriceDescList.withIndex()) {
                        for ((j, imageFilePath) in temp.images!!.withIndex()) {
                            if (j != 0) {
                                if (File(imageFilePath).exists()) {
                                    // The work hops to a background thread and straight back to
                                    // the UI thread, so uploadWithTransferUtility always runs on
                                    // the main thread.
                                    doAsync {

                                        activityUiThread {
                                            uploadWithTransferUtility(i, imageFilePath, j)
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

            }
        }
    }

    //upload count
    var uploadCount = 0
    /**
     * Local paths of photos cropped on this screen and not removed since; its size is the upload
     * target compared with uploadCount.
     */
    private var totalImages = ArrayList<String>()

    //check validation
    fun checkValidation(): Boolean {
        for ((i, value) in setPriceDescList.withIndex()) {
            // For "free" categories the rate check has empty branches, so any rate is accepted and
            // only the description is checked.
            if (value.categoryType == "free") {
                if (value.rate.toString().isEmpty() || value.rate == 0.0) {
                } else {
                }
            } else {
                // For other categories a rate of -1.0 means no rate entered and 0.0 is refused,
                // each with its own message.
                if (value.rate == -1.0) {
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this@EditRateAndDescActivity, getString(R.string.val_enter_rate)), this@EditRateAndDescActivity)
                    return false
                } else if (value.rate == 0.0) {
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this@EditRateAndDescActivity, getString(R.string.zero_rate_not_allowed)), this@EditRateAndDescActivity)
                    return false
                }
            }
            // When a category passes and it is the last index, the whole list is valid.
            if (value.desc.toString().isEmpty()) {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this@EditRateAndDescActivity, getString(R.string.val_enter_description)), this@EditRateAndDescActivity)
                return false
            } else if (i == setPriceDescList.size - 1) {
                return true
            }
        }

        return false
    }

    //fetch categories form user model
    private fun setCategoriesFromUserModel() {

        // Copies the saved rate, description and server image URLs of the logged-in user into
        // every selected category with a matching id.
        val loginUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
        val listValue = loginUser.spcategories
        for ((i, value) in selectedCategoryData.withIndex()) {
            for ((j, item) in listValue.withIndex()) {
                if (selectedCategoryData[i].id == listValue[j].id) {
                    selectedCategoryData[i].rate = listValue[j].rate
                    setPriceDescList[i].rate = listValue[j].rate
                    selectedCategoryData[i].desc = listValue[j].desc
                    setPriceDescList[i].desc = listValue[j].desc
                    // A fresh list per match keeps the placeholder at index 0 followed by the
                    // server URLs, and the same instance is given to both lists.
                    val images = ArrayList<String>()
                    images.add("res:/" + R.drawable.demo_second)
                    for (image in listValue[j].images) {
                        images.add(image.image_url)
                    }
                    setPriceDescList[i].images = images
                    selectedCategoryData[i].images = images
                }
            }
        }
    }

    //Set storage permission
    private fun setStoragePermission() {

        // On grant the cropper opens with no source image, so the library shows its own picker;
        // its result comes back as CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        val storageAndCameraPermission = object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

                CropImage.activity().setOutputCompressQuality(100).setGuidelines(CropImageView.Guidelines.ON)
                        .setCropMenuCropButtonTitle(getString(R.string.done)).setFixAspectRatio(true)
                        .start(this@EditRateAndDescActivity)

            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                KneebuUtils.showSnackBar("Permission denied", this@EditRateAndDescActivity)
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                // The dialog is built here with the OK and Cancel listeners below, which dismiss
                // it through permissionDialog.
                permissionDialog = PermissionDialog(this@EditRateAndDescActivity, onOkClickListener, onCancelClickListener, KneebuUtils.getString(this@EditRateAndDescActivity, resources.getString(R.string.msg_permanent_denied_profile_permission_storage)), resources.getString(R.string.app_name))
            }

        }

        // Request code 110 identifies this request when EasyPermissions receives the result in
        // onRequestPermissionsResult.
        EasyPermissions.requestPermissions(
                this,
                storageAndCameraPermission,
                KneebuUtils.getString(this@EditRateAndDescActivity, resources.getString(R.string.msg_allow_storage)),
                110,
                "android.permission-group.STORAGE"
        )
    }





    //CANCEL BUTTON FOR NOT SELECT PERMISSION WHEN ASK PERMANENT DECLINE PERMISSION
    internal var onCancelClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        // Dismisses the permanent-denial dialog without leaving the app.
        override fun onClick(di: DialogInterface, i: Int) {
            permissionDialog.dismiss()
        }
    }

    //OK BUTTON FOR SEE A APP DETAIL FOR PERMISSION WHEN ASK PERMANENT DECLINE PERMISSION
    internal var onOkClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        // Dismisses the dialog and opens the app's system details screen so the user can grant the
        // permission there.
        override fun onClick(di: DialogInterface, i: Int) {
            permissionDialog.dismiss()
            KneebuUtils.appDetailIntent(this@EditRateAndDescActivity)
        }
    }

    /**
     * Offers camera, gallery or cancel; the chosen position in items decides the action below.
     */
    private fun selectImage() {
        val items = arrayOf<CharSequence>(
                KneebuUtils.getString(this, getString(R.string.lbl_take_image_with_camera)),
                KneebuUtils.getString(this, getString(R.string.lbl_choose_photo)),
                KneebuUtils.getString(this, getString(R.string.lbl_cancel))
        )

        val builder = AlertDialog.Builder(this, R.style.AlertDialogStyle)
        builder.setTitle(KneebuUtils.getString(this, getString(R.string.lbl_select_option)))
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 -> {
                    camera()
                }
                1 -> {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    // Request code 200 is matched in onActivityResult to crop the picked gallery
                    // image.
                    startActivityForResult(intent, 200)
                }
                2 -> {
                    dialog.dismiss()
                }
            }
        }
        builder.show()
    }

    private fun camera() {
        // The returned file is kept in tempFile so the capture result can be cropped.
        tempFile = mediaHelpers.captureCamera(AppConstants.REQUEST_CAPTURE_IMAGE)
    }

    /**
     * Hides the title and shows the back arrow, which onOptionsItemSelected handles as
     * android.R.id.home.
     */
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {

            // Back closes the screen without saving; the keyboard is hidden first.
            android.R.id.home -> {
                KneebuUtils.hideKeyboard(this, btn_next)
                finish()
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results of any request are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                AppConstants.REQUEST_CAPTURE_IMAGE -> {
                    // A camera result is cropped only if the capture file exists, with a fixed
                    // aspect ratio.
                    if (tempFile.exists()) {
                        println("FileSize: " + tempFile.length())
                        CropImage.activity(Uri.fromFile(tempFile)).setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true)
                                .start(this)
                    } else {
                        println("temp file is null or does not exist")
                    }

                }
                200 -> {
                    // The picked image URI is read through CropImage and sent to the cropper with
                    // a fixed aspect ratio.
                    val imageUri = CropImage.getPickImageResultUri(this, data)
                    if (imageUri != null) {
                        CropImage.activity(imageUri).setFixAspectRatio(true)
                                .setGuidelines(CropImageView.Guidelines.ON).setFixAspectRatio(true)
                                .start(this)
                    }
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    // The cropped file is compressed and the compressed path is handed to
                    // handleCrop for the row stored in positionImageToAdd.
                    val result = CropImage.getActivityResult(data)
                    if (resultCode == RESULT_OK) {
                        val resultUri = result.uri
                        if (resultUri != null) {
                            profilePath = File(imageCompression.compressImage(resultUri.path))
                            handleCrop(imageCompression.compressImage(resultUri.path))
                        }
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        result.error
                    }
                }
            }


        }

    }

    /**
     * An empty path is ignored; otherwise the photo is added to the tapped row in both lists, the
     * row is redrawn and the path joins the upload queue.
     */
    private fun handleCrop(path: String) {
        if (!TextUtils.isEmpty(path)) {
            imagePath = path
            selectedImageList.add(imagePath)
            selectedCategoryData[positionImageToAdd].images = selectedImageList
            setPriceDescList[positionImageToAdd].images = selectedImageList
            editPriceAdapter.notifyItemChanged(positionImageToAdd)
            totalImages.add(imagePath)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result so EasyPermissions can call the callbacks built in
        // setStoragePermission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }



    /*****BELOW IS THE FUNCTION FOR UPLOADING IMAGE PHOTO***********/
    fun uploadWithTransferUtility(mainIndex : Int ,imageFilePath: String, index: Int) {

        // A new credentials provider and TransferUtility are built for each file uploaded.
        val credentialsProvider = CognitoCachingCredentialsProvider(
                applicationContext,
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                AppConstants.AMAZON_REGION
        )

        val transferUtility = TransferUtility.builder()
                .context(applicationContext)
                .s3Client(AmazonS3Client(credentialsProvider))
                .build()

        // Server URLs need no upload and return before anything is changed.
        if(imageFilePath.startsWith("https:")){
            return
        }
        // The S3 key is the file name after the last "/"; for example "/storage/pics/img_7.jpg"
        // becomes "img_7.jpg".
        val imageFileInCategoryModel = imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1)
        val uploadObserver = transferUtility.upload(
            "example-media-bucket",
            imageFileInCategoryModel,
            File(imageFilePath)
             )

        val imagePathInServer = "https://s3.${AppConstants.AMAZON_REGION.name}.amazonaws.com/example-media-bucket/${imageFileInCategoryModel}"

        // The local path is replaced by the server URL as soon as the upload starts, before it
        // completes (onError puts it back). The request sent later therefore carries URLs, not
        // local paths.
        setPriceDescList[mainIndex].images?.set(index, imagePathInServer)

        // Uploads started together share one progress dialog, shown only if none is showing.
        if (!KneebuUtils.isShowingProgressDialog())
            KneebuUtils.showProgressDialog("Uploading ${totalImages.size} photos", this, false)

        uploadObserver.setTransferListener(object : TransferListener {

            // Each completed upload raises uploadCount, and the upload that brings it to
            // totalImages.size closes the dialog and sends the edit request.
            override fun onStateChanged(id: Int, state: TransferState) {
                if (TransferState.COMPLETED == state) {
                    Log.e("imagePath", imageFilePath)
                    uploadCount += 1
                    if (uploadCount == totalImages.size) {
                        KneebuUtils.dismissProgressDialog()
                        doUpdateCategories()
                    }
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                // Percent done, for example 512 of 2048 bytes gives 25.
                val done = (current.toDouble() / total * 100.0).toInt()
                Log.d("YourActivity", "ID:$id bytesCurrent: $current bytesTotal: $total $done%")
            }

            override fun onError(id: Int, ex: Exception) {
                // The local path goes back in its slot so that the next tap uploads it again.
                setPriceDescList[mainIndex].images?.set(index, imageFilePath)
                KneebuUtils.dismissProgressDialog()
                KneebuUtils.showSnackBar("Image upload error", this@EditRateAndDescActivity)
            }

        })
        // Checked once, straight after the upload is queued, not when it finishes.
        if (TransferState.COMPLETED == uploadObserver.state) {
            KneebuUtils.showSnackBar("Upload Done", this@EditRateAndDescActivity)
        }


    }


    //-------------------------------------------API CALL FOR EDIT CATEGORIES----------------------------------------------
    fun doUpdateCategories() {
        // Without a connection only a snackbar is shown and nothing is sent.
        if (Connectivity.isConnected(this@EditRateAndDescActivity)) {
            KneebuUtils.showProgressDialog(this, this@EditRateAndDescActivity, true)
            updateCategory()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { editCategory ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && this@EditRateAndDescActivity.isDestroyed)
                            return@Consumer
                        if (editCategory != null) {
                            if (editCategory.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                // On success the user data in the response replaces the stored
                                // logged-in user before the success alert.
                                KneebuProviderApplication.loginUser(editCategory.data, sharedPreferences, true)
                                alertSuccess(editCategory.message, true)
                            } else {
                                //error
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(editCategory.message, this@EditRateAndDescActivity)
                            }

                        }
                    }, Consumer { throwable ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this@EditRateAndDescActivity, getString(R.string.something_went_wrong)), this@EditRateAndDescActivity)
                    })
        } else
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@EditRateAndDescActivity, getString(R.string.err_network_response)), this@EditRateAndDescActivity)
    }

    //update category
    private fun updateCategory(): Observable<SignUpModel> {

        // Sends a copy of each category without the placeholder at index 0, so the lists shown
        // keep it for a retry. Each category goes to the updated list if its id was passed in
        // "updatedCategories", and to the added list otherwise.
        addedCategoriesArrayList.clear()
        updatedCategoriesArrayList.clear()
        // Category ids found in updatedCatIds go into the updated list; all others count as added.
        for (category in setPriceDescList) {
            val sent = category.withoutPlaceholder()

            if (updatedCatIds.contains(category.id))
                updatedCategoriesArrayList.add(sent)
            else
                addedCategoriesArrayList.add(sent)

        }

        val apiService = APIServices()
        // Both lists are sent as JSON strings built by Gson.
        val addedCategoriesJson = Gson().toJson(addedCategoriesArrayList)
        val updatedCategoriesArrayJson = Gson().toJson(updatedCategoriesArrayList)
        var removedCategories = ""
        // Joins removed category ids with commas and no trailing comma, for example [3, 7, 9]
        // gives "3,7,9".
        if (removedCatIds.size > 0) {
            removedCatIds.forEach {
                if (it == removedCatIds[removedCatIds.size - 1])
                    removedCategories += it.toString()
                else removedCategories += it.toString() + ","

            }
        }
        var removeImages = ""
        // Each removed URL is matched against the logged-in user's saved images, and the matching
        // image_id is appended with a comma, so ids 12 and 15 give "12,15,".
        if (removedImageIds.size > 0) {

            val loginUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())

            loginUser.spcategories?.forEach {
                it.images.forEach {
                    removedImageIds.forEach { removedImage ->
                        if (it.image_url == removedImage)
                            removeImages += it.image_id.toString() + ","
                    }
                }
            }
        }
        // The four strings are the request parameters; the returned Observable is subscribed in
        // doUpdateCategories.
        return apiService.apiInterface.editCategory(addedCategoriesJson, updatedCategoriesArrayJson, removedCategories, removeImages)
    }

    /**
     * The alert cannot be cancelled; with isFinish true, OK sets RESULT_OK and closes the screen.
     */
    private fun alertSuccess(message: String, isFinish: Boolean) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogStyle).create()
        alertDialog.setTitle(getString(R.string.app_name))
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, KneebuUtils.getString(this@EditRateAndDescActivity, getString(R.string.ok))) { dialog, which ->
            alertDialog.dismiss()
            if (isFinish) {
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        alertDialog.show()
    }
}

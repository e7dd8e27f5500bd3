package com.welletix.provider.utils

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

/**
 * Takes a photo with the device's camera app into a new .jpg file under the app's external
 * pictures folder, shared with the camera through the app's FileProvider
 * (<package>.fileprovider, res/xml/file_paths.xml). The result comes back to the activity or
 * fragment under the request code given.
 */
class MediaHelper private constructor(private val activity: Activity, private val fragment: Fragment?) {

    constructor(activity: Activity) : this(activity, null)

    constructor(fragment: Fragment) : this(fragment.requireActivity(), fragment)

    /** Starts the camera and returns the file the photo will be written to. */
    fun captureCamera(requestCode: Int): File {
        // getExternalFilesDir returns null when external storage is not available, so the photo
        // then goes to internal storage.
        val folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
        folder.mkdirs()
        // The name is made from the current millisecond, so two captures in the same millisecond
        // would share a file.
        val file = File(folder, "IMG_" + System.currentTimeMillis() + ".jpg")
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When started from the fragment, the result goes to that fragment's onActivityResult
        // instead of the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode)
        } else {
            activity.startActivityForResult(intent, requestCode)
        }
        // The file is still empty here; the camera only writes it before returning RESULT_OK.
        return file
    }
}

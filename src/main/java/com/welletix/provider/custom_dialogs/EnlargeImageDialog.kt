/*
 * Shows one image enlarged in a borderless, transparent dialog. The constructor builds the dialog,
 * starts loading the given image string into the drawee view and wires the close icon. showDialog
 * only makes the dialog visible, so the image request begins at construction, before anything is
 * shown.
 */
package com.welletix.provider.custom_dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.provider.R

class EnlargeImageDialog(context: Context, image: String) {
    private var dialog: Dialog? = null
    internal var context: Context
    private lateinit var sdvPhotos: SimpleDraweeView
    private lateinit var ivDismissDialog: AppCompatImageView
    var image: String

    init {
        this.context = context
        this.image = image
        dialog = Dialog(context)
        this.dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        this.dialog!!.setCancelable(true)
        this.dialog!!.setContentView(R.layout.dialog_enlarge_photo)
        this.dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        sdvPhotos = this.dialog!!.findViewById(R.id.sdvPicture)
        ivDismissDialog = this.dialog!!.findViewById(R.id.ivDismissDialog)

        // The string goes to Fresco as-is and is parsed as a URI. It is set only once here, so
        // assigning image later does not reload the view.
        sdvPhotos.setImageURI(image)

        ivDismissDialog.setOnClickListener { dialog!!.dismiss() }
    }

    fun showDialog() {
        dialog!!.show()
    }
}

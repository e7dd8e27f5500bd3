/*
 * Shows a bottom-anchored dialog with a notification sender's photo, name, email and category, and
 * sends a touch-back request for that notification when the touch-back text is tapped. The
 * constructor builds and fills the dialog, and the caller then calls showDialog to display it. On
 * tap, touchBack checks connectivity, shows a progress dialog and subscribes to the API call on an
 * IO thread, with results delivered on the main thread. Every non-null response and every error
 * closes the progress dialog and this dialog and shows a snackbar, while only a success status
 * also writes a record to Firebase.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseRequestModel
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.NotiList
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * activity is only passed to the progress dialog helper, while context loads resources and must be
 * a DrawerActivity, because each snackbar call casts it to one.
 */
class TouchBackDialog(var activity: Activity, internal var context: Context, userData: NotiList) {
    private lateinit var dialog: Dialog
    private lateinit var sdvProfile: SimpleDraweeView
    private lateinit var txtName: AppCompatTextView
    private lateinit var txtEmail: AppCompatTextView
    private lateinit var txtCatName: AppCompatTextView
    private lateinit var ivPhone: AppCompatImageView
    private lateinit var txtTouchBack: TextView
    private lateinit var ivChat: AppCompatImageView

    init {
        dialog = Dialog(context, R.style.DialogSlideAnim)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_notification_touch_request)
        // The transparent window background, bottom gravity and full-width layout make the
        // dialog's own layout the only visible surface, pinned to the bottom edge.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        sdvProfile = dialog.findViewById(R.id.sdv_profile)
        txtName = dialog.findViewById(R.id.txt_name)
        txtEmail = dialog.findViewById(R.id.txt_email)
        txtCatName = dialog.findViewById(R.id.txt_cat_name)
        ivPhone = dialog.findViewById(R.id.iv_phone)
        txtTouchBack = dialog.findViewById(R.id.txt_touch_back)
        ivChat = dialog.findViewById(R.id.iv_chat)

        sdvProfile.setImageURI(userData.profile_image)
        txtName.text = context.getString(R.string.fullname, userData.first_name, userData.last_name)
        txtEmail.text = userData.extra_params.email
        txtCatName.text = userData.extra_params.category_name
        // The request id is captured from userData when the dialog is built, so a tap always
        // targets the notification the dialog was created with.
        txtTouchBack.setOnClickListener(View.OnClickListener {
            touchBack(userData.extra_params.request_id);

        })

    }

    fun showDialog() {
        dialog.show()
    }

    /**
     * requestId is sent as a string, but the success path also parses it with toInt, which throws
     * for non-numeric input.
     */
    private fun touchBack(requestId:String) {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity, context, true)
            // The network call runs on an IO thread, and observeOn moves the result back to the
            // main thread so the dialogs and snackbar can be touched.
            touchBackNotifi(requestId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { commonModel: CommonModel? ->
                        if (commonModel != null) {
                            // Only the success status writes the Firebase record; statuses 101,
                            // 102 and any other value get the same handling, which is to close
                            // both dialogs and show the server message.
                            if (commonModel.status== AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                val firebaseRequestModel = FirebaseRequestModel(0, 0, 0, 0, 0L, -2)
                                // The record is stored under the numeric request id, so the id has
                                // to parse as an Int here.
                                FirebaseHelper.addRequestModel(requestId.toInt(), firebaseRequestModel)
                                KneebuUtils.showSnackBar(commonModel.message, context as DrawerActivity)
                                dialog.dismiss()

                            } else if (commonModel.status== 101) {
                                KneebuUtils.dismissProgressDialog()
                                dialog.dismiss()
                                KneebuUtils.showSnackBar(commonModel.message, context as DrawerActivity)

                            } else if (commonModel.status== 102) {
                                KneebuUtils.dismissProgressDialog()
                                dialog.dismiss()
                                KneebuUtils.showSnackBar(commonModel.message, context as DrawerActivity)

                            } else {
                                KneebuUtils.dismissProgressDialog()
                                dialog.dismiss()
                                KneebuUtils.showSnackBar(commonModel.message, context as DrawerActivity)

                            }
                        }
                    }, Consumer { e: Throwable? ->
                        KneebuUtils.dismissProgressDialog()
                        // Failures are logged and the raw exception text is also shown to the user
                        // in the snackbar.
                        Log.e("error", e.toString())
                        dialog.dismiss()
                        KneebuUtils.showSnackBar(e.toString(), context as DrawerActivity)

                    })
        } else {
            // When offline, no progress dialog is shown and no request is made, so closing this
            // dialog and showing the network error is enough.
            dialog.dismiss()
            KneebuUtils.showSnackBar(context.getString(R.string.err_network_response), context as DrawerActivity)

        }
    }
    /**
     * The Observable is cold, so no request is sent until touchBack subscribes to it.
     */
    private fun touchBackNotifi(requestId: String): Observable<CommonModel> {
        return APIServices().apiInterface.touchBack(requestId)
    }

}

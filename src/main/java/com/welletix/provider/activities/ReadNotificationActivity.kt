/*
 * Acts as a full-screen pass-through screen opened from a notification. It reads the notification
 * extras from the launching intent, then either forwards a chat notification straight on or first
 * marks the notification read on the server. onCreate picks the path by matching the type without
 * regard to case, and copies the needed extras into fields. chatNotification and
 * markNotificationAsRead then forward those fields to SignInActivity when
 * KneebuProviderApplication.isLogoff is set, or to DrawerActivity otherwise. Every path that
 * navigates also finishes this activity.
 */
package com.welletix.provider.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.CommonModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReadNotificationActivity : BaseActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Each of these stays empty until the chosen branch in onCreate copies its extra. Fields a
     * branch does not set are still put into the forwarded intent as empty strings, such as
     * senderId on the mark-as-read path.
     */
    private var notificationId = ""
    private var notificationType = ""
    private var requestId = ""
    private var senderId = ""
    private var contactId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences =
            this.getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)

        // When the extra is absent, no branch runs and the activity stays on this layout without
        // navigating.
        if (intent.getStringExtra("notification_type") != null) {
            // "Chat" or "CHAT" also matches here because the comparison ignores case. Chat
            // notifications skip the server call entirely.
            if (intent.getStringExtra("notification_type")
                    .equals("chat", true)
            ) {
                notificationType = intent.getStringExtra("notification_type") ?: ""
                senderId = intent.getStringExtra("senderId") ?: ""
                chatNotification()
            } else if (intent.getStringExtra("notification_type")
                    .equals("stripe_verified", true)
            ) {
                notificationId = intent.getStringExtra("notification_id") ?: ""
                notificationType = intent.getStringExtra("notification_type") ?: ""
                markNotificationAsRead()
            } else {
                notificationId = intent.getStringExtra("notification_id") ?: ""
                notificationType = intent.getStringExtra("notification_type") ?: ""
                requestId = intent.getStringExtra("request_id") ?: ""
                contactId = intent.getStringExtra("contact_id") ?: ""
                markNotificationAsRead()
            }
        }
    }

    private fun chatNotification() {
        if (KneebuProviderApplication.isLogoff) {
            startActivity(
                Intent(this@ReadNotificationActivity, SignInActivity::class.java)
                    .putExtra("notification_type", notificationType)
                    .putExtra("senderId", senderId)
            )
            finish()
        } else {
            startActivity(
                Intent(this@ReadNotificationActivity, DrawerActivity::class.java)
                    .putExtra("notification_type", notificationType)
                    .putExtra("senderId", senderId)
            )
            finish()
        }
    }

    private fun markNotificationAsRead() {
        // When offline, only a snackbar is shown and the activity stays open without marking or
        // navigating.
        if (Connectivity.isConnected(this@ReadNotificationActivity)) {
            KneebuUtils.showProgressDialog(this@ReadNotificationActivity, this@ReadNotificationActivity, true)
            // The request runs on the io scheduler and its result comes back on the main thread,
            // so the UI calls inside the callbacks run on the main thread.
            readNotification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && this@ReadNotificationActivity.isDestroyed) return@subscribe

                    model?.let {
                        if (it.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()

                            val userModel = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
                            // The guard keeps the stored count from going negative. A count of 3
                            // becomes 2 and is saved, while a count of 0 is left as is and nothing
                            // is saved.
                            if (userModel.unread_notification_cnt > 0) {
                                userModel.unread_notification_cnt -= 1
                                KneebuProviderApplication.loginUser(userModel, sharedPreferences, true)
                            }

                            // Posts the success message so any subscriber on the bus can react
                            // before this screen is replaced.
                            GlobalBus.getBus()
                                .post(
                                    Events.FragmentActivityMessage(
                                        getString(R.string.success_read_msg)
                                    )
                                )

                            // The sign-in intent omits contact_id, which the drawer intent below
                            // includes.
                            if (KneebuProviderApplication.isLogoff) {
                                startActivity(
                                    Intent(
                                        this@ReadNotificationActivity,
                                        SignInActivity::class.java
                                    )
                                        .putExtra("notification_id", notificationId)
                                        .putExtra("notification_type", notificationType)
                                        .putExtra("request_id", requestId)
                                        .putExtra("senderId", senderId)
                                )
                                finish()
                            } else {
                                startActivity(
                                    Intent(
                                        this@ReadNotificationActivity,
                                        DrawerActivity::class.java
                                    )
                                        .putExtra("notification_id", notificationId)
                                        .putExtra("notification_type", notificationType)
                                        .putExtra("request_id", requestId)
                                        .putExtra("contact_id", contactId)
                                        .putExtra("senderId", senderId)
                                )
                                finish()
                            }
                        } else {
                            // A non-success status leaves the activity open and shows the server's
                            // message.
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(
                                it.message,
                                this@ReadNotificationActivity
                            )
                        }
                    }

                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    // Transport or parsing errors end here: the dialog is dismissed, a generic
                    // message is shown, and nothing navigates.
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(
                        KneebuUtils.getString(
                            this@ReadNotificationActivity,
                            getString(R.string.something_went_wrong)
                        ),
                        this@ReadNotificationActivity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    this@ReadNotificationActivity,
                    getString(R.string.err_network_response)
                ),
                this@ReadNotificationActivity
            )
        }
    }

    /**
     * Builds a new APIServices instance for each call. The request is only sent when
     * markNotificationAsRead subscribes to the returned Observable.
     */
    private fun readNotification(): Observable<CommonModel> {
        return APIServices()
            .apiInterface
            .readNotification(notificationId)
    }
}

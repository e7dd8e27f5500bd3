/*
 * Shows and sends the messages of one provider–customer conversation. onViewCreated works out the
 * customer id and the chat-pair key, sets up the list and buttons, and only then attaches a value
 * listener for the customer's details and a child listener for the messages. onDestroyView removes
 * both listeners from references rebuilt from customerId and chatPair, so those values must not
 * change in between. Text is sent directly from the send button. An image goes through the storage
 * permission, the cropper, compression and an S3 upload before being sent as a type 2 message.
 */
package com.welletix.provider.fragments

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.welletix.provider.BaseFragment
import com.welletix.provider.R
import com.welletix.provider.activities.ViewChatImageActivity
import com.welletix.provider.adapters.ChatAdapter
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseCustomerModel
import com.welletix.provider.firebase_database.firebase_models.FirebaseMessageModel
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.ImageCompression
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.PermissionDialog
import kotlinx.android.synthetic.main.fragment_chat.*
import java.io.File

/**
 * The conversation with one customer (argument customer_id, or senderId from a chat push) from
 * MESSAGE/<providerId>_<customerId>. Sending writes the message and both recent-chat entries;
 * while the screen is open the provider's unread counter stays at zero and the provider is online.
 */
class ChatFragment : BaseFragment() {

    /**
     * Stays 0 until onViewCreated. A chat push with a missing or non-numeric senderId also leaves
     * it at 0, and the chat pair is then built for 0.
     */
    private var customerId = 0
    /**
     * Key of the message node. onDestroyView needs the same value to remove the listener that was
     * attached with it.
     */
    private var chatPair = ""
    /**
     * The same list object is handed to ChatAdapter, so it is appended to in place and the adapter
     * is notified; it is never replaced.
     */
    private val messageList = ArrayList<FirebaseMessageModel>()
    private lateinit var chatAdapter: ChatAdapter
    private lateinit var permissionDialog: PermissionDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: Bundle()
        // A chat push carries the sender id as a string, so "57" becomes 57. Ordinary navigation
        // passes CUSTOMER_ID as an Int, which reads as 0 when absent.
        customerId = if (args.getString(AppConstants.NOTIFICATION_FOR) == AppConstants.CHAT) {
            args.getString(AppConstants.SENDER_ID)?.toIntOrNull() ?: 0
        } else {
            args.getInt(AppConstants.CUSTOMER_ID)
        }
        chatPair = KneebuUtils.createChatPair(customerId)
        // The message listener below delivers the whole conversation again
        messageList.clear()

        // stackFromEnd keeps the newest messages at the bottom, next to the input, even when the
        // list is shorter than the screen.
        rv_chat.layoutManager = LinearLayoutManager(activity).apply { stackFromEnd = true }
        // Only image messages (type 2) react to a tap, opening the full-screen viewer with their
        // URL. Taps on text messages do nothing.
        chatAdapter = ChatAdapter(messageList) { message ->
            if (message.type == 2) {
                startActivity(Intent(activity, ViewChatImageActivity::class.java).putExtra(AppConstants.IMAGE_URL, message.imageUrl))
            }
        }
        rv_chat.adapter = chatAdapter

        iv_send.setOnClickListener {
            // Trimmed so that whitespace-only input is not sent. The field is cleared before
            // sending, so a second tap finds it empty.
            val text = et_message.text.toString().trim()
            if (text.isNotEmpty()) {
                et_message.setText("")
                sendMessage(FirebaseMessageModel(message = text, type = 1, isProvider = true))
            }
        }
        iv_attach_image.setOnClickListener { setStoragePermission() }

        // Both listeners use chatAdapter and the views, so they are attached only after those are
        // set up.
        FirebaseHelper.getCustomerDetails(customerId).addValueEventListener(customerListener)
        FirebaseHelper.getMessagesRef(chatPair).addChildEventListener(messageListener)
        // Clears the provider's unread count as the screen opens. messageListener also resets it
        // for each customer message that arrives.
        FirebaseHelper.resetUnreadCounterInProvider(customerId)
    }

    /** The customer's name and whether they are online, kept current. */
    private val customerListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // A missing node gives null and the update is skipped. The view check avoids touching
            // the views when a callback arrives while no view exists.
            val customer = snapshot.getValue(FirebaseCustomerModel::class.java) ?: return
            if (view == null) return
            toolbar_title.text = customer.name
            // Any value other than 1, including the default 0, shows offline.
            txt_online_status.text = getString(if (customer.isOnline == 1) R.string.chat_online else R.string.chat_offline)
        }

        override fun onCancelled(error: DatabaseError) {}
    }

    /**
     * When attached, it fires once for every existing message in key order, then once for each new
     * one. Edits and deletions are ignored, so the list only grows.
     */
    private val messageListener = object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            val message = snapshot.getValue(FirebaseMessageModel::class.java) ?: return
            if (view == null) return
            messageList.add(message)
            chatAdapter.notifyItemInserted(messageList.size - 1)
            rv_chat.scrollToPosition(messageList.size - 1)
            // A customer's message read here is not counted as unread
            if (!message.isProvider) FirebaseHelper.resetUnreadCounterInProvider(customerId)
        }

        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

        override fun onChildRemoved(snapshot: DataSnapshot) {}

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

        override fun onCancelled(error: DatabaseError) {}
    }

    /**
     * Three separate writes with no transaction: the message itself, then the recent-chat entries
     * on both sides, all built from the same model.
     */
    private fun sendMessage(message: FirebaseMessageModel) {
        FirebaseHelper.addNewMessage(message, chatPair)
        FirebaseHelper.addRecentChatEntryReceiver(message, customerId)
        FirebaseHelper.addRecentChatEntryCustomer(message, customerId)
    }

    private fun setStoragePermission() {
        // Request code 110 asks for the storage permission group, with msg_allow_storage as the
        // explanation text.
        EasyPermissions.requestPermissions(this, object : EasyPermissions.PermissionCallbacks {
            override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                // DrawerActivity hands the crop result on to the screen on top, this one
                CropImage.activity().setOutputCompressQuality(100).setGuidelines(CropImageView.Guidelines.ON)
                        .setCropMenuCropButtonTitle(getString(R.string.done)).start(requireActivity())
            }

            override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                KneebuUtils.showSnackBar("Permission denied", activity)
            }

            override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
                // Kept in a field so both button listeners can dismiss the same dialog. The
                // positive button also calls KneebuUtils.appDetailIntent.
                permissionDialog = PermissionDialog(requireActivity(),
                        DialogInterface.OnClickListener { _, _ ->
                            permissionDialog.dismiss()
                            KneebuUtils.appDetailIntent(activity)
                        },
                        DialogInterface.OnClickListener { _, _ -> permissionDialog.dismiss() },
                        getString(R.string.msg_permanent_denied_profile_permission_storage), getString(R.string.app_name))
            }
        }, getString(R.string.msg_allow_storage), 110, Manifest.permission_group.STORAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result so EasyPermissions can call back into the callbacks registered in
        // setStoragePermission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful crop that returns data is handled; a cancelled crop does nothing. The
        // cropped file is compressed first, and the path that compressImage returns is what gets
        // uploaded.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            uploadImage(ImageCompression(activity).compressImage(CropImage.getActivityResult(data).uri.path))
        }
    }

    /** Uploads the picture, then sends it as an image message (type 2). */
    private fun uploadImage(imagePath: String) {
        val context = requireContext().applicationContext
        val transferUtility = TransferUtility.builder().context(context)
                .s3Client(AmazonS3Client(CognitoCachingCredentialsProvider(context, AppConstants.AMAZON_S3_POOL_ID, AppConstants.AMAZON_REGION)))
                .build()
        // The object key is the current time in milliseconds followed by .jpg. The same key is
        // used below to build the public URL.
        val key = System.currentTimeMillis().toString() + ".jpg"
        // Both COMPLETED and onError dismiss this dialog.
        KneebuUtils.showProgressDialog(requireActivity(), requireContext(), false)
        transferUtility.upload(AppConstants.AMAZON_BUCKET_NAME, key, File(imagePath)).setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                if (state == TransferState.COMPLETED) {
                    KneebuUtils.dismissProgressDialog()
                    // The upload can finish after the fragment has gone. In that case nothing is
                    // sent, because getString needs an attached fragment.
                    if (!isAdded) return
                    // Path-style URL built from region name, bucket and key, pointing at the
                    // object just uploaded.
                    val imageUrl = "https://s3." + AppConstants.AMAZON_REGION.getName() + ".amazonaws.com/" +
                            AppConstants.AMAZON_BUCKET_NAME + "/" + key
                    sendMessage(FirebaseMessageModel(message = getString(R.string.chat_photo), type = 2,
                            imageUrl = imageUrl, isProvider = true))
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}

            override fun onError(id: Int, ex: Exception) {
                KneebuUtils.dismissProgressDialog()
                KneebuUtils.showSnackBar("Image upload error", activity)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The provider is online while this screen is resumed. onPause writes 0, so leaving the
        // chat shows the provider as offline.
        FirebaseHelper.setOnlineStatus(1)
    }

    override fun onPause() {
        super.onPause()
        FirebaseHelper.setOnlineStatus(0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listeners from the same references they were added to, which relies on
        // customerId and chatPair still holding their onViewCreated values.
        FirebaseHelper.getCustomerDetails(customerId).removeEventListener(customerListener)
        FirebaseHelper.getMessagesRef(chatPair).removeEventListener(messageListener)
    }
}

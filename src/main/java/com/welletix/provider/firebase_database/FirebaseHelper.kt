/*
 * Gives the provider app static helpers, in a companion object, for reaching Firebase Realtime
 * Database paths. Every call goes through one root reference that is created on first use with
 * offline persistence turned on. Each helper then appends fixed node names and numeric ids to
 * reach request, user, message, recent-chat and queue entries. Writers do not wait for results,
 * while getters return references that callers attach listeners to. Recent-chat updates run as
 * transactions keyed by the logged-in provider's id, which is read fresh on each call. New
 * messages and location updates are also pushed onto a shared QUEUE/tasks list.
 */
package com.welletix.provider.firebase_database

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.firebase_database.firebase_models.FirebaseCustomerModel
import com.welletix.provider.firebase_database.firebase_models.FirebaseMessageModel
import com.welletix.provider.firebase_database.firebase_models.FirebaseRecentChatModel
import com.welletix.provider.firebase_database.firebase_models.FirebaseRequestModel
import com.welletix.provider.firebase_database.firebase_models.FirebaseSetLatLongModel
import com.welletix.provider.firebase_database.firebase_models.FirebaseUserModel

class FirebaseHelper {
    companion object {
        /**
         * Each constant is one path segment; PROVIDER and CUSTOMER are reused under more than one
         * parent, e.g. USERSDETAILS/PROVIDER/7 and RECENTCHAT/PROVIDER/7.
         */
        private val NODE_USERS_DETAILS = "USERSDETAILS"
        private val NODE_REQUESTS      = "REQUESTS"
        private val NODE_USERS         = "USERS"
        private val NODE_PROVIDERS     = "PROVIDER"  // Use the same names as the firebase node!!
        private val NODE_CUSTOMERS     = "CUSTOMER"
        private val NODE_MESSAGES      = "MESSAGE"
        private val NODE_RECENT_CHATS  = "RECENTCHAT"
        private val NODE_QUEUE_PUSH    = "QUEUE"
        private val NODE_TASKS    = "tasks"
        /**
         * Cached root reference, null until getBaseRef first runs.
         */
        private var firebase : DatabaseReference? = null

        /**
         * Creates the root reference on first use and returns the cached one afterwards.
         * Persistence has to be enabled before the database instance is used for anything else, so
         * it sits inside the one-time branch, ahead of reading the reference.
         */
        private fun getBaseRef(): DatabaseReference {
            if(firebase==null) {
                FirebaseDatabase.getInstance().setPersistenceEnabled(true)
                firebase = FirebaseDatabase.getInstance().reference
            }
            return firebase!!
        }

        private val KEY_IS_ONLINE = "isOnline"

        /**
         * Replaces REQUESTS/<requestId> with the whole model, e.g. id 42 writes REQUESTS/42;
         * deleteRequestNode removes that same node.
         */
        fun addRequestModel(requestId: Int, requestModel: FirebaseRequestModel) {
            getBaseRef().child(NODE_REQUESTS).child(requestId.toString()).setValue(requestModel)
        }
        fun deleteRequestNode(requestId: Int) {
            getBaseRef().child(NODE_REQUESTS).child(requestId.toString()).removeValue()
        }

        /**
         * Replaces USERS/<userId> completely, dropping any child that the model does not contain.
         */
        fun addUserModel(userId: Int, userModel: FirebaseUserModel) {
            getBaseRef().child(NODE_USERS).child(userId.toString()).setValue(userModel)
        }

        /**
         * Returns the reference instead of reading it, so callers attach their own listeners to
         * REQUESTS/<requestId> and remove them later.
         */
        fun getRequestIdListener(requestId: Int): DatabaseReference {
            return getBaseRef().child(NODE_REQUESTS).child(requestId.toString())
        }

        /**
         * Points at the current_timestamp child of the request node.
         */
        fun getCurrentTimeStamp(requestId: Int): DatabaseReference {
            return getBaseRef().child(NODE_REQUESTS).child(requestId.toString()).child("current_timestamp")
        }

        fun getEndCurrentTimeStamp(requestId: Int): DatabaseReference {
            return getBaseRef().child(NODE_REQUESTS).child(requestId.toString()).child("current_timestamp")
        }


        /**
         * Points at the start_time child, which sits next to current_timestamp in the same request
         * node.
         */
        fun getStartTimeStamp(requestId: Int): DatabaseReference {
            return getBaseRef().child(NODE_REQUESTS).child(requestId.toString()).child("start_time")
        }


        /**
         * Writes isOnline under USERSDETAILS/PROVIDER/<id of the logged-in provider>, storing the
         * number as given, e.g. 1 or 0.
         */
        fun setOnlineStatus(isOnline: Int) {
            val providerId: Int = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).id
            getBaseRef().child(NODE_USERS_DETAILS).child(NODE_PROVIDERS).child(providerId.toString()).child(KEY_IS_ONLINE).setValue(isOnline).addOnCompleteListener(object: OnCompleteListener<Void>{
                override fun onComplete(task: Task<Void>) {
                }

            })
        }

        /**
         * Writes the provider's detail record at USERSDETAILS/PROVIDER/<userId>, replacing what
         * was there.
         */
        fun addNewProvider(userId: Int, firebaseUserModel: FirebaseCustomerModel) {
            getBaseRef().child(NODE_USERS_DETAILS).child(NODE_PROVIDERS).child(userId.toString()).setValue(firebaseUserModel)
        }


        /**
         * Updates the customer's side of the recent-chat list at
         * RECENTCHAT/CUSTOMER/<customerId>/<providerId>. A transaction makes the unread increment
         * a read-modify-write on the server value, so concurrent messages do not overwrite each
         * other's counts.
         */
        fun addRecentChatEntryReceiver(message: FirebaseMessageModel, customerId: Int) {
            val providerId: Int = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).id
            getBaseRef().child(NODE_RECENT_CHATS).child(NODE_CUSTOMERS).child(customerId.toString()).child(providerId.toString()).runTransaction(object : Transaction.Handler{
                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    Log.d("RecentChatEntryReceiver", "error:" + error + "\n" + "committed:" + committed + "\n" + "currentData:" + currentData)
                }

                // Firebase may call this more than once, first with cached or null data and again
                // after a conflict, so the new value is built only from currentData and the
                // captured arguments.
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    var firRecentChatModel = currentData.getValue(FirebaseRecentChatModel::class.java)
                    // An absent node reads back as null, so a fresh model starts the entry.
                    if (firRecentChatModel == null) {
                        firRecentChatModel = FirebaseRecentChatModel()
                    }
                    firRecentChatModel.message = message.message
                    firRecentChatModel.type = message.type
                    firRecentChatModel.receiverId = customerId
                    firRecentChatModel.senderId = providerId
                    firRecentChatModel.timestamp = message.timestamp
                    // A stored count of 3 becomes 4; a fresh entry gets the model's default plus
                    // one.
                    firRecentChatModel.unreadCount = firRecentChatModel.unreadCount + 1

                    currentData.value = firRecentChatModel
                    return Transaction.success(currentData)
                }
            })
        }

        /**
         * Mirrors the receiver update on the provider's own list at
         * RECENTCHAT/PROVIDER/<providerId>/<customerId>, setting the same sender and receiver
         * fields.
         */
        fun addRecentChatEntryCustomer(message: FirebaseMessageModel, customerId: Int) {
            val providerId: Int = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).id
            getBaseRef().child(NODE_RECENT_CHATS).child(NODE_PROVIDERS).child(providerId.toString()).child(customerId.toString()).runTransaction(object : Transaction.Handler{
                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    Log.d("RecentChatEntrySender", "error:" + error + "\n" + "committed:" + committed + "\n" + "currentData:" + currentData)
                }

                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    var firRecentChatModel = currentData.getValue(FirebaseRecentChatModel::class.java)
                    if (firRecentChatModel == null) {
                        firRecentChatModel = FirebaseRecentChatModel()
                    }
                    firRecentChatModel.message = message.message
                    firRecentChatModel.type = message.type
                    firRecentChatModel.receiverId = customerId
                    firRecentChatModel.senderId = providerId
                    firRecentChatModel.timestamp = message.timestamp
                    // do not increment the unread counter for sender!!

                    currentData.value = firRecentChatModel
                    return Transaction.success(currentData)
                }
            })
        }


        /**
         * Appends the message under MESSAGE/<provCusPair> with a push key, which is unique and
         * sorts by creation time, then queues a copy for notification. The queue write does not
         * wait for the message write to finish.
         */
        fun addNewMessage(messageModel: FirebaseMessageModel, provCusPair: String) {
            getBaseRef().child(NODE_MESSAGES).child(provCusPair).push().setValue(messageModel)

            //send push notification message
            sendNotificationMsg(messageModel)
        }

        /**
         * Pushes the message onto QUEUE/tasks; sendLatLong pushes location updates onto the same
         * list.
         */
        private fun sendNotificationMsg(firMessageModel: FirebaseMessageModel) {
            getBaseRef().child(NODE_QUEUE_PUSH).child(NODE_TASKS).push().setValue(firMessageModel)
        }


        /**
         * Zeroes unreadCount on the provider's entry for this customer and keeps its other fields;
         * if the entry is missing, it writes a new model with default fields and a zero count.
         */
        fun resetUnreadCounterInProvider(customerId: Int) {
            val providerId: Int = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).id
            val targetDbRef = getBaseRef().child(NODE_RECENT_CHATS) // RecentChats node
                .child(NODE_PROVIDERS) // Providers node
                .child(providerId.toString()) // This Provider node
                .child(customerId.toString()) // The customerId node

            targetDbRef.runTransaction(object : Transaction.Handler{
                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {
                    Log.d("resetUnreadCounter", "error:" + error + "\n" + "committed:" + committed + "\n" + "currentData:" + currentData)
                }

                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    var firRecentChatModel = currentData.getValue(FirebaseRecentChatModel::class.java) // view it as FirebaseRecentChatModel class
                    if (firRecentChatModel == null) { // check if exist, if not create a new entry
                        firRecentChatModel = FirebaseRecentChatModel()
                    }
                    firRecentChatModel.unreadCount = 0 // reset unread counter

                    currentData.value = firRecentChatModel // Update changes in FIREBASE
                    return Transaction.success(currentData) // return the modified data
                }
            })
        }

        /**
         * Returns the same MESSAGE/<provCusPair> reference that addNewMessage pushes into, so a
         * listener here sees each new message.
         */
        fun getMessagesRef(provCusPair: String): DatabaseReference {
            return getBaseRef().child(NODE_MESSAGES).child(provCusPair)
        }

        /**
         * Points under USERSDETAILS/CUSTOMER, keyed by the id passed in.
         */
        fun getCustomerDetails(requestId: Int): DatabaseReference {
            return getBaseRef().child(NODE_USERS_DETAILS).child(NODE_CUSTOMERS).child(requestId.toString())
        }

        /**
         * Computed on each access, so it follows whoever is logged in at that moment; it points at
         * the entries written by addRecentChatEntryCustomer and resetUnreadCounterInProvider.
         */
        val recenChatRef: DatabaseReference get() {
            val providerId: Int = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).id
            return getBaseRef().child(NODE_RECENT_CHATS).child(NODE_PROVIDERS).child(providerId.toString())
        }

        /**
         * Pushes the location model onto QUEUE/tasks under a new push key and writes nothing else.
         */
        fun sendLatLong(firebaseSetLatLongModel: FirebaseSetLatLongModel) {
            getBaseRef().child(NODE_QUEUE_PUSH).child(NODE_TASKS).push().setValue(firebaseSetLatLongModel)
        }
    }


}

/*
 * Shows a list of recent chats, one row per customer, kept in step with a realtime database node.
 * When the view is created, a reversed linear list is bound to an adapter over
 * recentlyAddedArraylist, and fetchRecentChatsFromFirebase attaches a child listener ordered by
 * timestamp plus a one-shot read that only drives the spinner and empty state. Each added child,
 * and each changed child not yet listed, triggers a customer lookup; only when that lookup returns
 * is the chat appended with its name and image. Tapping a row opens a chat screen for that
 * customer, and a language-change event on the bus reloads the toolbar title.
 */
package com.welletix.provider.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.welletix.provider.BaseFragment
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.ChatHistoryAdapter
import com.welletix.provider.firebase_database.FirebaseHelper
import com.welletix.provider.firebase_database.firebase_models.FirebaseCustomerModel
import com.welletix.provider.firebase_database.firebase_models.FirebaseRecentChatModel
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.fragment_chat_history.*
import org.greenrobot.eventbus.Subscribe

class ChatHistoryFragment : BaseFragment() {

    private lateinit var chatHistoryAdapter: ChatHistoryAdapter
    /**
     * Rows enter this list only through fetchUserDataForChat, which removes any row with the same
     * customer id before appending, so each customer id appears at most once.
     */
    private var recentlyAddedArraylist: ArrayList<FirebaseRecentChatModel> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The bus is registered here and unregistered in onDestroyView, so the pair runs once per
        // view lifetime.
        GlobalBus.bus.register(this)
        return inflater.inflate(R.layout.fragment_chat_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast assumes the host is a DrawerActivity; it marks the chats entry as the current
        // drawer item.
        val navigationView = (activity as DrawerActivity).findViewById<NavigationView>(R.id.nav_view)
        navigationView.setCheckedItem(R.id.nav_chats)

        initView()

        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.reverseLayout = true
        linearLayoutManager.stackFromEnd = true

        rv_chat_history.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(rv_chat_history.context,
            LinearLayoutManager.VERTICAL)

        rv_chat_history.addItemDecoration(dividerItemDecoration)

        // customerId!! holds for every row, because fetchUserDataForChat sets the id before it
        // adds a row, and updates only touch rows already added.
        chatHistoryAdapter = ChatHistoryAdapter(recentlyAddedArraylist, requireActivity(), { clickedChat ->
            val chatFragment = ChatFragment()
            val data = Bundle()
            data.putInt("customer_id", clickedChat.customerId!!)
            chatFragment.arguments = data
            // add rather than replace keeps this fragment alive under the chat screen, and the
            // back stack entry returns to it on back; the safe calls make this a no-op when the
            // fragment is detached.
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)?.add(R.id.frameContainer, chatFragment)?.commit()
        })

        rv_chat_history.adapter = chatHistoryAdapter
        (rv_chat_history.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        fetchRecentChatsFromFirebase()

    }

    private fun initView() {
        toolbar_title.text = KneebuUtils.getString(requireActivity(), getString(R.string.chat_history))
    }

    private fun fetchRecentChatsFromFirebase() {
        // Detaching first keeps a repeated call from leaving two listeners attached, which would
        // deliver every child twice.
        FirebaseHelper.recenChatRef.removeEventListener(recentChatListEventListener)
        // The attached listener delivers every chat again, so rows kept from an earlier view go.
        recentlyAddedArraylist.clear()

        pbChatList.visibility = View.VISIBLE
        // Initial children arrive in ascending timestamp order. Rows are appended only after each
        // customer lookup returns, however, so the final order follows the order in which those
        // lookups complete.
        val query = FirebaseHelper.recenChatRef.orderByChild(AppConstants.MESSAGE.TIMESTAMP)
        query.addChildEventListener(recentChatListEventListener)
        // This read is on the unordered node and is used only to count children for the empty
        // state; the rows come from the child listener.
        FirebaseHelper.recenChatRef.addListenerForSingleValueEvent(recentChatListSINGLEValueEventListener)
    }

    private val recentChatListSINGLEValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            println("We're done loading chats ${dataSnapshot.childrenCount} items")

            // The callback can arrive after the view is gone, when there is nothing to update.
            if (view == null) return
            pbChatList?.let {
                pbChatList.visibility = View.GONE
            }

            // With zero children, the empty view shows the localized "no chats" text; with, say,
            // three children, both views hide and rows fill in as lookups finish.
            if (dataSnapshot.childrenCount > 0) {
                pbChatList.visibility = View.GONE
                rel_empty_chat_list.visibility = View.GONE
            } else {
                rel_empty_chat_list.visibility = View.VISIBLE
                txt_empty_view.text = KneebuUtils.getString(requireActivity(), getString(R.string.no_chats_found))
                pbChatList.visibility = View.GONE
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    private val recentChatListEventListener = object : ChildEventListener {
        override fun onChildMoved(p0: DataSnapshot, p1: String?) {

        }

        override fun onCancelled(p0: DatabaseError) {

        }

        // Example: if customer 42's message changes while its row sits at index 1 of 3, the fields
        // are copied, and the row moves to index 2, the top of the screen; if there is no row for
        // 42, it is looked up and added.
        override fun onChildChanged(dataSnapshot: DataSnapshot, p1: String?) {
            if (!dataSnapshot.exists())
                return

            if (!isAdded) {
                return
            }

            val tempRecentChatModel = dataSnapshot.getValue(FirebaseRecentChatModel::class.java)
            tempRecentChatModel?.let { logicallyUpdated ->
                val chatCustomerId = Integer.parseInt(dataSnapshot.key!!)
                logicallyUpdated.customerId = chatCustomerId
                var isDataUpdated = false

                for (index in 0 until recentlyAddedArraylist.size) {
                    // Only the message, unread count and timestamp are copied; the name and image
                    // stay as the earlier lookup set them.
                    if (recentlyAddedArraylist[index].customerId != null && recentlyAddedArraylist[index].customerId == chatCustomerId) {
                        recentlyAddedArraylist[index].message = tempRecentChatModel.message
                        recentlyAddedArraylist[index].unreadCount = tempRecentChatModel.unreadCount
                        recentlyAddedArraylist[index].timestamp = tempRecentChatModel.timestamp
                        isDataUpdated = true
                        // The list is shown with reverseLayout, so the last index is drawn at the
                        // top; moving the changed chat there puts the newest conversation first.
                        recentlyAddedArraylist.add(recentlyAddedArraylist.removeAt(index))
                        chatHistoryAdapter.notifyDataSetChanged()
                        // Stopping here is required because the list was just reordered, and
                        // continuing would read shifted indexes.
                        break
                    }
                }

                if (!isDataUpdated) {
                    // A change for a customer not yet shown, for example one whose lookup is still
                    // pending, goes through the same lookup as an added child.
                    fetchUserDataForChat(logicallyUpdated, chatCustomerId)
                }
            }
        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, p1: String?) {
            if (!dataSnapshot.exists())
                return

            if (!isAdded) {
                return
            }

            val tempChatModel = dataSnapshot.getValue(FirebaseRecentChatModel::class.java)
            if (tempChatModel != null) {
                fetchUserDataForChat(tempChatModel, Integer.parseInt(dataSnapshot.key!!))
            }
        }

        override fun onChildRemoved(p0: DataSnapshot) {

        }
    }

    /**
     * Reads the customer record once and copies its name and image onto the chat model; if the
     * record is missing, or cannot be mapped to FirebaseCustomerModel, the chat is never shown.
     */
    private fun fetchUserDataForChat(recentChatModel: FirebaseRecentChatModel, customerId: Int) {
        FirebaseHelper.getCustomerDetails(customerId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (!dataSnapshot.exists())
                    return

                dataSnapshot.getValue(FirebaseCustomerModel::class.java)?.let { customer ->
                    recentChatModel.name = customer.name
                    recentChatModel.imageUrl = customer.imageUrl
                    recentChatModel.customerId = customerId
                    // A chat changed while an earlier lookup was pending comes back twice; the
                    // latest copy replaces the earlier one.
                    recentlyAddedArraylist.removeAll { it.customerId == customerId }
                    recentlyAddedArraylist.add(recentChatModel)

                    // A full refresh is used because the new element is appended at an unknown
                    // visual position relative to rows moved by an update.
                    chatHistoryAdapter.notifyDataSetChanged()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    /**
     * Only the child listener is detached, and only here, so it keeps updating the list while the
     * fragment sits on the back stack without a view; fetchRecentChatsFromFirebase clears the list
     * and reattaches the listener when a new view is created.
     */
    override fun onDestroy() {
        super.onDestroy()
        FirebaseHelper.recenChatRef.removeEventListener(recentChatListEventListener)
    }

    /**
     * The message is compared with a localized string, so only the language-refresh message has an
     * effect; any other message is ignored.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        when (activityFragmentMessage.message) {
            getString(R.string.refresh_language) -> {
                initView()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.bus.unregister(this)
    }

}

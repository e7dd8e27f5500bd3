/*
 * Shows the messages of one thread in a list and lets the user post a reply to it. onViewCreated
 * reads the thread id and subject from the arguments, wires up the list, the swipe refresh and the
 * send button, and then starts the first load through getThreadMessages. getThreadMessages calls
 * listThreadMessage with threadId and the paging cursor lastId, puts each successful batch in
 * front of the messages already held in threadMsgList, which backs the adapter, and stores the
 * last_id the server returns. A successful reply from replyToThread resets lastId and the list and
 * loads the thread again from the start. Both requests run on the io scheduler and handle their
 * results on the main thread, and results that arrive once the fragment is no longer added are
 * dropped.
 */
package com.welletix.provider.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welletix.provider.R
import com.welletix.provider.adapters.ThreadMessageAdapter
import com.welletix.provider.models.CommonModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import com.welletix.user.models.ThreadMsgListResponse
import com.welletix.user.models.ThreadMsgResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ThreadMessagesFragment : Fragment() {

    /**
     * Parsed from the thread_id argument, it stays 0 when that argument is absent, and it is sent
     * with every list request and every reply request.
     */
    private var threadId: Int=0
    private lateinit var threadMsgAdapter: ThreadMessageAdapter
    private var threadSubject = ""
    /**
     * Paging cursor passed to listThreadMessages. A value of 0 asks for the thread from the start,
     * and after that it takes the last_id of each successful non-empty batch.
     */
    private var lastId = 0
    /**
     * Backing list handed to the adapter. Every change made to it here is followed by
     * notifyDataSetChanged.
     */
    private var threadMsgList: ArrayList<ThreadMsgListResponse> = ArrayList()
    /**
     * Scratch copy used only while a new batch is put in front of the messages already held.
     */
    private var tempMsgList: ArrayList<ThreadMsgListResponse> = ArrayList()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_thread_messages, container, false)
    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When no subject argument is given, the tickets string is used as the toolbar title.
        if (arguments?.getString("thread_subject") != null) {
            threadSubject = arguments?.getString("thread_subject").toString()
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                    KneebuUtils.getString(requireActivity(), threadSubject)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                    KneebuUtils.getString(requireActivity(), getString(R.string.tickets))
        }
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).layoutManager = layoutManager
        if (arguments?.getString("thread_id") != null) {
            // The argument must be a decimal integer string, because toInt throws on anything
            // else.
            threadId = (arguments?.getString("thread_id") ?: "").toInt()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).setOnRefreshListener {
            // Passing 1 makes the loader scroll to the end of the newly fetched batch, not to the
            // end of the whole list.
            getThreadMessages(1)
        }

        threadMsgAdapter = ThreadMessageAdapter(requireActivity(), requireContext(), threadMsgList) {
        }
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).adapter = threadMsgAdapter
        // The scroll runs 100 ms later, after the current layout pass has had a chance to place
        // the items.
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed(
                {
                    requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                            .scrollToPosition(threadMsgAdapter.itemCount - 1)
                }, 100
        )
        // A view recreated from the back stack loads the thread again from the start.
        lastId = 0
        threadMsgList.clear()
        // Passing 0 marks an ordinary load, so when it finishes the list is scrolled to its last
        // item.
        getThreadMessages(0)

        // Together with the plain text input type set just below, this makes the keyboard offer a
        // Done action instead of a newline key.
        requireView().findViewById<AppCompatEditText>(R.id.et_message).imeOptions = EditorInfo.IME_ACTION_DONE
        requireView().findViewById<AppCompatEditText>(R.id.et_message).setRawInputType(InputType.TYPE_CLASS_TEXT)

        /** Scrolls to the latest message when the list shrinks, e.g. while the keyboard opens. **/
        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).addOnLayoutChangeListener(
                View.OnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                    if (bottom < oldBottom) {
                        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed(
                                {
                                    requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                                            .scrollToPosition(threadMsgAdapter.itemCount - 1)
                                }, 100
                        )
                    }
                }
        )
        requireView().findViewById<AppCompatImageView>(R.id.iv_send).setOnClickListener {
            val typedMsg = requireView().findViewById<AppCompatEditText>(R.id.et_message)
            // Empty text sends nothing. Text made only of spaces has a non-zero length, so it is
            // still sent.
            if (!TextUtils.isEmpty(typedMsg.text)) {
                replyToThread(typedMsg.text.toString())
            }
        }
    }

    /**
     * Loads one batch after lastId and merges it into threadMsgList. swipeCall is 1 for a
     * pull-to-refresh and 0 otherwise, and it only changes where the list is scrolled afterwards.
     * Every path out of this method, whether success, empty batch, failure status, error or
     * offline, hides the progress bar and stops the swipe spinner.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun getThreadMessages(swipeCall: Int) {
        if (Connectivity.isConnected(activity)) {
            listThreadMessage()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<ThreadMsgResponse> { t ->
                        if (!isAdded) {
                            // Results that arrive after the fragment has been removed are dropped,
                            // because requireView and requireActivity would throw at that point.
                            return@Consumer
                        }
                        if (t != null) {
                            if (t.status == AppConstants.SUCCESS) {
                                // An empty batch only stops the loaders. lastId and the list stay
                                // as they were, so the next swipe asks again with the same cursor.
                                if (t.data.list.isNotEmpty()) {
                                    requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility =
                                            View.GONE
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing =
                                            false
                                    // The new batch goes in front of the held messages. For
                                    // example, held [m1..m20] plus batch [n1..n10] gives [n1..n10,
                                    // m1..m20].
                                    if (threadMsgList.size > 0) {
                                        tempMsgList.clear()
                                        tempMsgList.addAll(threadMsgList)
                                        threadMsgList.clear()
                                        threadMsgList.addAll(t.data.list)
                                        threadMsgList.addAll(tempMsgList)
                                    } else {
                                        threadMsgList.addAll(t.data.list)
                                    }
                                    threadMsgAdapter.notifyDataSetChanged()
                                    // After a swipe, the view scrolls to the last item of the new
                                    // batch, which sits just before the messages already shown; 10
                                    // new items in front of 20 held gives index 9. Otherwise it
                                    // scrolls to index itemCount - 1.
                                    if (swipeCall == 1) {
                                        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed(
                                                {
                                                    requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                                                            .scrollToPosition(t.data.list.size - 1)
                                                }, 100)
                                    } else {
                                        requireView().findViewById<RecyclerView>(R.id.rv_thread_msg).postDelayed(
                                                {
                                                    requireView().findViewById<RecyclerView>(R.id.rv_thread_msg)
                                                            .scrollToPosition(threadMsgAdapter.itemCount - 1)
                                                }, 100)
                                    }
                                    // This cursor is only advanced after the merge, so a failed or
                                    // empty response leaves the next request asking from the same
                                    // point.
                                    lastId = t.data.last_id
                                } else {
                                    requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility =
                                            View.GONE
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing =
                                            false
                                }
                            } else {
                                // A non-200 status dismisses the progress dialog and stops the
                                // progress bar and the swipe spinner.
                                KneebuUtils.dismissProgressDialog()
                                requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility = View.GONE
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing = false
                                KneebuUtils.showSnackBar(
                                        t.message, activity

                                )
                            }
                        }
                    }, Consumer<Throwable> { throwable ->
                        if (isAdded) {
                            // Clears the same loading state as the failure-status branch, then
                            // shows a generic message; the throwable itself is only logged.
                            KneebuUtils.dismissProgressDialog()
                            requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility = View.GONE
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing =
                                    false
                            Log.e("error", throwable.toString())
                            KneebuUtils.showSnackBar(
                                    KneebuUtils.getString(
                                            requireActivity(), getString(R.string.something_went_wrong)
                                    ), activity
                            )

                        }
                    })
        } else {
            // When offline, no request is made, and the loaders are stopped so the swipe spinner
            // does not stay on.
            requireView().findViewById<ProgressBar>(R.id.pb_messages).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_msg).isRefreshing = false
            KneebuUtils.showSnackBar(
                    KneebuUtils.getString(
                            requireActivity(), getString(R.string.err_network_response)
                    ), activity
            )
        }
    }

    /**
     * Builds a new APIServices on each call and reads threadId and lastId at that moment. The
     * cursor sent is therefore the one set by the last successful non-empty batch, or 0 after a
     * reset.
     */
    private fun listThreadMessage(): Observable<ThreadMsgResponse> {
        return APIServices().apiInterface.listThreadMessages(threadId, lastId)
    }

    /**
     * Posts the typed text to the thread. Unlike getThreadMessages, it does not change the
     * progress bar or the swipe spinner.
     */
    private fun replyToThread(threadMessage: String) {
        if (Connectivity.isConnected(activity)) {
            messageReplyToThread(threadMessage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<CommonModel> { t ->
                        if (!isAdded) {
                            return@Consumer
                        }
                        if (t != null) {
                            if (t.status == AppConstants.SUCCESS) {
                                // On success the input is cleared and the whole thread is reloaded
                                // from lastId 0, so the new reply appears along with the rest. The
                                // list is emptied and the adapter notified first, so the old rows
                                // disappear before the reload fills the list again.
                                requireView().findViewById<AppCompatEditText>(R.id.et_message).text!!.clear()
                                lastId = 0
                                threadMsgList.clear()
                                threadMsgAdapter.notifyDataSetChanged()
                                getThreadMessages(0)
                            } else {
                                // Any other status shows the server message and leaves the typed
                                // text in the field, so it can be sent again.
                                KneebuUtils.showSnackBar(
                                        t.message, activity

                                )
                            }
                        }
                    }, Consumer<Throwable> { throwable ->
                        if (isAdded) {
                            // Errors are logged and shown as a generic message, and the text field
                            // is left unchanged.
                            Log.e("error", throwable.toString())
                            KneebuUtils.showSnackBar(
                                    KneebuUtils.getString(
                                            requireActivity(), getString(R.string.something_went_wrong)
                                    ), activity

                            )
                        }
                    })
        } else {
            // When offline, nothing is sent and the typed text stays in the field.
            KneebuUtils.showSnackBar(
                    KneebuUtils.getString(
                            requireActivity(), getString(R.string.err_network_response)
                    ), activity
            )
        }
    }

    /**
     * Sends threadId, the message text and the fixed value "sp" as the third argument.
     */
    private fun messageReplyToThread(threadMessage: String): Observable<CommonModel> {
        return APIServices().apiInterface.replyMsgToThread(threadId, threadMessage, "sp")
    }
}

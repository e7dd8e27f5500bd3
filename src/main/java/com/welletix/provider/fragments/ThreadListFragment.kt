/*
 * A fragment that shows support threads in a RecyclerView: it fetches them from the API, supports
 * pull-to-refresh, shows an empty-state panel and opens either a thread's messages or a new-thread
 * form. onCreateView registers the fragment on GlobalBus, and onViewCreated wires the views and
 * adapter before calling getThreadList for the first time. getThreadList checks connectivity, runs
 * getAllThreads on the io scheduler and appends the results to threadList on the main thread,
 * which is the same list handed to the adapter. Both pull-to-refresh and a refresh_thread_list bus
 * event clear that list before fetching again, so rows are not duplicated.
 */
package com.welletix.provider.fragments

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welletix.provider.R
import com.welletix.provider.adapters.ThreadListAdapter
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils
import com.welletix.user.models.ThreadList
import com.welletix.user.models.ThreadListResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe

class ThreadListFragment : Fragment() {

    /**
     * Assigned in onViewCreated. The refresh listener, the layout listener and the bus handler all
     * read it and expect that assignment to have run.
     */
    private lateinit var threadAdapter: ThreadListAdapter
    /**
     * Backing list passed to the adapter. Fetches only append to it with addAll, so every refetch
     * path clears it first.
     */
    private var threadList = ArrayList<ThreadList>()
    /**
     * Read by getThreadList to decide whether to show the blocking progress dialog; message sets
     * it to true before refetching.
     */
    private var showProgressDialog = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Paired with the unregister in onDestroyView, so bus events are delivered only while this
        // fragment is registered.
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_thread_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
            KneebuUtils.getString(requireActivity(), getString(R.string.tickets))
        val recyclerViewLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_thread_list).layoutManager =
            recyclerViewLayoutManager
        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.rv_thread_list).context,
            LinearLayoutManager.VERTICAL
        )
        requireView().findViewById<RecyclerView>(R.id.rv_thread_list)
            .addItemDecoration(dividerItemDecoration)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).setColorSchemeResources(
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark,
            R.color.colorPrimaryDark
        )

        // Clears the rows and notifies the adapter before refetching, so stale threads vanish
        // while the request runs and the response then fills the list from empty.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).setOnRefreshListener {
            threadList.clear()
            threadAdapter.notifyDataSetChanged()
            getThreadList()
        }
        // When the list shrinks (e.g. the keyboard opens), keep the last item in view
        requireView().findViewById<RecyclerView>(R.id.rv_thread_list)
            .addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (bottom < oldBottom) {
                    // The 100 ms delay lets the smaller layout finish before scrolling to the last
                    // item.
                    requireView().findViewById<RecyclerView>(R.id.rv_thread_list).postDelayed(Runnable {
                        requireView().findViewById<RecyclerView>(R.id.rv_thread_list).scrollToPosition(
                            threadAdapter.itemCount - 1
                        )
                    }, 100)
                }
            }

        // The click callback gets the tapped ThreadList and passes its id and subject as strings
        // under thread_id and thread_subject. Because the messages screen is added rather than
        // replaced, this list stays underneath, and Back pops it off.
        threadAdapter = ThreadListAdapter(requireActivity(), requireContext(),threadList) {
            val myBundle = Bundle()
            myBundle.putString("thread_id", it.id.toString())
            myBundle.putString("thread_subject", it.subject)

            val threadMessagesFragment = ThreadMessagesFragment()
            threadMessagesFragment.arguments = myBundle
            val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
            fragmentTransaction?.addToBackStack(null)
            fragmentTransaction?.add(R.id.frameContainer, threadMessagesFragment)?.commit()
        }

        requireView().findViewById<RecyclerView>(R.id.rv_thread_list).adapter = threadAdapter

        // Runs after the adapter is attached, so notifyDataSetChanged in the response handler
        // reaches the RecyclerView.
        getThreadList()

        // Opens ContactUsFragment on top with a fade transition; its arguments bundle is empty.
        requireView().findViewById<AppCompatImageView>(R.id.iv_create_thread).setOnClickListener {

            val contactUsFragment = ContactUsFragment()
            val args = Bundle()
            contactUsFragment.arguments = args

            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.frameContainer, contactUsFragment).setTransitionStyle(
                    FragmentTransaction.TRANSIT_FRAGMENT_FADE
                ).addToBackStack(null).commit()
        }
    }

    private fun getThreadList() {
        // When offline, no request is made: only the refresh spinner is stopped and a network
        // error snackbar is shown.
        if (Connectivity.isConnected((activity)!!)) {
            if (showProgressDialog)
                KneebuUtils.showProgressDialog(requireActivity(), requireContext(), true)

            // The request runs on an io thread and the results arrive on the main thread, because
            // the handlers touch views. The isAdded check drops responses that arrive after the
            // fragment is detached, where requireView and requireActivity would throw.
            getAllThreads().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ threadListResponse ->
                    if (!isAdded)
                        return@subscribe

                    if (threadListResponse != null) {
                        // Both branches dismiss the dialog and stop the refresh spinner. Only a
                        // success status appends data; otherwise the server message is shown.
                        if (threadListResponse.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).isRefreshing =
                                false
                            threadList.addAll(threadListResponse.data)
                            threadAdapter.notifyDataSetChanged()
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).isRefreshing = false
                            KneebuUtils.showSnackBar(threadListResponse.message, activity as Activity)
                        }
                        // This check runs after either branch. For example, if a refresh clears
                        // the list and the server then returns a failure status, the list is
                        // empty, so the no-thread panel appears along with the snackbar.
                        if (threadList.isEmpty()) {
                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.txt_empty_view).text =
                                KneebuUtils.getString(
                                    requireActivity(),
                                    getString(R.string.no_thread_created)
                                )
                        } else
                            requireView().findViewById<RelativeLayout>(R.id.rel_empty_list).visibility =
                                View.GONE
                    }
                }, { throwable ->
                    if (!isAdded)
                        // Same detach guard for the error path, which logs the throwable and shows
                        // a generic error snackbar.
                        return@subscribe
                    KneebuUtils.dismissProgressDialog()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).isRefreshing = false
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(),getString(R.string.something_went_wrong)),
                        activity as Activity
                    )
                })
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_thread_list).isRefreshing = false
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(),getString(R.string.err_network_response)), requireActivity())
        }

    }

    /**
     * Returns the API call as an Observable; getThreadList chooses the threads and subscribes.
     */
    private fun getAllThreads(): Observable<ThreadListResponse> {
        return APIServices().getApiInterface().listAllThreads()
    }

    /**
     * Acts only on a message whose text equals the refresh_thread_list string. It clears both the
     * shared list and the adapter's contents through clearList, then starts the fetch.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_thread_list)) {
            showProgressDialog = true
            threadList.clear()
            threadAdapter.clearList()
            getThreadList()

            // The fetch is asynchronous, so this hands the adapter the still-empty list; the
            // response is later appended to that same list.
            threadAdapter.setListItems(threadList)
            requireView().findViewById<RecyclerView>(R.id.rv_thread_list).adapter = threadAdapter
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, bus events no longer reach message, which uses requireView.
        GlobalBus.getBus().unregister(this)
    }
}

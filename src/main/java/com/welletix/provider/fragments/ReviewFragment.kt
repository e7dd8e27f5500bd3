/*
 * Shows a paged list of reviews in a RecyclerView, fetched from the API with a `lastId` cursor and
 * the logged-in user's `company_id`. `onViewCreated` wires up the list, the pull-to-refresh and an
 * `EndlessScrollListener`. The first load, each scroll to the end and each refresh all go through
 * `doGetReviews`. That method appends the returned page to `reviewList`, which is the same list
 * the adapter displays. It then stores the response's `last_id` as the cursor for the next request
 * and stops further paging once a page comes back empty.
 */
package com.welletix.provider.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.adapters.ReviewAdapter
import com.welletix.provider.models.GetReviewResponse
import com.welletix.provider.models.ReviewUserData
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.EndlessScrollListener
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_reviews.view.*

class ReviewFragment : Fragment() {

    // Gate read by the scroll listener. It becomes false when a page returns no items and is set
    // back to true on refresh.
    private var loadNextpage: Boolean = true
    private lateinit var reviewAdapter: ReviewAdapter
    // This same instance is handed to `ReviewAdapter`, so changing it in place and then calling
    // `notifyDataSetChanged` is how the rows change. Replacing it with a new list would leave the
    // adapter showing the old one.
    private var reviewList: ArrayList<ReviewUserData> = ArrayList()
    // Paging cursor sent with each request. 0 starts from the beginning, and after each successful
    // response it is replaced by `last_id`.
    private var lastId: Int = 0
    private lateinit var endlessScrollListener: EndlessScrollListener
    private var company_id: Int=0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reviews, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val loggedUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())

        requireView().toolbar_title.text =
                getString(R.string.review_title, loggedUser.first_name)

        val linearLayoutManager = LinearLayoutManager(context)

        requireView().rv_reviews.layoutManager = linearLayoutManager

        requireView().rv_reviews.addItemDecoration(
                DividerItemDecoration(
                        requireView().rv_reviews.context,
                        DividerItemDecoration.VERTICAL
                )
        )


        // The `page` and `totalItemsCount` arguments are ignored, because the next page is chosen
        // by `lastId`, not by a page number.
        endlessScrollListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (loadNextpage) {
                    doGetReviews()
                }
            }

        }

        requireView().swipe_reviews.setColorSchemeResources(
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark
        )
        // Resets the cursor and the gate and empties the list before requesting, so the first page
        // replaces the old rows instead of being appended after them.
        requireView().swipe_reviews.setOnRefreshListener {
            lastId = 0
            loadNextpage = true
            reviewList.clear()
            reviewAdapter.notifyDataSetChanged()
            doGetReviews()
        }

        requireView().rv_reviews.addOnScrollListener(endlessScrollListener)

        // The adapter must exist before the first `doGetReviews` call, since the success handler
        // uses the lateinit `reviewAdapter`. Its trailing callback is empty.
        reviewAdapter = ReviewAdapter(requireContext(), reviewList) {

        }



        requireView().rv_reviews.adapter = reviewAdapter

        doGetReviews()

    }

    private fun doGetReviews() {
        // When offline, only a snackbar is shown and the refresh spinner is stopped. No request is
        // made and the paging state is left unchanged.
        if (Connectivity.isConnected(activity)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, getContext() as DrawerActivity, true)
            getReviews().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (!isAdded) return@subscribe
                        if (response != null) {
                            if (response.status == AppConstants.SUCCESS) {
                                KneebuUtils.dismissProgressDialog()
                                requireView().swipe_reviews.isRefreshing = false
                                // Appends the page and then advances the cursor. For example, a
                                // response with `last_id` 40 makes the next request send `lastId`
                                // 40.
                                reviewList.addAll(response.data.list)
                                reviewAdapter.notifyDataSetChanged()
                                lastId = response.data.last_id
                                // Only an empty page ends paging. A full final page keeps the gate
                                // open, so the next scroll to the end sends one more request that
                                // returns no items.
                                loadNextpage = response.data.list.isNotEmpty()

                                // Uses the adapter's total count rather than this page's size, so
                                // an empty later page keeps the earlier rows visible and the empty
                                // view hidden.
                                if (reviewAdapter.itemCount > 0) {
                                    KneebuUtils.dismissProgressDialog()
                                    requireView().rel_empty_list.visibility = View.GONE
                                } else {
                                    KneebuUtils.dismissProgressDialog()
                                    requireView().rel_empty_list.visibility = View.VISIBLE
                                }
                            } else {
                                // On a non-success status, the server's message is shown and the
                                // list, cursor and gate are left as they were.
                                KneebuUtils.dismissProgressDialog()
                                requireView().swipe_reviews.isRefreshing = false
                                KneebuUtils.showSnackBar(response.message, activity)
                            }
                        }

                    }, { throwable ->
                        if (isAdded) {
                            // Errors that arrive after the fragment is detached are dropped by the
                            // `isAdded` check above, so `requireView` is only reached while
                            // attached.
                            KneebuUtils.dismissProgressDialog()
                            requireView().swipe_reviews.isRefreshing = false
                            Log.e("error", throwable.toString())
                            KneebuUtils.showSnackBar(
                                    KneebuUtils.getString(
                                            requireActivity(),
                                            getString(R.string.something_went_wrong)
                                    ), activity
                            )
                        }
                    })
        } else {
            requireView().swipe_reviews.isRefreshing = false
            KneebuUtils.showSnackBar(
                    KneebuUtils.getString(
                            requireActivity(),
                            getString(R.string.err_network_response)
                    ), activity
            )
        }
    }

    private fun getReviews(): Observable<GetReviewResponse> {

        // Read again from the stored login on every request rather than cached once in
        // `onViewCreated`.
        company_id=KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref()).company_id
        return APIServices().apiInterface.getReviewList(lastId,company_id)
    }

}

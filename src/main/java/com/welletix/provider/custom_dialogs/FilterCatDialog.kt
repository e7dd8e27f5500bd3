/*
 * Presents a full-width dialog at the bottom of the screen that lists categories fetched from the
 * server and reports the tapped one to a listener. Construction builds the window and the list,
 * starts the request, and attaches an adapter that shares catList. Items added when the response
 * arrives appear after notifyDataSetChanged. Tapping a category dismisses the dialog and then
 * forwards its name and id to the listener set through setOnItemClick, which must be registered
 * before any tap. showDialog and hideDialog only toggle visibility, and the list is loaded once
 * per instance.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.adapters.FilterCatAdapter
import com.welletix.provider.models.FilterCatList
import com.welletix.provider.models.GetAllFilterCatListModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class FilterCatDialog(activity: Activity, context: Context) {
    internal var context: Context
    var activity: Activity
    private var dialog: Dialog? = null
    private lateinit var rvFilterCatList: RecyclerView
    /**
     * This is the same list instance the adapter holds. The response is appended to it rather than
     * replacing it, so the adapter sees the new rows.
     */
    private var catList = ArrayList<FilterCatList>()
    private lateinit var filterCatListAdapter: FilterCatAdapter
    private var onItemClick: OnItemClick? = null

    init {
        this.context = context
        this.activity = activity
        dialog = Dialog(this.context, R.style.DialogSlideAnim)
        this.dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        this.dialog!!.setCancelable(true)
        this.dialog!!.setContentView(R.layout.dialog_filter_cat_list)
        this.dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Gravity BOTTOM with MATCH_PARENT width and WRAP_CONTENT height makes the window span the
        // screen width and rise only as tall as its rows.
        this.dialog!!.window!!.setGravity(Gravity.BOTTOM)
        this.dialog!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        rvFilterCatList = this.dialog!!.findViewById(R.id.rv_filter_cat_list)
        rvFilterCatList.setLayoutManager(LinearLayoutManager(this.context))
        rvFilterCatList.addItemDecoration(
            DividerItemDecoration(
                rvFilterCatList.getContext(),
                DividerItemDecoration.VERTICAL
            )
        )

        // The request starts before filterCatListAdapter is assigned. This works because the
        // result is delivered through observeOn on the main thread. When the dialog is built on
        // the main thread, that delivery runs only after this init block has finished.
        doAllCatList()
        filterCatListAdapter = FilterCatAdapter(this.context, catList) { }
        rvFilterCatList.setAdapter(filterCatListAdapter)
        filterCatListAdapter.setOnItemClick(object : FilterCatAdapter.OnItemClick {
            override fun onCatClick(catName: String?, catId: String) {
                dialog!!.dismiss()
                // The dialog is dismissed before the listener runs. onItemClick is asserted
                // non-null, so a tap without an earlier setOnItemClick throws.
                onItemClick!!.onCatClick(catName, catId)
            }
        })
    }

    fun showDialog() {
        dialog!!.show()
    }

    fun hideDialog() {
        dialog?.let {
            // A dialog that was never shown, or is already closed, is left untouched.
            if (it.isShowing) {
                it.hide()
                it.dismiss()
            }
        }
    }

    /**
     * Errors are shown as a snackbar on the activity. With no connection, no request is made and
     * the list stays empty.
     */
    private fun doAllCatList() {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity, context, true)

            getCategoryList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { model ->
                    if (model != null) {
                        // Only a status equal to AppConstants.SUCCESS adds data. Any other status
                        // shows the server's message and leaves the list empty.
                        if (model.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()
                            catList.addAll(model.data)
                            filterCatListAdapter.notifyDataSetChanged()
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(model.message, activity)
                        }
                    }
                }, Consumer { e ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", e.toString())
                    KneebuUtils.showSnackBar(
                        context.getString(R.string.something_went_wrong),
                        activity
                    )
                })
        } else {
            KneebuUtils.showSnackBar(
                context.getString(R.string.err_network_response),
                activity
            )
        }
    }

    /**
     * A new APIServices is created on each call. The returned Observable does nothing until it is
     * subscribed, and doAllCatList moves that work to the io scheduler.
     */
    private fun getCategoryList(): Observable<GetAllFilterCatListModel> {
        return APIServices()
            .apiInterface.getAllCatList()
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    interface OnItemClick {
        fun onCatClick(catName: String?, catId: String)
    }
}

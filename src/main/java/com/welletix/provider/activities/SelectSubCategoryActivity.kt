/*
 * Shows the sub-categories of one category in a two-column grid, lets the user tick and untick
 * them, and hands the selection back to the calling screen. The caller's earlier selection arrives
 * in the intent. getSubCatWS fetches the grid on an IO thread, and onSuccess on the main thread
 * ticks every fetched item whose id is in that earlier selection. Two lists are kept in step by
 * the click callbacks. selectedCat is the caller's list plus new ticks and is what gets returned,
 * while selectedSubCat holds only ticks that belong to the current grid. The activity registers
 * with the event bus in onCreate and unregisters in onDestroy.
 */
package com.welletix.provider.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.welletix.provider.R
import com.welletix.provider.adapters.SubCategoryAdapter
import com.welletix.provider.models.GetCategoryData
import com.welletix.provider.models.GetCategoryModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.Events
import com.welletix.provider.utils.GlobalBus
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_select_subcategory.*

import org.greenrobot.eventbus.Subscribe

@Suppress("UNCHECKED_CAST")
class SelectSubCategoryActivity : BaseActivity() {

    /**
     * Holds the last successful response and is assigned only in onSuccess.
     */
    private lateinit var subCategoryData: GetCategoryModel
    private lateinit var adapter: SubCategoryAdapter
    private lateinit var sharedPreferences: SharedPreferences

    // Get Category Id to show all Sub-Categories
    private var categoryId: String = ""
    /**
     * Replaced by the intent's list in onCreate, then grows on each tick and shrinks on each
     * untick; Done returns it whole.
     */
    private var selectedCat: ArrayList<GetCategoryData> = arrayListOf()
    /**
     * Only its size is read, to choose the flag Done returns.
     */
    private var selectedSubCat: ArrayList<GetCategoryData> = arrayListOf()
    /**
     * Written only by the Done button, just before it is put in the result.
     */
    private var isSelectedListEmpty = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_subcategory)

        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)
        // While registered, message() receives bus events; onDestroy undoes this.
        GlobalBus.getBus().register(this)

        toolbar.setBackgroundColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.colorPrimary
            )
        )
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = KneebuUtils.getString(this, getString(R.string.select_sub_categories))

        initViews()
        // A missing extra leaves an empty id, which is still sent to the service.
        categoryId = intent.getStringExtra("cat_id") ?: ""
        // The caller must pass this extra as a list; if it is absent, casting null to a non-null
        // type throws here.
        selectedCat = intent.getSerializableExtra("sel_sub_cat_with_list") as ArrayList<GetCategoryData>
        Log.d("Selected Categories", selectedCat.size.toString())

        // The result is delivered through the main-thread scheduler, so onSuccess runs only after
        // onCreate returns, by which time the adapter created below is assigned.
        getSubCatWS()

        // Refresh layout to get reflect selected items
        swipe_sub_cat.setOnRefreshListener {
            // Clears the grid and the matches so the reload does not add the old ones twice.
            adapter.clearList()
            selectedSubCat.clear()
            getSubCatWS()
            // The swipe indicator stops at once; the progress dialog shown by getSubCatWS covers
            // the reload.
            swipe_sub_cat.isRefreshing = false
        }

        rv_sub_categories.layoutManager = GridLayoutManager(this, 2)
        // The constructor lambda is empty; clicks are handled through setOnItemClick below.
        adapter = SubCategoryAdapter { }
        adapter.setOnItemClick(object : SubCategoryAdapter.OnItemClick {
            override fun itemClick(catId: Int, category: GetCategoryData) {
                // Appends without checking for an entry with the same id.
                selectedCat.add(category)
                selectedSubCat.add(category)

                category.isSelected = true

                Log.d("Select Sub-Category", "${category.categoryName ?: ""}")
            }

            override fun itemClickRemoveItem(catId: Int, category: GetCategoryData) {
                var i = 0

                // remove selected SubCategory from selectedSubCat list
                if (selectedSubCat.size > 0) {
                    // Entries are matched by id because the caller's entries need not be the same
                    // objects as the grid's. The break is required, since continuing the for-each
                    // after removeAt would make the iterator throw
                    // ConcurrentModificationException. Only the first entry with that id is
                    // removed.
                    for (sel in selectedSubCat) {
                        if (sel.id == category.id) {
                            selectedSubCat.removeAt(i)
                            break
                        }
                        i++
                    }
                }

                // Resets the index before walking the second list.
                i = 0

                // remove selected SubCategory from selectedCat list
                if (selectedCat.size > 0) {
                    for (sel in selectedCat) {
                        if (category.id == sel.id) {
                            selectedCat.removeAt(i)
                            break
                        }
                        i++
                    }
                }
            }
        })

        rv_sub_categories.adapter = adapter

        btn_done.setOnClickListener {
            val intent = Intent()

            // Both branches return selectedCat. The flag is true when at least one tick is in
            // selectedSubCat and false when there are none.
            if (selectedSubCat.size > 0) {
                isSelectedListEmpty = true
                intent.putExtra("sel_sub_cat_with_list", selectedCat)
                intent.putExtra("sub_cat_list_empty", isSelectedListEmpty) // isListEmpty false -> no sub-cate selected

                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                isSelectedListEmpty = false
                intent.putExtra("sel_sub_cat_with_list", selectedCat)
                intent.putExtra("sub_cat_list_empty", isSelectedListEmpty) // isListEmpty false -> no sub-cate selected

                setResult(Activity.RESULT_OK, intent)
                finish()
            }

        }
    }

    private fun initViews() {
        btn_done.text = KneebuUtils.getString(this, getString(R.string.done))
    }

    @SuppressLint("CheckResult")
    private fun getSubCatWS() {
        // When offline, no request is made and the grid keeps whatever it holds, which is empty
        // right after a refresh.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, true)
            getData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result -> onSuccess(result) }, { err -> onError(err) })
        } else {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    this,
                    getString(R.string.err_network_response)
                ), this
            )
        }
    }

    /**
     * Nothing is requested until getSubCatWS subscribes.
     */
    private fun getData(): Observable<GetCategoryModel> {
        return APIServices().getApiInterface().getSubCategory(categoryId)
    }

    private fun onSuccess(result: GetCategoryModel) {

        // isDestroyed exists only from API 17 on; the guard drops a response that arrives after
        // the screen closed, so the views and adapter are left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed) {
                return
            }
        }

        when (result.status) {
            AppConstants.SUCCESS -> {
                KneebuUtils.dismissProgressDialog()
                subCategoryData = result
                // A success status with null data throws here.
                adapter.setListItems(subCategoryData.data!!)

                Log.d("SubCategory List Size", subCategoryData.data?.size.toString())

                // Selected Sub-categories looping with All Categories
                for (selected in selectedCat) {
                    // Example: caller ids 3 and 7 against fetched ids 5, 7 and 9. Only 7 is
                    // ticked, one entry is added to selectedSubCat, and position 1 is redrawn.
                    for (resp in subCategoryData.data!!) {
                        // check if already is selected
                        if (resp.id == selected.id) {
                            Log.d("Tick Item=", "${selected.categoryName ?: ""}")

                            resp.isSelected = true
                            // This runs again on every pull-to-refresh, after the refresh has
                            // cleared the earlier matches.
                            selectedSubCat.add(selected)
                            // indexOf returns the row of resp in the list just given to the
                            // adapter, so only that cell is redrawn.
                            adapter.notifyItemChanged(subCategoryData.data!!.indexOf(resp))
                        }
                    }
                }

            }

            else -> {
                KneebuUtils.dismissProgressDialog()
                // A failure status with a null message throws here.
                KneebuUtils.showSnackBar(result.message!!, this)
            }

        }
    }

    private fun onError(err: Throwable) {
        // Dismisses the dialog opened by getSubCatWS; every error shows the same generic message.
        KneebuUtils.dismissProgressDialog()
        Log.e("error", err.toString())
        KneebuUtils.showSnackBar(
            KneebuUtils.getString(
                this,
                getString(R.string.something_went_wrong)
            ), this
        )
    }

    private fun setNavigationHomeAsUp() {
        // Skips setup when no toolbar became the action bar.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                KneebuUtils.hideKeyboard(this, btn_done)
                // No result is set on this path, so the caller receives RESULT_CANCELED and no
                // selection data.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Only the language-refresh message is handled. initViews relabels the Done button, but
        // the toolbar title is not reset.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate so the bus drops its reference to the closed
        // activity.
        GlobalBus.getBus().unregister(this)
    }
}

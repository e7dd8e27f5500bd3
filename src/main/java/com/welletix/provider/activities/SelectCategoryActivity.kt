/*
 * Lets the user pick categories from a two-column grid loaded from the category web service, then
 * sends the picks on to SetPriceandCatActivity. A click on a category with no sub-categories adds
 * it to the selection at once. A category with sub-categories opens SelectSubCategoryActivity with
 * the current selection, and the list that comes back replaces the selection in onActivityResult.
 * The activity registers on GlobalBus in onCreate and unregisters in onDestroy, and it re-reads
 * its toolbar and button text when a language-refresh message arrives.
 */
package com.welletix.provider.activities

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
import com.welletix.provider.adapters.CategoriesAdapter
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
import kotlinx.android.synthetic.main.activity_select_category.*
import org.greenrobot.eventbus.Subscribe

class SelectCategoryActivity : BaseActivity() {
    private lateinit var adapter : CategoriesAdapter
    /**
     * Holds the last successful category response and is assigned only there. onActivityResult
     * indexes into its data, so a category load must have succeeded before a sub-category result
     * is handled.
     */
    private lateinit var categoryData: GetCategoryModel
    private lateinit var catDataHasSubCat: GetCategoryData
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Ids of categories picked directly. Picks made on the sub-category screen never add ids here.
     */
    private var catList = ArrayList<Int>()
    /**
     * The full selection. It is sent to the sub-category screen and to the next screen, and a
     * sub-category result replaces it outright.
     */
    private var selectedData = arrayListOf<GetCategoryData>()
    private var selCatData = arrayListOf<GetCategoryData>()
    /**
     * Request code used to recognise the sub-category screen's result.
     */
    private var successAddSubCat = 101
    /**
     * Grid position of the category whose sub-categories are open. It stays -1 until one is
     * opened.
     */
    private var selectedSubCatItemPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_category)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        GlobalBus.bus.register(this)

        toolbar.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        initViews()
        getCategoryWS()

        // Clears the grid and reloads it. The spinner is stopped at once because the progress
        // dialog shows the load instead.
        swipe_cat.setOnRefreshListener {
            adapter.clearList()
            getCategoryWS()
            swipe_cat.isRefreshing = false
        }

        // The adapter is built after getCategoryWS has started. The response is delivered on the
        // main thread, so it cannot arrive before onCreate returns and the adapter exists.
        rv_categories.layoutManager = GridLayoutManager(this, 2)
        adapter = CategoriesAdapter(this)
        adapter.setOnItemClick(object : CategoriesAdapter.OnItemClick {
            override fun itemClick(catId: Int, category: GetCategoryData, position: Int) {
                // The `!!` throws if the count is null. A count of 0 falls through to a direct
                // pick.
                if (category.subcategorycount!! > 0) {
                    catDataHasSubCat = category
                    selectedSubCatItemPosition = position
                    val intent = Intent(this@SelectCategoryActivity, SelectSubCategoryActivity::class.java)
                    intent.putExtra("cat_id", catId.toString())
                    // Passes the current selection so the sub-category screen starts from it.
                    intent.putExtra("sel_sub_cat_with_list", selectedData)
                    startActivityForResult(intent, successAddSubCat)
                } else {
                    // A direct pick is recorded by id and as an object. Clicking the same category
                    // twice adds it twice, and removal clears every copy.
                    catList.add(catId)
                    selCatData.add(category)
                    selectedData.add(category)
                }
            }

            override fun itemClickRemoveItem(catId: Int, category: GetCategoryData) {
                catList.removeAll { it == catId }
                var i = 0
                while (i < selectedData.size) {
                    if (selectedData[i].id == category.id) {
                        // Removes by id, so a copy of the category returned from the sub-category
                        // screen still matches. The index is advanced only past entries kept, so
                        // every entry with the same id is removed.
                        selectedData.remove(selectedData[i])
                        category.selected = false
                        Log.d("Remove Category", category.categoryName ?: "")
                    } else {
                        i++
                    }
                }
            }
        })
        rv_categories.adapter = adapter
        btn_select_cat.setOnClickListener {
            KneebuUtils.hideKeyboard(this, btn_select_cat)
            // The check uses selectedData rather than catList, so picks made only through
            // sub-categories are enough to continue.
            if (selectedData.size > 0) {
                val intent = Intent(this, SetPriceandCatActivity::class.java)
                intent.putIntegerArrayListExtra("selectedCategories", catList)
                intent.putExtra("selectedCategoriesList", selectedData)
                startActivity(intent)
            } else {
                KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.sel_cat)), this)
            }
        }
    }

    private fun initViews() {
        common_toolbar_title.text = KneebuUtils.getString(this, getString(R.string.select_categories))
        btn_select_cat.text = KneebuUtils.getString(this, getString(R.string.next))
    }

    private fun getCategoryWS() {
        // When offline, no request is made and only the network error is shown.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, true)
            getData().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed) {
                        if (response != null) {
                            // Any status other than SUCCESS shows the server's message. The `!!`
                            // throws if that message is null.
                            if (response.status != null && response.status == AppConstants.SUCCESS) {
                                //Success Response
                                KneebuUtils.dismissProgressDialog()
                                categoryData = response
                                adapter.setListItems(categoryData.data!!)
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                KneebuUtils.showSnackBar(response.message!!, this)
                            }
                        }
                    }
                }, { throwable ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", throwable.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.something_went_wrong)), this)
                })
        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.err_network_response)), this)
        }
    }

    private fun getData(): Observable<GetCategoryModel> {
        // Creates a new APIServices on each call. The request starts only when getCategoryWS
        // subscribes.
        return APIServices().apiInterface.getCategory()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow finishes the activity, and the item is still passed to super.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == successAddSubCat) {
            if (resultCode == RESULT_OK) {
                // The result must carry data. Whatever list the sub-category screen returns
                // becomes the whole selection.
                if (data?.getSerializableExtra("sel_sub_cat_with_list") != "" && data != null) {
                    selectedData = data.getSerializableExtra("sel_sub_cat_with_list") as ArrayList<GetCategoryData>
                    if (selectedSubCatItemPosition != -1) {
                        // When the "sub_cat_list_empty" extra is true, the parent tile is marked
                        // selected, otherwise it is unmarked. A missing extra counts as false.
                        // Only that tile is redrawn.
                        if (data.getBooleanExtra("sub_cat_list_empty", false)) {
                            categoryData.data!![selectedSubCatItemPosition].selected = true
                        } else {
                            categoryData.data!![selectedSubCatItemPosition].selected = false
                        }
                        adapter.notifyItemChanged(selectedSubCatItemPosition)
                    }
                }
            }
        }
    }

    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        // Other bus messages are ignored. On a language refresh, the translated title and button
        // text are read again.
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            initViews()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the bus from holding and calling this activity after it is
        // destroyed.
        GlobalBus.bus.unregister(this)
    }
}

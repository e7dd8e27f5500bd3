/*
 * Lets the user pick sub-categories of one category and returns the picks to the screen that
 * started it. onCreate reads the category id and the earlier selections from the intent, starts
 * the fetch, and then wires the grid adapter's add and remove callbacks to the shared selection
 * lists. When the fetch succeeds, getSubCatWS loads the list into the adapter and marks items
 * whose ids were already saved. The Done button sends the lists back as the activity result.
 */
package com.welletix.provider.activities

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
import com.welletix.provider.utils.KneebuUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_select_subcategory.*

class EditSubCategoryActivity : BaseActivity() {
    // The id sent to the sub-category request; it is empty when the intent has no "cat_id".
    private var categoryId = ""
    private var isSelectedListEmpty = true
    // Every chosen sub-category object, including ones carried in from the caller, and returned
    // under "sel_sub_cat_with_list".
    private var selectedCat: ArrayList<GetCategoryData> = ArrayList()
    private var loginCatIds: ArrayList<Int> = ArrayList()
    // Only the chosen items found in the current fetched list; it drives the empty flag on Done.
    private var selectedSubCat: ArrayList<GetCategoryData> = ArrayList()
    // Saved ids; they persist across refreshes, so each reload can re-mark its matches from them.
    private var selectedSubCatIds: ArrayList<Int> = ArrayList()
    private var sharedPreferences: SharedPreferences? = null
    private lateinit var adapter: SubCategoryAdapter
    private lateinit var subCategoryData: GetCategoryModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_subcategory)
        sharedPreferences = getSharedPreferences("pref_user", Context.MODE_PRIVATE)

        this.toolbar.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = KneebuUtils.getString(this, resources.getString(R.string.select_sub_categories))
        btn_done.text = KneebuUtils.getString(this, resources.getString(R.string.done))

        categoryId = intent.getStringExtra("cat_id") ?: ""
        // The caller must supply all three extras below, because a missing one fails the non-null
        // ArrayList cast.
        selectedCat = intent.getSerializableExtra("sel_sub_cat_with_list") as ArrayList<GetCategoryData>
        loginCatIds = intent.getSerializableExtra("selectedCategoriesList") as ArrayList<Int>
        selectedSubCatIds = intent.getSerializableExtra("sub_cat_list") as ArrayList<Int>
        Log.d("Selected Categories", selectedCat.size.toString())
        // The fetch starts before adapter is assigned. Results come back through the main thread
        // after onCreate returns, so adapter exists by then.
        getSubCatWS()

        swipe_sub_cat.setOnRefreshListener {
            // Clear the old items and matches first so the reload does not append to them.
            adapter.clearList()
            selectedSubCat.clear()
            getSubCatWS()
            swipe_sub_cat.isRefreshing = false
        }
        rv_sub_categories.layoutManager = GridLayoutManager(this, 2)
        adapter = SubCategoryAdapter() {

        }
        adapter.setOnItemClick(object : SubCategoryAdapter.OnItemClick {
            override fun itemClick(catId: Int, category: GetCategoryData) {
                // Nothing here checks for duplicates, so the same item can be added to each list
                // more than once.
                selectedCat.add(category)
                selectedSubCatIds.add(category.id!!)
                selectedSubCat.add(category)
                category.isSelected = true
                Log.d("Select Sub-Category", category.categoryName ?: "")
            }

            // Each loop removes only the first entry whose id matches and then stops. For example,
            // selectedCat ids [4,9,4] become [9,4] when 4 is removed.
            override fun itemClickRemoveItem(catId: Int, category: GetCategoryData) {
                if (selectedSubCat.size > 0) {
                    var index = 0
                    for (cat in selectedSubCat) {
                        if (cat.id == category.id) {
                            selectedSubCat.removeAt(index)
                            // This removes by value, because the id is boxed and so picks
                            // ArrayList.remove(Object), not removal by index.
                            selectedSubCatIds.remove(cat.id!!)
                            break
                        }
                        index++
                    }
                }
                if (selectedCat.size > 0) {
                    var index = 0
                    for (cat in selectedCat) {
                        if (cat.id == category.id) {
                            selectedCat.removeAt(index)
                            break
                        }
                        index++
                    }
                }
            }
        })
        rv_sub_categories.adapter = adapter

        btn_done.setOnClickListener {
            val intent = Intent()
            // Both branches return the same lists; only the flag differs. It is true when at least
            // one item from this fetch is selected and false otherwise.
            if (selectedSubCat.size > 0) {
                isSelectedListEmpty = true
                intent.putExtra("sel_sub_cat_with_list", selectedCat)
                intent.putExtra("sub_cat_list", selectedSubCatIds)
                intent.putExtra("sub_cat_list_empty", isSelectedListEmpty)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                isSelectedListEmpty = false
                intent.putExtra("sel_sub_cat_with_list", selectedCat)
                intent.putExtra("sub_cat_list", selectedSubCatIds)
                intent.putExtra("sub_cat_list_empty", isSelectedListEmpty)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Get SubCategory List of Selected Category
     */
    private fun getSubCatWS() {
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, true)
            getData()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            // This skips UI work if the screen closed during the request;
                            // isDestroyed exists only from API 17.
                            if (isDestroyed) {
                                return@subscribe
                            }
                        }
                        if (response != null) {
                            if (response.status == AppConstants.SUCCESS) {// Success Response
                                KneebuUtils.dismissProgressDialog()
                                subCategoryData = response
                                // The list is replaced here, and the loop below then marks saved
                                // ids in it.
                                adapter.setListItems(subCategoryData.data!!)
                                Log.d("SubCategory List Size", subCategoryData.data?.size.toString())

                                // For each saved id, the loop scans the fetched list. For example,
                                // ids [3,7] against data ids [7,5,3] mark positions 2 and 0 and
                                // add both items to selectedSubCat.
                                for (selectedId in selectedSubCatIds) {
                                    for (subCat in subCategoryData.data!!) {
                                        if (subCat.id == selectedId) {
                                            subCat.isSelected = true
                                            selectedSubCat.add(subCat)
                                            adapter.notifyItemChanged(subCategoryData.data!!.indexOf(subCat))
                                        }
                                    }
                                }
                            } else {
                                KneebuUtils.dismissProgressDialog()
                                // On a non-success status, the server's message is shown and the
                                // adapter keeps whatever it held before.
                                KneebuUtils.showSnackBar(response.message!!, this)
                            }
                        }

                    }, { error ->
                        KneebuUtils.dismissProgressDialog()
                        Log.e("error", error.toString())
                        // A network or parsing failure only dismisses the dialog and shows a
                        // generic message; the list is left unchanged.
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this, resources.getString(R.string.something_went_wrong)), this)
                    })
        } else {
            // When offline, no request is made and no progress dialog is shown.
            KneebuUtils.showSnackBar(KneebuUtils.getString(this, resources.getString(R.string.err_network_response)), this)
        }
    }

    private fun getData(): Observable<GetCategoryModel> {
        // The request runs only when it is subscribed to, which getSubCatWS does on the io
        // scheduler.
        return APIServices().apiInterface.getSubCategory(categoryId)
    }

    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            // The toolbar title TextView replaces the action bar's own title, which is why the
            // default title is hidden.
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Leaving through Up sets no result, so the caller receives the default canceled
            // result and none of the changes.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Shows a two-column grid of service categories so a provider can change which ones they offer,
 * then hands the result to a rate-and-description screen. When the view is created, the logged-in
 * user's saved categories seed the id lists and `selectedData`. The full category list is then
 * fetched off the main thread, and `setSelectedData` flags the saved ones for the adapter. Adapter
 * callbacks add or remove selections, or open a subcategory picker whose result returns through
 * `onActivityResult` or the event bus. The fragment registers on `GlobalBus` in `onCreateView` and
 * unregisters in `onDestroyView`, so both subscribers only fire while a view exists.
 */
package com.welletix.provider.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.activities.EditRateAndDescActivity
import com.welletix.provider.activities.EditSubCategoryActivity
import com.welletix.provider.adapters.EditCatAdapter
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
import org.greenrobot.eventbus.Subscribe

/**
 * Holds the selection state across the grid, the subcategory screen and the rate screen; the id
 * lists and `selectedData` are shared by every callback below.
 */
class EditCategoryFragment : Fragment() {
    private lateinit var adapter: EditCatAdapter
    /**
     * Ids of selected subcategories, sent to the subcategory screen and replaced by the list it
     * returns.
     */
    private var selectedSubCatIds = ArrayList<Int>()
    /**
     * Request code matched in `onActivityResult` for the subcategory picker.
     */
    private var successAddSubCat = 101
    private lateinit var catDataHasSubCat: GetCategoryData
    /**
     * Adapter position of the last category opened for subcategory editing; -1 means none has been
     * opened yet.
     */
    private var selectedSubCatItemPosition: Int = -1
    /**
     * Ids the user currently has selected. New picks are appended, and the list is rebuilt from
     * `selectedData` after a subcategory result.
     */
    private var selectedCatIds = ArrayList<Int>()
    /**
     * Filled on each Next press with saved ids that are still selected.
     */
    private var updatedCatIds = ArrayList<Int>()
    private var selectedData = ArrayList<GetCategoryData>()
    /**
     * Ids saved on the user's profile, plus the parent id of each saved subcategory. These decide
     * the selected flag shown in the grid.
     */
    private var loginCatIds = ArrayList<Int>()
    /**
     * Filled on each Next press with saved ids that are no longer selected.
     */
    private var removedCatIds = ArrayList<Int>()
    /**
     * Request code for the rate-and-description screen; a successful result triggers a refresh
     * event.
     */
    private var successVerification = 11
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        GlobalBus.getBus().register(this)
        return inflater.inflate(R.layout.fragment_edit_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).setText(KneebuUtils.getString(requireActivity(), getString(R.string.select_categories)))
        requireView().findViewById<AppCompatButton>(R.id.btn_select_cat).setText(KneebuUtils.getString(requireActivity(), getString(R.string.next)))

        //get login user categories and show with selected flag
        val spcategories = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref).spcategories
        loginCatIds.clear()
        // Example: saved items 5 (parent 0) and 12 (parent 5) give `loginCatIds` [5,12],
        // `selectedCatIds` [5,12], `selectedSubCatIds` [12], and `selectedData` holding only item
        // 12.
        for (i in 0 until spcategories.size) {
            loginCatIds.add(spcategories[i].id)
            selectedCatIds.add(spcategories[i].id)

            // Only subcategories are turned into data objects here. Top-level saved categories
            // join `selectedData` later, when the fetched list arrives in `setSelectedData`.
            if (spcategories[i].parent_id > 0) {
                categoryDatModel = GetCategoryData(spcategories[i].category_name, spcategories[i].id, spcategories[i].rate, spcategories[i].desc)
                val images = ArrayList<String>()
                // The image list starts with this fixed entry, followed by each of the
                // subcategory's image URLs.
                images.add("res:/2131230825")
                spcategories[i].images.forEach { images.add(it.image_url) }
                categoryDatModel.categoryImage = spcategories[i].category_image
                categoryDatModel.images = images
                selectedData.add(categoryDatModel)
                selectedSubCatIds.add(spcategories[i].id)
                // Adds the parent so its tile shows as selected even if the parent itself was not
                // saved.
                if (!loginCatIds.contains(spcategories[i].parent_id)) {
                    loginCatIds.add(spcategories[i].parent_id)
                }
            }
        }
        Log.d("loginCatIds", loginCatIds.size.toString())
        // This runs before `adapter` is assigned below. That is safe because the result is
        // delivered via `observeOn(mainThread)`, which posts it to the main looper after this
        // method returns.
        getCategoryWS()

        //setView
        requireView().findViewById<RecyclerView>(R.id.rv_edit_categories).layoutManager = GridLayoutManager(context, 2)
        adapter = EditCatAdapter(requireContext(), loginCatIds)
        adapter.setOnItemClick(object : EditCatAdapter.OnItemClick {
            override fun itemSelectClick(category: GetCategoryData, position: Int) {
                // Categories with subcategories open the picker instead of being selected
                // directly. A null `subcategorycount` throws here.
                if (category.subcategorycount!! > 0) {
                    catDataHasSubCat = category
                    selectedSubCatItemPosition = position
                    catDataHasSubCat = category;
                    val intent = Intent(activity, EditSubCategoryActivity::class.java)
                    intent.putExtra("selectedCategoriesList", loginCatIds as java.io.Serializable)
                    intent.putExtra("sub_cat_list", selectedSubCatIds as java.io.Serializable)
                    intent.putExtra("cat_id", category.id.toString())
                    intent.putExtra("sel_sub_cat_with_list", selectedData as java.io.Serializable)
                    // The picker's answer is handled in `onActivityResult` under
                    // `successAddSubCat`.
                    startActivityForResult(intent, successAddSubCat);
                } else {
                    // Appends with no duplicate check.
                    selectedCatIds.add(category.id!!)
                    selectedData.add(category)
                }
            }

            override fun itemClickRemoveItem(category: GetCategoryData) {
                // The counter only advances when nothing is removed, so every entry with this id
                // is dropped, including adjacent ones. Each match also removes one occurrence from
                // `selectedCatIds`.
                var counter = 0
                while (counter < selectedData.size) {
                    if (selectedData[counter].id == category.id) {
                        selectedData.remove(selectedData[counter])
                        selectedCatIds.remove(category.id!!)
                    } else {
                        counter++
                    }
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_edit_categories).adapter = adapter

        //select categories and navigate to next screen to add rate and description
        requireView().findViewById<AppCompatButton>(R.id.btn_select_cat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Splits the saved ids by whether they are still selected. Example: saved [5,12,7]
                // and selected [5,12] give updated [5,12] and removed [7]. Newly chosen ids appear
                // only in `selectedCategories`.
                if (selectedCatIds.size > 0) {
                    updatedCatIds.clear()
                    removedCatIds.clear()
                    for (i in loginCatIds) {
                        if (selectedCatIds.contains(i)) {
                            updatedCatIds.add(i)
                        } else {
                            removedCatIds.add(i)
                        }
                    }
                    Log.e("selectedData size", "" + selectedData.size)
                    Log.e("selected catList", "" + selectedCatIds)
                    Log.e("removed catList", "" + removedCatIds)
                    Log.e("updatedCatIds catList", "" + updatedCatIds)
                    val intent = Intent(activity, EditRateAndDescActivity::class.java)
                    val bundle = Bundle()
                    bundle.putSerializable("selectedCategoriesList", selectedData as java.io.Serializable)
                    bundle.putIntegerArrayList("selectedCategories", selectedCatIds)
                    bundle.putIntegerArrayList("removedCategories", removedCatIds)
                    bundle.putIntegerArrayList("updatedCategories", updatedCatIds)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, successVerification);
                } else {
                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.sel_cat)), activity)
                }
            }
        })
    }

    private lateinit var categoryDatModel: GetCategoryData
    private lateinit var categoryData: GetCategoryModel
    /**
     * Shows a progress dialog cast to `DrawerActivity`, so the host must be that activity. Does
     * nothing but show a snackbar when offline.
     */
    private fun getCategoryWS() {
        if (Connectivity.isConnected(context)) {
            KneebuUtils.showProgressDialog(activity as DrawerActivity, requireContext(), true)
            getData().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Skips UI work if the fragment was detached before the response arrived.
                        if (isAdded) {
                            if (it != null) {
                                if (it.status == AppConstants.SUCCESS) {
                                    KneebuUtils.dismissProgressDialog()
                                    categoryData = it
                                    setSelectedData(categoryData.data)
                                } else {
                                    KneebuUtils.dismissProgressDialog()
                                    KneebuUtils.showSnackBar(it.message, activity)
                                }
                            }
                        }

                    },
                            {
                                if (isAdded) {
                                    KneebuUtils.dismissProgressDialog()

                                    Log.e("error", "" + it.toString())
                                    KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.something_went_wrong)), activity)
                                }
                            })

        } else {
            KneebuUtils.showSnackBar(KneebuUtils.getString(requireActivity(), getString(R.string.err_network_response)), activity)
        }
    }

    /**
     * Adds each fetched category whose id is already selected to `selectedData`. It then sets
     * every item's `selected` flag from `loginCatIds` and pushes the whole list to the adapter.
     * Requires `categoryData` to be assigned first.
     */
    private fun setSelectedData(data: List<GetCategoryData>?) {
        if (data != null) {
            data.forEach {
                if (selectedCatIds.contains(it.id)) {
                    selectedData.add(it)
                }
            }
        }

        var i = 0
        // `i` tracks the index alongside `forEach`, so the flag is written to the same item being
        // tested.
        categoryData.data.forEach {
            if (loginCatIds.contains(it.id)) {
                categoryData.data[i].selected = true
            } else {
                categoryData.data[i].selected = false
            }
            i++
        }
        adapter.setListItems(categoryData.data)
        adapter.notifyDataSetChanged()
    }

    private fun getData(): Observable<GetCategoryModel> = APIServices().apiInterface.getCategory()

    /**
     * Handles two request codes. A successful rate screen posts a refresh message on the bus. A
     * successful subcategory result replaces `selectedData` and `selectedSubCatIds`, then rebuilds
     * `selectedCatIds` from the returned data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == successVerification) {
                val fragmentActivityMessage = Events.FragmentActivityMessage(getString(R.string.refresh_after_edit_cat))
                GlobalBus.getBus().post(fragmentActivityMessage)
            } else {
                if (requestCode == successAddSubCat) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data?.getSerializableExtra("sel_sub_cat_with_list") != "" && data != null) {
                            selectedData = data.getSerializableExtra("sel_sub_cat_with_list") as ArrayList<GetCategoryData>
                            selectedSubCatIds = data.getSerializableExtra("sub_cat_list") as ArrayList<Int>
                            selectedCatIds.clear()

                            // Afterwards, `selectedCatIds` holds exactly the ids in the returned
                            // `selectedData`, in the same order.
                            for (categoryDat in selectedData) {
                                selectedCatIds.add(categoryDat.id!!)
                            }

                            if (selectedSubCatItemPosition != -1) {
                                // The tile is marked selected when the `sub_cat_list_empty` extra
                                // is true, and cleared otherwise; only that one position is
                                // redrawn.
                                if (data.getBooleanExtra("sub_cat_list_empty", false)) {
                                    categoryData.data[selectedSubCatItemPosition].selected = true
                                } else {
                                    categoryData.data[selectedSubCatItemPosition].selected = false
                                }
                                adapter.notifyItemChanged(selectedSubCatItemPosition)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces `selectedData` with the list sent from the subcategory screen and marks the last
     * opened category as selected. `catDataHasSubCat` is only set once `itemSelectClick` has
     * opened a category with subcategories.
     */
    @Subscribe
    fun message(eventData: Events.EventToSendData) {
        if (eventData.message == getString(R.string.send_data_from_edit_sub)) {
            selectedData = eventData.selectedData
            catDataHasSubCat.selected=true
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Pairs with the registration in `onCreateView`, so the subscribers stop receiving events once
     * the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        GlobalBus.getBus().unregister(this)
    }

    /**
     * A language change only needs the tiles redrawn, so their text is fetched again.
     */
    @Subscribe
    fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
        if (activityFragmentMessage.message == getString(R.string.refresh_language)) {
            adapter.notifyDataSetChanged()
        }
    }
}

/*
 * Lists categories as rows with a Fresco-loaded image, a name and a checkbox, and reports checking
 * and unchecking to a listener. Rows come from setListItems, which appends, and go away with
 * clearList, which empties; both redraw every row. setOnItemClick has to run before the first
 * bind, because binding hands the listener over with a non-null assertion. Checking a row calls
 * itemClick and unchecking calls itemClickRemoveItem, each with the category id and the category.
 */
package com.welletix.provider.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.provider.R
import com.welletix.provider.models.GetCategoryData
import kotlinx.android.synthetic.main.item_category.view.*

class SubCategoryAdapter (
    private val itemClick: ((GetCategoryData) -> Unit),
) :
    RecyclerView.Adapter<SubCategoryAdapter.ViewHolder>() {

    private var onItemClick: OnItemClick? = null
    private var catList: MutableList<GetCategoryData> = ArrayList()


    // Appends to the held list rather than replacing it.
    fun setListItems(catList: List<GetCategoryData>) {
        this.catList.addAll(catList)
        notifyDataSetChanged()
    }

    fun clearList() {
        catList.clear()
        notifyDataSetChanged()
    }

    interface OnItemClick {
        fun itemClick(catId: Int, category: GetCategoryData)
        fun itemClickRemoveItem(catId: Int, category: GetCategoryData)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return ViewHolder(inflatedView,itemClick)
    }

    override fun getItemCount(): Int = catList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Throws if no listener was set through setOnItemClick.
        holder.bindForecast(catList[position],onItemClick!!)
    }

    class ViewHolder(v: View,private val itemClick: (GetCategoryData) -> Unit) :
        RecyclerView.ViewHolder(v) {

        fun bindForecast(category: GetCategoryData, onItemClick: OnItemClick) {
            // ResizeOptions asks Fresco to decode the image down toward 200 by 200 pixels rather
            // than at its full size.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(
                Uri.parse(category.categoryImage)
            )
                .setResizeOptions(ResizeOptions(200, 200))
                .build()

            // Passing the old controller lets Fresco reuse the controller already on this recycled
            // view.
            itemView.sdv_categories.controller =
                Fresco.newDraweeControllerBuilder().setOldController(itemView.sdv_categories.controller)
                    .setImageRequest(imageRequest).build()

            itemView.txt_category_name.text = category.categoryName

            // Tapping the row toggles the checkbox
            itemView.frame_cat.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    itemView.cb_categories.performClick()
                }

            })

            // The listener from a previous binding is dropped and the checked state is set before
            // the new one is attached, so restoring isSelected here fires no listener. Throws if
            // isSelected is null.
            itemView.cb_categories.setOnCheckedChangeListener(null)
            if (category.isSelected!!){
                itemView.cb_categories.isChecked =true
            }else{
                itemView.cb_categories.isChecked = false
            }

            itemView.cb_categories.setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(
                    buttonView: CompoundButton?,
                    isChecked: Boolean
                ) {
                    // The listener does not write isSelected back, so after rebinding a row shows
                    // whatever the category's isSelected holds then. The id is asserted non-null
                    // in both branches.
                    if (isChecked) {
                        onItemClick.itemClick(category.id!!,category)

                    }else{
                        onItemClick.itemClickRemoveItem(category.id!!,category)
                    }
                }

            })

        }

    }

    // Giving each position its own view type means a holder is only reused for the same position.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }
}

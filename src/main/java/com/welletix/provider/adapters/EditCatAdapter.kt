/*
 * Shows selectable categories as rows with an image, a name, an optional subcategory count and a
 * checkbox, and reports checks and unchecks through OnItemClick. The selectedCategoryIds list
 * decides which boxes are checked. The adapter only reads that list, so the caller must update it
 * from the callbacks for later binds to show the change. setOnItemClick must be called before any
 * row binds, because onBindViewHolder dereferences the listener with !!.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.provider.R
import com.welletix.provider.models.GetCategoryData
import kotlinx.android.synthetic.main.item_category.view.*

class EditCatAdapter(
    private val context: Context,
    private val selectedCategoryIds: ArrayList<Int>
) : RecyclerView.Adapter<EditCatAdapter.ViewHolder>() {

    private var catList: MutableList<GetCategoryData>
    private var onItemClick: OnItemClick? = null

    init {
        this.catList = ArrayList()
    }

    // Appends to the current list, so repeated calls add the same categories again.
    fun setListItems(catList: List<GetCategoryData>) {
        this.catList.addAll(catList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return ViewHolder(mView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = catList!![position]
        holder.bindForecast(data, onItemClick!!, selectedCategoryIds, context,position)
    }

    override fun getItemCount(): Int {
        return catList!!.size
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindForecast(
            category: GetCategoryData,
            onItemClick: OnItemClick,
            selCatFromLogin: ArrayList<Int>,
            context: Context,
            position: Int) {

            // Fresco resizes the image to 200 by 200, and passing the old controller lets the view
            // reuse it when the row is rebound.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(category.categoryImage)).setResizeOptions(ResizeOptions(200, 200)).build()
            val controller = Fresco.newDraweeControllerBuilder()
                .setOldController(itemView.sdv_categories.controller)
                .setImageRequest(imageRequest)
                .build()
            itemView.sdv_categories.controller = controller

            itemView.txt_category_name.text = category.categoryName
            // Both id and subcategorycount must be non-null here and below, or the !! throws.
            itemView.cb_categories.isChecked = selCatFromLogin.contains(category.id!!)

            // For categories with subcategories, the checkbox shows isSelected instead. This line
            // runs before isSelected is refreshed from selectedCategoryIds below, so it holds
            // whatever the previous bind or the model left there.
            if (category.subcategorycount!! > 0) {
                itemView.txt_subcat_count.visibility = View.VISIBLE
                itemView.txt_subcat_count.text = context.getString(R.string.subcategories_count,category.subcategorycount.toString())
                itemView.cb_categories.isChecked = category.isSelected
            }

            itemView.frame_cat.setOnClickListener {

                // A tap anywhere on the frame goes through the checkbox, so the box toggles and
                // the same click listener runs as for a direct tap.
                itemView.cb_categories.performClick()
            }
            if (selCatFromLogin.contains(category.id!!)) {
                category.isSelected = true
            } else {
                category.isSelected = false
            }
            // Clears any checked-change listener, so only the click listener below reacts to
            // changes.
            itemView.cb_categories.setOnCheckedChangeListener(null)

            itemView.cb_categories.setOnClickListener {

                // The checkbox has already toggled when this runs. For example, an unchecked
                // category with 3 subcategories toggles to checked, is flipped back to unchecked,
                // and itemSelectClick is still sent.
                if (category.subcategorycount!! > 0) {

                    // Categories with subcategories keep their checkbox state; the click only opens selection
                    itemView.cb_categories.isChecked = itemView.cb_categories.isChecked == false
                    onItemClick.itemSelectClick(category,position)

                } else {
                    // Without subcategories, the new state picks the callback: checked sends
                    // itemSelectClick with the position from bind time, and unchecked sends
                    // itemClickRemoveItem.
                    if (itemView.cb_categories.isChecked) {
                        onItemClick.itemSelectClick(category,position)
                    } else {
                        onItemClick.itemClickRemoveItem(category)
                    }
                }

            }

        }

    }

    interface OnItemClick {

        fun itemSelectClick(category: GetCategoryData,position: Int)

        fun itemClickRemoveItem(category: GetCategoryData)
    }

}

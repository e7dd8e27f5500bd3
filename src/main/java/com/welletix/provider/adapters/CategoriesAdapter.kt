/*
 * Shows categories as rows with an image, a name, an optional subcategory count and a checkbox,
 * and reports checkbox taps to an OnItemClick listener. The owner fills the list with setListItems
 * or empties it with clearList, and each of these redraws every row. setOnItemClick must be called
 * before any row is bound. The ViewHolder binds one GetCategoryData and, on a tap, calls itemClick
 * or itemClickRemoveItem depending on the subcategory count and the box's new state.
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

class CategoriesAdapter(private val context: Context) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    private var catList: MutableList<GetCategoryData> = ArrayList()
    private var onItemClick: OnItemClick? = null

    // Appends rather than replaces, so passing the same list twice shows every category twice;
    // call clearList first to replace the contents.
    fun setListItems(catList: List<GetCategoryData>) {
        this.catList.addAll(catList)
        notifyDataSetChanged()
    }

    fun clearList() {
        catList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = catList[position]
        // The !! throws if setOnItemClick has not been called before the first bind.
        holder.bindForecast(position, data, onItemClick!!, context)
    }

    override fun getItemCount(): Int {
        return catList.size
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindForecast(position: Int, category: GetCategoryData, onItemClick: OnItemClick, context: Context) {

            val imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(category.categoryImage))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .build()

            itemView.sdv_categories.controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(itemView.sdv_categories.controller)
                    .setImageRequest(imageRequest)
                    .build()
            itemView.txt_category_name.text = category.categoryName

            // The checkbox is set from isSelected only in this branch; for a category with no
            // subcategories it is not set here.
            if (category.subcategorycount!! > 0) {
                itemView.txt_subcat_count.visibility=View.VISIBLE
                itemView.txt_subcat_count.text = context.getString(
                        R.string.subcategories_count, category.subcategorycount.toString())
                itemView.cb_categories.isChecked = category.isSelected
            } else {
                itemView.txt_subcat_count.visibility=View.GONE
            }
            itemView.cb_categories.setOnCheckedChangeListener(null)
            // For a category without subcategories, the tap has already toggled the box, so
            // checked means add (itemClick) and unchecked means remove (itemClickRemoveItem).
            itemView.cb_categories.setOnClickListener {
                if (category.subcategorycount!! <= 0) {
                    if (itemView.cb_categories.isChecked)
                        onItemClick.itemClick(category.id!!, category, position)
                    else
                        onItemClick.itemClickRemoveItem(category.id!!, category)
                } else {


                    // Undoes the toggle the tap just made, so a category with subcategories keeps
                    // its box unchanged and every tap reports itemClick.
                    itemView.cb_categories.isChecked = !itemView.cb_categories.isChecked

                    onItemClick.itemClick(category.id!!, category, position)
                }

            }
            itemView.frame_cat.setOnClickListener {
                // Forwards a tap anywhere on the row to the checkbox, which toggles it and runs
                // the click listener above.
                itemView.cb_categories.performClick()
            }
        }
    }

    interface OnItemClick {
        fun itemClick(catId: Int, category: GetCategoryData, position: Int)
        fun itemClickRemoveItem(catId: Int, category: GetCategoryData)
    }

    // Returning the position gives every row its own view type, so a holder is only reused for the
    // same position.
    override fun getItemViewType(position: Int): Int {
        return position
    }

}

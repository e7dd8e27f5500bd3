/*
 * Shows categories as checkable rows, each with a name and an image loaded with Fresco, and
 * reports ticks and unticks to a listener. The caller adds rows through setListItems and must call
 * setOnItemClick before any row is bound, because binding asserts the listener is non-null. The
 * list of ids passed to the constructor decides which boxes start checked, and binding copies that
 * result into each category's selected flag. The adapter only reads that list and never changes
 * it, so the caller keeps it current.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.provider.R
import com.welletix.provider.models.GetCategoryData
import kotlinx.android.synthetic.main.item_category.view.*

class EditSubCatAdapter(
    private val context: Context,
    private val selectedCategoryIds: ArrayList<Int>
) :
    RecyclerView.Adapter<EditSubCatAdapter.ViewHolder>() {


    private  var catList = mutableListOf<GetCategoryData>()

    private var onItemClick: OnItemClick? = null

    fun setListItems(catList: List<GetCategoryData>) {
        // addAll appends, so a second call keeps the earlier rows; nothing in this adapter clears
        // catList.
        this.catList.addAll(catList)
        notifyDataSetChanged()
    }

     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
         return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category,parent,false))
     }


     override fun onBindViewHolder(holder: ViewHolder, position: Int) {
          val data=catList[position]

         // The !! assertion throws if setOnItemClick has not been called by the time the first row
         // binds.
         holder.bindForecast(data,onItemClick!!,selectedCategoryIds,context)
     }

     override fun getItemCount(): Int {
         return catList.size
     }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){

            fun bindForecast(category: GetCategoryData, onItemClick: OnItemClick, selCatFromLogin: ArrayList<Int>, context: Context)
            {


                // The image is decoded at 200 by 200. Passing the holder's old controller lets
                // Fresco reuse it when the holder is recycled.
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(category.categoryImage))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .build()
                val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(itemView.findViewById<SimpleDraweeView>(R.id.sdv_categories).controller)
                    .setImageRequest(request)
                    .build()
                itemView.findViewById<SimpleDraweeView>(R.id.sdv_categories).controller = controller

                itemView.txt_category_name.text = category.categoryName
                // A tap anywhere on the frame is forwarded as a click on the checkbox, so both run
                // the listener set below.
                itemView.frame_cat.setOnClickListener {
                    itemView.cb_categories.performClick()
                }

                // The category id is asserted non-null here. The checkbox state and the selected
                // flag both follow membership in the id list: with ids [3, 7], a category with id
                // 7 binds checked with selected = true, and id 5 binds unchecked with selected =
                // false.
                itemView.cb_categories.isChecked = selCatFromLogin.contains(category.id!!)

              if (selCatFromLogin.contains(category.id!!))
                category.selected = true
                else
                category.selected=false

                itemView.cb_categories.setOnCheckedChangeListener(null)
                itemView.cb_categories.setOnClickListener {

                    itemView.cb_categories.isChecked= itemView.cb_categories.isChecked

                    // The click has already toggled the box, so isChecked holds the new state.
                    // selected mirrors it and picks the callback: checked calls itemClick and
                    // unchecked calls itemClickRemoveItem.
                    category.selected=itemView.cb_categories.isChecked

                    if (itemView.cb_categories.isChecked)
                    {
                        onItemClick.itemClick(category)
                    }
                    else {
                        onItemClick.itemClickRemoveItem(category)
                    }

                }

            }

    }

    interface OnItemClick {
        fun itemClick(category: GetCategoryData)
        fun itemClickRemoveItem(category: GetCategoryData)

    }
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    // Using the position as the view type gives every row its own type, so a holder is only reused
    // for the same position.
    override fun getItemViewType(position: Int): Int {
        return position    }


}

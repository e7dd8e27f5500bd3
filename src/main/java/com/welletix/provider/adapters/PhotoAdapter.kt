/*
 * Shows a list of photo cells in which position 0 is always a camera button and every later
 * position shows the image path at that index. onCreateViewHolder inflates item_photo, and
 * onBindViewHolder passes the path, its position and the OnItemClick listener to
 * ViewHolder.bindForecast, which sets visibility and click handlers. setOnItemClick must be called
 * before the first bind, because binding dereferences the listener with !!.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welletix.provider.R
import com.welletix.provider.models.GetCategoryData
import kotlinx.android.synthetic.main.item_photo.view.*

class PhotoAdapter(private val images: List<String>, private val context: Context,
                   private val activity: Activity, private val itemClick: (GetCategoryData) -> Unit) : RecyclerView.Adapter<PhotoAdapter.ViewHolder>() {

    // Callbacks to the host: a cancel tap reports the bound row's position, while a tap on the
    // camera image reports nothing.
    interface OnItemClick {
        fun onCancelClick(position: Int)
        fun onImgCameraClick()
    }

    private var onItemClick: OnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
        return ViewHolder(view, itemClick)

    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(images[position], position, context, activity, onItemClick!!)

    }

    fun setOnItemClick(onItemClick: OnItemClick) {

        this.onItemClick = onItemClick
    }

    // Returning the position gives every row its own view type, so a holder is only ever rebound
    // to the same position.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (GetCategoryData) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(imagePath: String, position: Int, context: Context,
                         activity: Activity, onItemClick: OnItemClick) {

            // The first cell is the camera button; the rest show picked photos
            if (position == 0) {
                itemView.iv_cancel.visibility = View.GONE
                itemView.img_photos.visibility = View.VISIBLE
                itemView.sdv_photos.visibility = View.GONE
                itemView.img_photos.setImageResource(R.drawable.camera)
            } else {
                itemView.img_photos.visibility = View.GONE
                itemView.sdv_photos.visibility = View.VISIBLE
                if (imagePath.startsWith("https:")) {
                    itemView.sdv_photos.setImageURI(imagePath)
                } else {
                    itemView.sdv_photos.setImageURI("file://" + imagePath)
                }

            }

            itemView.img_photos.setOnClickListener {
                onItemClick.onImgCameraClick()
            }

            // The position is captured at bind time, so the callback reports the index this holder
            // was last bound with.
            itemView.iv_cancel.setOnClickListener {
                onItemClick.onCancelClick(position)

            }
        }
    }
}

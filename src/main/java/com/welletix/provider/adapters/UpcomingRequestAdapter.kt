/*
 * Shows a provider's upcoming requests as a scrolling list of data-bound rows. onBindViewHolder
 * hands each holder its binding, the request at that position and the listener stored by
 * setOnItemClick. The holder fills in photo, name, service category and request time, and picks a
 * status label and background from status and task_status. It wires two click paths: the whole row
 * reports the PendingList to the constructor lambda, while the inner data block reports request_id
 * plus the item through OnItemClick.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.provider.R
import com.welletix.provider.databinding.ItemUpcomingRequestsBinding
import com.welletix.provider.models.PendingList
import com.welletix.provider.utils.KneebuUtils

import java.util.ArrayList

class UpcomingRequestAdapter(
    private val activity: Activity,
    private val context: Context,
    private val upcomingList: ArrayList<PendingList>,
    private val itemClick: (PendingList) -> Unit
) : RecyclerView.Adapter<UpcomingRequestAdapter.ViewHolder>() {
    /**
     * Set only through setOnItemClick. onBindViewHolder asserts it non-null, so a listener must be
     * registered before any row is bound.
     */
    private var onItemClick: OnItemClick? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The root's layout params are resolved against the RecyclerView.
        val binding: ItemUpcomingRequestsBinding = DataBindingUtil.inflate(
            LayoutInflater.from(context),
            R.layout.item_upcoming_requests,
            parent,
            false
        )
        return ViewHolder(binding.root, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is passed by value on each bind, so a listener replaced later reaches a row
        // only once that row is rebound.
        holder.bindForecast(
            holder.bind!!,
            upcomingList[position],
            position,
            context,
            activity,
            onItemClick!!
        )
    }

    override fun getItemCount(): Int = upcomingList.size

    class ViewHolder(view: View, private val itemClick: (PendingList) -> Unit) : RecyclerView.ViewHolder(view) {
        /**
         * Binding attached to the inflated root. onBindViewHolder unwraps it with !!.
         */
        val bind: ItemUpcomingRequestsBinding? = DataBindingUtil.bind(view)
        fun bindForecast(
            binding: ItemUpcomingRequestsBinding,
            upComingList: PendingList,
            position: Int,
            context: Context,
            activity: Activity,
            onItemClick: OnItemClick
        ) {
            itemView.findViewById<SimpleDraweeView>(R.id.sdv_accepted_user_image).setImageURI(upComingList.profile_image)
            itemView.findViewById<AppCompatTextView>(R.id.txt_name).text = context.getString(R.string.fullname,upComingList.first_name,upComingList.last_name)
            itemView.findViewById<AppCompatTextView>(R.id.tv_service_type).text=upComingList.category_name
            // Builds "date, time" from the same timestamp, each part formatted by KneebuUtils. The
            // result is appended directly after the localized requested-on label.
            val date =
                KneebuUtils.getDateFromTimestamp(upComingList.datetime.toLong()) + ", " + KneebuUtils.getTimeFromTimestamp(upComingList.datetime.toLong())
            itemView.findViewById<AppCompatTextView>(R.id.tv_req_date).text=KneebuUtils.getString(activity, context.getString(
                R.string.requested_on_date)) + date
            // Status mapping: "accepted" shows Not Started, unless task_status is "end_accepted",
            // which shows In Progress. "in_progress" shows In Progress. Any other status leaves
            // the label text and background as they already were.
            if (upComingList.status == "accepted") {
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text=KneebuUtils.getString(activity, context.getString(R.string.Not_Started))
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).setBackgroundResource(R.drawable.rounded_corner_not_started)
                if (upComingList.task_status == "end_accepted") {
                    itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text=KneebuUtils.getString(activity, context.getString(R.string.In_Progress))
                    itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).setBackgroundResource(R.drawable.rounded_corner_in_progress)
                }
            } else if (upComingList.status == "in_progress") {
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text=KneebuUtils.getString(activity, context.getString(R.string.In_Progress))
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).setBackgroundResource(R.drawable.rounded_corner_in_progress)
            }
            // Row-wide click that hands the whole request to the lambda given at construction.
            itemView.setOnClickListener {
                itemClick(upComingList)

            }
            // This inner block has its own listener, so taps inside it go to OnItemClick with
            // request_id and do not reach the row-wide lambda above.
            itemView.findViewById<RelativeLayout>(R.id.ll_upcoming_data).setOnClickListener {
                onItemClick.onItemClick(upComingList.request_id,upComingList)
            }
        }
    }
    interface OnItemClick
    {
        fun onItemClick(requested_id: Int,upComingList: PendingList)
    }
    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only for the same position.
     */
    override fun getItemViewType(position: Int): Int = position
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }
}

/*
 * Shows pending requests in a RecyclerView, binding each PendingList entry to an
 * item_pending_requests row. onBindViewHolder hands the entry, context, activity and current
 * OnItemClick to bindForecast. That method fills the name, image and category, a date and time
 * built from the entry's timestamp, and a recurring label. Whole-row clicks go to the constructor
 * lambda, while the accept and reject icons and the inner request layout report through
 * OnItemClick, which is captured at bind time and so should be set before rows bind.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.models.PendingList
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_pending_requests.view.*

class PendingRequestAdapter(
    private val context: Context,
    private val activity: Activity,
    private val pendingList: ArrayList<PendingList>,
    private val itemClick: (PendingList) -> Unit
) : RecyclerView.Adapter<PendingRequestAdapter.ViewHolder>() {
    private var onItemClick: OnItemClick? = null

    class ViewHolder(view: View, private val itemClick: (PendingList) -> Unit) :
        RecyclerView.ViewHolder(view) {

        fun bindForecast(
            pendingList: PendingList, context: Context, activity: Activity, onItemClick: OnItemClick?
        ) {
            with(pendingList) {
                itemView.txt_name.text = context.getString(
                    R.string.fullname,
                    pendingList.first_name, pendingList.last_name
                )
                itemView.sdv_profile.setImageURI(pendingList.profile_image)
                // The raw datetime shown here is replaced a few lines down by the formatted date
                // and time.
                var date = pendingList.datetime
                itemView.txt_notification_time.text = date

                itemView.txt_noti_cat_name.text = pendingList.category_name

                // datetime is parsed as a numeric timestamp, and the fullname format string is
                // reused to join the date and time parts.
                var date1: String =
                    KneebuUtils.getDateFromTimestamp(pendingList.datetime.toLong())
                var time: String =
                    KneebuUtils.getTimeFromTimestamp(pendingList.datetime.toLong())


                itemView.txt_notification_time.setText(context.getString(R.string.fullname, date1, time))
                var recurringservice =context.getString(R.string.recurring_service)
                itemView.txt_recurring_type.text = KneebuUtils.getString(activity,recurringservice)

                // Only the exact value recurring shows the label; any other value, null included,
                // hides it.
                if (pendingList.recurring_type.equals("recurring")) {
                    itemView.txt_recurring_type.visibility = View.VISIBLE

                } else {
                    itemView.txt_recurring_type.visibility = View.GONE

                }
                itemView.setOnClickListener {
                    itemClick(pendingList)
                }
                // Accept and reject share one callback, told apart only by the status string sent
                // with the request id.
                itemView.iv_accept.setOnClickListener {
                    onItemClick?.acceptBtnClick(pendingList.request_id, "accepted")
                }
                itemView.iv_reject.setOnClickListener {
                    onItemClick?.acceptBtnClick(pendingList.request_id, "rejected")
                }
                itemView.ll_pending_req.setOnClickListener {
                    onItemClick?.onItemClick(pendingList.request_id, pendingList)
                }
            }
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_pending_requests, parent, false), itemClick
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pendingRequestData = pendingList[position]
        holder.bindForecast(
            pendingRequestData, context = context, activity, onItemClick = onItemClick
        )

    }

    override fun getItemCount() = pendingList.size
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick

    }

    interface OnItemClick {
        fun acceptBtnClick(requested_id: Int, action_status: String)
        fun onItemClick(requested_id: Int, pendingList: PendingList)
    }

    // Using the position as the view type ties each pooled holder to a single position.
    override fun getItemViewType(position: Int): Int {

        return position
    }


}

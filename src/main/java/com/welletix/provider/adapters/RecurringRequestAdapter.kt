/*
 * Lists recurring service requests, with each row showing the customer's photo, name, category,
 * request time and a status badge derived from status and task_status. onBindViewHolder passes the
 * PendingList at a position, together with the OnItemClick listener, to ViewHolder.bindForecast.
 * That method fills the views and wires three taps: the whole row calls the constructor's
 * itemClick lambda, ll_recurring_data calls OnItemClick with the request id, and the work history
 * link opens WorkHistoryFragment. setOnItemClick must run before the first bind, because binding
 * dereferences the listener with !!.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.fragments.WorkHistoryFragment
import com.welletix.provider.models.PendingList
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_recurring_requests.view.*

import java.util.ArrayList

class RecurringRequestAdapter(private val activity: Activity,
                              private val context: Context, private val recurringList: ArrayList<PendingList>,
                              private val itemClick: (PendingList) -> Unit) :
        RecyclerView.Adapter<RecurringRequestAdapter.ViewHolder>() {

    private var onItemClick: OnItemClick? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recurring_requests, parent, false)
        return ViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val recurringRequest = recurringList[position]
        holder.bindForecast(recurringRequest, context, activity, onItemClick!!)
    }

    interface OnItemClick {

        fun onItemClick(requested_id: Int, recurringList: PendingList)

    }

    override fun getItemCount(): Int = recurringList.size


    fun setOnItemClick(onItemClick: OnItemClick) {

        this.onItemClick = onItemClick
    }

    /**
     * Every row gets its own view type, so a holder is only rebound to the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position

    }

    class ViewHolder(view: View, val itemClick: (PendingList) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(recurringList: PendingList, context: Context,
                         activity: Activity, onItemClick: OnItemClick) {

            // The localized label is set as SPANNABLE below, which is what lets the cast to
            // Spannable succeed.
            val workHistory = KneebuUtils.getString(activity, activity.getString(R.string.work_history))

            //txt_work_history
            itemView.txt_work_history.movementMethod = LinkMovementMethod.getInstance()
            itemView.txt_work_history.setText(workHistory, TextView.BufferType.SPANNABLE)

            val mySpannable = itemView.txt_work_history.text as Spannable
            val myUnderlineSpan = UnderlineSpan()
            // A string's indexOf itself is 0, so for a label of length n the underline runs from 0
            // to n and covers the whole label.
            mySpannable.setSpan(myUnderlineSpan, workHistory.indexOf(workHistory),
                    workHistory.indexOf(workHistory) + workHistory.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            itemView.sdv_accepted_user_image.setImageURI(recurringList.profile_image)
            itemView.txt_name.text = context.getString(R.string.fullname, recurringList.first_name, recurringList.last_name)
            itemView.tv_service_type.text = recurringList.category_name
            val datetime = recurringList.datetime
            // datetime is converted to a Long timestamp and split into a date and a time, which
            // are shown as "date, time" after the requested-on label.
            var date = KneebuUtils.getDateFromTimestamp(datetime.toLong())
            val time = KneebuUtils.getTimeFromTimestamp(datetime.toLong())
            date = "$date, $time"
            itemView.tv_req_date.text = KneebuUtils.getString(activity, context.getString(R.string.requested_on_date)) + date

            // When the status is accepted and task_status is end_accepted, the badge shows In
            // Progress and the link appears. Plain accepted shows Not Started and hides the link,
            // and in_progress shows In Progress with the link. Any other status leaves the badge
            // and link as they already were.
            if (recurringList.status == "accepted") {
                itemView.tv_request_status.text = KneebuUtils.getString(activity, context.getString(R.string.Not_Started))
                itemView.tv_request_status.setBackgroundResource(R.drawable.rounded_corner_not_started)
                itemView.txt_work_history.visibility = View.GONE
                if (recurringList.task_status == "end_accepted") {
                    itemView.tv_request_status.text = KneebuUtils.getString(activity, context.getString(R.string.In_Progress))
                    itemView.tv_request_status.setBackgroundResource(R.drawable.rounded_corner_in_progress)
                    itemView.txt_work_history.visibility = View.VISIBLE
                }
            } else if (recurringList.status == "in_progress") {
                itemView.tv_request_status.text = KneebuUtils.getString(activity, context.getString(R.string.In_Progress))
                itemView.tv_request_status.setBackgroundResource(R.drawable.rounded_corner_in_progress)
                itemView.txt_work_history.visibility = View.VISIBLE

            }

            this.itemView.setOnClickListener {
                itemClick(recurringList)
            }

            itemView.ll_recurring_data.setOnClickListener {
                onItemClick.onItemClick(recurringList.request_id, recurringList)
            }

            itemView.txt_work_history.setOnClickListener {
                val fragment = WorkHistoryFragment()

                val bundle = Bundle()
                // WorkHistoryFragment receives the request under the key request_id.
                bundle.putInt("request_id", recurringList.request_id)
                fragment.setArguments(bundle)
                // The context must be a DrawerActivity, or this cast throws ClassCastException.
                val activity = context as DrawerActivity
                val frgTransaction = activity.supportFragmentManager.beginTransaction()
                frgTransaction.addToBackStack(null)
                // add, rather than replace, places the fragment over the current one in
                // frameContainer, and the back stack entry lets Back remove it.
                frgTransaction.add(R.id.frameContainer, fragment).commit()
            }
        }

    }
}

/*
 * Lists work history entries, one row per working date, each holding its own nested list of time
 * slots. Binding a row sets localized column titles and the date, copies the entry's timeSlot
 * items into a new list, and attaches a fresh LinearLayoutManager and RecurringTimeSlotsAdapter to
 * the row's inner RecyclerView. A detail click on a nested slot travels up through
 * RecurringTimeSlotsAdapter.OnItemClick to this adapter's OnItemClick, which is registered with
 * setOnItemClick.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welletix.provider.R
import com.welletix.provider.models.HistoryList
import com.welletix.provider.models.TimeSlotHistory
import com.welletix.provider.utils.KneebuUtils

import java.util.ArrayList

class WorkHistoryAdapter(
    private val activity: Activity,
    private val context: Context,
    private val workHistoryList: ArrayList<HistoryList>,
    private val itemClick: (HistoryList) -> Unit
) : RecyclerView.Adapter<WorkHistoryAdapter.ViewHolder>() {
    /**
     * May stay null while rows bind, but a slot's detail click then fails at the !! in the nested
     * callback.
     */
    private var onItemClick: OnItemClick? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_work_history, parent, false)
        return ViewHolder(v, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val historyList = workHistoryList[position]
        // The nested callback captures the listener in effect at bind time. A listener set later
        // reaches a row only after that row is rebound.
        holder.bindForecast(historyList, position, activity, context,onItemClick)
    }

    override fun getItemCount(): Int = workHistoryList.size

    class ViewHolder(view: View, private val itemClick: (HistoryList) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(
            historyList: HistoryList,
            position: Int,
            activity: Activity,
            context: Context,
            onItemClick: OnItemClick?
        ) {
            // A new list on each bind, so the nested adapter works on its own list rather than the
            // model's timeSlot collection; the elements themselves are shared.
            val timeSlotList = ArrayList<TimeSlotHistory>()
            itemView.findViewById<AppCompatTextView>(R.id.txt_working_date_title).text = KneebuUtils.getString(activity, activity.getString(R.string.work_date))
            itemView.findViewById<AppCompatTextView>(R.id.txt_start_time_title).text = KneebuUtils.getString(activity, activity.getString(R.string.start_time))
            itemView.findViewById<AppCompatTextView>(R.id.txt_end_time_title).text = KneebuUtils.getString(activity, activity.getString(R.string.end_time))
            itemView.findViewById<AppCompatTextView>(R.id.txt_date).text=(historyList.workingDate)

            timeSlotList.addAll(historyList.timeSlot)
            // A new layout manager and nested adapter are created on every bind, replacing
            // whatever the inner RecyclerView held from an earlier bind.
            val lyLayoutManager = LinearLayoutManager(context)
            itemView.findViewById<RecyclerView>(R.id.rv_time_slots).setLayoutManager(lyLayoutManager)
            val shiftListAdapter = RecurringTimeSlotsAdapter(
                activity,
                context,
                timeSlotList,
                itemClick = { timeSlotHistory -> }
            )
            itemView.findViewById<RecyclerView>(R.id.rv_time_slots).setAdapter(shiftListAdapter)
            shiftListAdapter.setOnItemClick(object : RecurringTimeSlotsAdapter.OnItemClick {
               override fun onViewDetailClick(history_id: Int) {
                    onItemClick!!.onViewDetailClick(history_id)
                }
            })


        }


    }

    interface OnItemClick {
        fun onViewDetailClick(history_id: Int)
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }
    /**
     * Each position is its own view type, so a holder and its nested list are reused only for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int =position
}

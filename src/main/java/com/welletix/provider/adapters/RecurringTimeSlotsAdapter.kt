/*
 * Shows a list of time slots, each with a formatted start time, a formatted end time and an
 * underlined "view details" link. Rows are bound from the TimeSlotHistory list passed to the
 * constructor. A tap on the link is sent to the OnItemClick listener with the slot's history_id.
 * setOnItemClick must be called before the first row is bound, because binding dereferences that
 * listener with !!.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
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
import com.welletix.provider.models.TimeSlotHistory
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_time_slots.view.*

class RecurringTimeSlotsAdapter(private val activity: Activity, private val context: Context, private val timeSlotList: ArrayList<TimeSlotHistory>, private val itemClick: (TimeSlotHistory) -> Unit) : RecyclerView.Adapter<RecurringTimeSlotsAdapter.ViewHolder>() {

    // Null until setOnItemClick runs; onBindViewHolder throws a NullPointerException if a row is
    // bound while this is still null.
    private var onItemClick: OnItemClick? = null

    interface OnItemClick{
        fun onViewDetailClick(history_id:Int)
    }

    fun setOnItemClick(onItemClick: OnItemClick){
        this.onItemClick = onItemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.item_time_slots, parent, false)
        return ViewHolder(inflatedView, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = timeSlotList[position]
        // The listener is passed into each holder at bind time, so a holder always uses the
        // listener that was set when it was last bound.
        holder.bindForecast(item, position, activity, context, onItemClick!!)
    }

    override fun getItemCount(): Int {
        return timeSlotList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Returning the position makes every row its own view type, so RecyclerView never reuses a
        // holder from one position at another.
        return position
    }

    class ViewHolder(itemView: View, private val itemClick: (TimeSlotHistory) -> Unit) : RecyclerView.ViewHolder(itemView) {

        fun bindForecast(timeSlot: TimeSlotHistory, position: Int, activity: Activity, context: Context, onItemClick: OnItemClick) {
            with(itemView) {
                // starttime and endtime are turned into Long before formatting with "hh:mm a", a
                // 12-hour clock with an AM/PM marker.
                txt_start_time.text = KneebuUtils.getDateTimeFirebase( timeSlot.starttime.toLong(), "hh:mm a")
                txt_end_time.text = KneebuUtils.getDateTimeFirebase( timeSlot.endtime.toLong(), "hh:mm a")

                val viewDetails = activity.getString(R.string.view_details)
                val txtView = KneebuUtils.getString(activity, viewDetails)
                txt_view_details.movementMethod = LinkMovementMethod.getInstance()
                // The SPANNABLE buffer type lets the next line cast text to Spannable. A string's
                // indexOf in itself is 0, so the underline runs from 0 to the full length.
                txt_view_details.setText(txtView, TextView.BufferType.SPANNABLE)
                (txt_view_details.text as Spannable).setSpan(UnderlineSpan(), txtView.indexOf(txtView), txtView.indexOf(txtView) + txtView.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // The click listener captures this row's timeSlot, so a rebind replaces it with
                // the new slot's history_id.
                txt_view_details.setOnClickListener {
                    onItemClick.onViewDetailClick(timeSlot.history_id)
                }

            }
        }
    }

}

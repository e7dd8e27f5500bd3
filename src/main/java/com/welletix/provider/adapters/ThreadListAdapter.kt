/*
 * Shows message threads as rows of subject, message and formatted creation time, and hands the
 * tapped thread to the itemClick lambda from the constructor. The list to display is fixed when
 * the adapter is built. The count and the binding both index into that list, and each position
 * gets its own view type.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.utils.KneebuUtils
import com.welletix.user.models.ThreadList
import kotlinx.android.synthetic.main.item_thread_list.view.*

class ThreadListAdapter(private val activity: Activity,private val context: Context,private val threadList: List<ThreadList>, private val itemClick: (ThreadList) -> Unit) :
    RecyclerView.Adapter<ThreadListAdapter.ViewHolder>() {

    // addedThreads is filled by setListItems but the count and binding read the constructor's
    // threadList, so rows come only from that list.
    private var addedThreads: MutableList<ThreadList> = ArrayList()

    fun setListItems(threads: List<ThreadList>) {
        addedThreads.addAll(threads)
        notifyDataSetChanged()
    }

    fun clearList() {
        addedThreads.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_thread_list, parent, false)
        return ViewHolder(inflatedView, itemClick)
    }

    // Sized from threadList, matching onBindViewHolder; setListItems and clearList change
    // addedThreads only and do not alter what is shown.
    override fun getItemCount(): Int = threadList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position indexes threadList directly, as getItemCount does.
        holder.bindForecast(threadList[position],context,activity)
    }

    class ViewHolder(v: View, val itemClick: (ThreadList) -> Unit?) :
        RecyclerView.ViewHolder(v) {

        fun bindForecast(threadRequest: ThreadList, context: Context, activity: Activity) {

            itemView.txt_thread_name.text = threadRequest.subject
            itemView.txt_thread_description.text = threadRequest.message
            // created_at goes to KneebuUtils.getISTTime unchanged and its result is shown as is.
            itemView.txt_thread_date.text = KneebuUtils.getISTTime(threadRequest.created_at)

            // A new listener is set on every bind, so a recycled row always reports the thread it
            // now shows.
            itemView.setOnClickListener {
                itemClick.invoke(threadRequest)
            }
        }
    }

    // Each position is its own view type, so a holder is only reused for the same position.
    override fun getItemViewType(position: Int): Int {
        return position
    }


}

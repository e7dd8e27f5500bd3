/*
 * Shows the messages of one thread as a chat, using one layout for replies with reply_by "sp" and
 * another for everything else. getItemViewType picks the type, and onCreateViewHolder inflates the
 * matching layout. The holder keeps the type so bindForecast fills the text and time views that
 * exist in that layout. Tapping any message passes it to the itemClick lambda.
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
import com.welletix.user.models.ThreadMsgListResponse
import kotlinx.android.synthetic.main.item_reciever_text.view.*
import kotlinx.android.synthetic.main.item_sender_text.view.*

class ThreadMessageAdapter(private val activity: Activity,private val context: Context,private val threadList: List<ThreadMsgListResponse>, private val itemClick: (ThreadMsgListResponse) -> Unit?) :
    RecyclerView.Adapter<ThreadMessageAdapter.ViewHolder>() {

    // Type 1 selects the receiver layout and type 2 the sender layout.
    companion object {
        private const val userText = 1
        private const val adminText = 2
    }

    // Both layouts are inflated on every call and only the one matching viewType is kept in the
    // holder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val receiverView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_reciever_text, parent, false)
        val senderView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_sender_text, parent, false)
        lateinit var holder: ViewHolder
        if(viewType== userText){
            holder = ViewHolder(receiverView, itemClick, viewType)
        }else{
            holder = ViewHolder(senderView, itemClick, viewType)
        }
        return holder
    }

    class ViewHolder(v: View, val itemClick: (ThreadMsgListResponse) -> Unit?, private val viewType: Int) :
        RecyclerView.ViewHolder(v) {

        fun bindForecast(threadRequest: ThreadMsgListResponse, context: Context, activity: Activity) {

            // The view ids written here exist only in the matching layout, so the stored viewType
            // must agree with the layout inflated for it.
            if(viewType==userText){
                itemView.tv_text_reciever.text = threadRequest.message
                itemView.tv_receiver_time.text = KneebuUtils.getISTTime(threadRequest.created_at)
            }else{
                itemView.tv_text_sender.text = threadRequest.message
                itemView.tv_sender_time.text = KneebuUtils.getISTTime(threadRequest.created_at)
            }

            // Reset on each bind, so a recycled row reports the message it now shows.
            itemView.setOnClickListener {
                itemClick.invoke(threadRequest)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(threadList[position],context,activity)
    }

    override fun getItemViewType(position: Int): Int {
        // Messages replied by "sp" (this app's own replies) map to adminText and so render in the
        // sender layout; every other reply_by value, including null, gets the receiver layout.
        return if ((threadList[position].reply_by=="sp")){
            adminText
        }else{
            userText
        }

    }

    override fun getItemCount(): Int = threadList.size

}

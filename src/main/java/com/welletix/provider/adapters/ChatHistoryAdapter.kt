/*
 * Shows a fixed list of recent chat entries in a RecyclerView, where each row gets a photo, a
 * name, the last message, a date and, when there are unread messages, a badge and a different
 * background. The adapter hands its click callback to every ViewHolder it creates, and the
 * ViewHolder attaches it to the row on each bind. The list is given once in the constructor, and
 * no method here changes it.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.provider.R
import com.welletix.provider.firebase_database.firebase_models.FirebaseRecentChatModel
import com.welletix.provider.utils.KneebuUtils

class ChatHistoryAdapter(
    private val firebaseRecentChatModelList: List<FirebaseRecentChatModel>,
    var activity: Activity,
    private val itemClick: (FirebaseRecentChatModel) -> Unit
) :
    RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return firebaseRecentChatModelList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_history, parent, false), itemClick
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(firebaseRecentChatModelList[position])
    }

    /**
     * Each position returns its own view type, so RecyclerView reuses a holder only for rows at
     * the same position rather than sharing holders across the list.
     */
    public override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (FirebaseRecentChatModel) -> Unit) :
        RecyclerView.ViewHolder(view) {
        /**
         * Sets every view in the row on each call, so a reused holder shows only the current
         * entry.
         */
        fun bindForecast(firebaseRecentChatModel: FirebaseRecentChatModel) {
            itemView.findViewById<SimpleDraweeView>(R.id.sdv_provider)
                .setImageURI(firebaseRecentChatModel.imageUrl)
            itemView.findViewById<AppCompatTextView>(R.id.txt_name).text =
                firebaseRecentChatModel!!.name

            itemView.findViewById<AppCompatTextView>(R.id.txt_noti_description).text =
                firebaseRecentChatModel!!.message

            itemView.findViewById<AppCompatTextView>(R.id.txt_my_noti_date).text =
                KneebuUtils.getDateTimeForRecentChat(
                    firebaseRecentChatModel!!.timestamp.toString().toLong(),
                    "MMM dd, yyyy"
                )
            // The listener is replaced on each bind, so a recycled row reports the entry it is
            // showing now rather than the one it was first bound to.
            itemView.setOnClickListener {
                itemClick(firebaseRecentChatModel)
            }
            // Both branches set the marker, the background and the badge visibility, because a row
            // bound earlier with unread messages would otherwise keep its badge. For example, an
            // unreadCount of 3 shows a badge reading "3", while 0 or any negative count hides it.
            if (firebaseRecentChatModel.unreadCount > 0) {
                itemView.findViewById<View>(R.id.view_chat_history).visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.rel_chat_history)
                    .setBackgroundColor(
                        Color.parseColor("#405CB646")
                    )
                itemView.findViewById<AppCompatTextView>(R.id.txt_unread_count).text =
                    firebaseRecentChatModel.unreadCount.toString()
                itemView.findViewById<AppCompatTextView>(R.id.txt_unread_count).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.view_chat_history).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.rel_chat_history)
                    .setBackgroundColor(
                        Color.parseColor("#FFFFFF")
                    )
                itemView.findViewById<AppCompatTextView>(R.id.txt_unread_count).visibility =
                    View.GONE
            }
        }

    }

}

/*
 * Binds notification entries to a RecyclerView, one item_notification row per entry.
 * onCreateViewHolder inflates the row and gives the holder the constructor lambda.
 * onBindViewHolder then passes the entry, its position, the context and the current OnItemClick to
 * bindForecast, which fills the texts, image and read-state styling and attaches two click
 * handlers. Clicks on the whole row go to the constructor lambda, and clicks on the inner
 * notification layout go to the OnItemClick set through setOnItemClick. That listener is captured
 * when a row binds, so set it before the list is shown, or rows bound earlier report nothing until
 * they are rebound.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.models.NotiList
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_notification.view.*

class NotificationAdapter(
    private val context: Context,
    private val notifList: List<NotiList>,
    private val itemClick: (NotiList, Int) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    // Optional second listener; while it is null, inner-layout clicks do nothing because of the
    // safe calls.
    private var onItemClick: OnItemClick? = null

    class ViewHolder(view: View, private val itemClick: (NotiList, Int) -> Unit) :
        RecyclerView.ViewHolder(view) {

        fun bindForecast(
            notifList: NotiList, position: Int, context: Context, onItemClick: OnItemClick?
        ) {
            with(notifList) {
                // Only a non-null, non-empty first name produces the formatted full name, with the
                // last name passed as it is even if null; otherwise the row gets the fixed app
                // label.
                if (notifList.first_name != "" && notifList.first_name != null) {
                    itemView.txt_name.text = context.getString(
                        R.string.fullname, notifList.first_name, notifList.last_name
                    )
                } else {
                    itemView.txt_name.text = "Nibu App"

                }
                itemView.sdv_profile.setImageURI(notifList.profile_image)
                itemView.txt_noti_msg.text = notifList.msg

                var date = notifList.created_at

                // created_at is read with the pattern yyyy-MM-dd HH:mm:ss and rewritten as a month
                // name, day and year before it is shown.
                date = KneebuUtils.convertDateFormat("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy", date)
                itemView.txt_my_noti_date.setText(date)

                // The position is captured at bind time, so the lambda reports the index the row
                // had when it was last bound.
                itemView.setOnClickListener {
                    itemClick(
                        notifList,
                        position
                    )
                }
                // Unread rows get a tinted background and a visible marker, and read rows get
                // white with the marker hidden; a read value matching neither string leaves both
                // as the layout or the previous bind left them.
                if (notifList.read.equals("unread")) {
                    itemView.findViewById<RelativeLayout>(R.id.rel_notification)
                        .setBackgroundColor(Color.parseColor("#405CB646"))
                    itemView.findViewById<View>(R.id.view_notification).visibility = View.VISIBLE
                } else if (notifList.read.equals("read")) {
                    itemView.findViewById<RelativeLayout>(R.id.rel_notification)
                        .setBackgroundColor(Color.parseColor("#ffffff"))
                    itemView.findViewById<View>(R.id.view_notification).visibility = View.GONE
                }
                // Missing request/contact ids are passed on as 0 and "0"
                itemView.findViewById<RelativeLayout>(R.id.rel_notification).setOnClickListener {
                    // The four branches cover each mix of present and absent request and contact
                    // ids: a present request id goes through toInt, and a present contact id is
                    // passed on as a string.
                    if (notifList.extra_params.request_id == null) {
                        if (notifList.extra_params.contact_id == null) {
                            onItemClick?.onItemClick(
                                notifList.id,
                                notifList.extra_params.notification_for,
                                notifList.read,
                                notifList,
                                position,
                                0,
                                "0"
                            )
                        } else {
                            onItemClick?.onItemClick(
                                notifList.id,
                                notifList.extra_params.notification_for,
                                notifList.read,
                                notifList,
                                position,
                                0,
                                notifList.extra_params.contact_id
                            )
                        }
                    } else {
                        if (notifList.extra_params.contact_id == null) {
                            onItemClick?.onItemClick(
                                notifList.id,
                                notifList.extra_params.notification_for,
                                notifList.read,
                                notifList,
                                position,
                                notifList.extra_params.request_id.toInt(),
                                "0"
                            )
                        } else {
                            onItemClick?.onItemClick(
                                notifList.id,
                                notifList.extra_params.notification_for,
                                notifList.read,
                                notifList,
                                position,
                                notifList.extra_params.request_id.toInt(),
                                notifList.extra_params.contact_id
                            )
                        }
                    }
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false),
            itemClick
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(
            notifList[position],
            position,
            context = context,
            onItemClick = onItemClick
        )
    }

    override fun getItemCount() = notifList.size
    // Only later binds pick this up; rows already on screen keep the listener they were bound
    // with.
    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick

    }

    interface OnItemClick {
        fun onItemClick(
            notificationId: Int,
            notification_for: String?,
            readStatus: String?,
            userData: NotiList,
            position: Int,
            requestId: Int,
            contactId: String?
        )
    }

    // Returning the position gives each row its own view type, so RecyclerView only hands a pooled
    // holder back to the same position and never to a different row.
    override fun getItemViewType(position: Int): Int {

        return position
    }
}

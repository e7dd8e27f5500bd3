/*
 * A RecyclerView adapter that renders completed and refunded service requests as cards, one per
 * PendingList entry. onCreateViewHolder inflates item_completed_requests and hands each holder the
 * itemClick lambda, and onBindViewHolder passes the entry at that position to bindForecast.
 * bindForecast fills the card's profile image, name, category, converted amount, status badge and
 * date, then wires three click paths: the row to itemClick, the ll_completed_req layout to
 * OnItemClick, and the work-history link to a WorkHistoryFragment. setOnItemClick must be called
 * before the first row binds.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.activities.DrawerActivity
import com.welletix.provider.fragments.WorkHistoryFragment
import com.welletix.provider.models.PendingList
import com.welletix.provider.models.SignUpModelData
import com.welletix.provider.utils.KneebuUtils

/**
 * activity feeds KneebuUtils.getString, while context supplies resources and is cast to
 * DrawerActivity when the work-history link opens its fragment.
 */
class CompletedRequestAdapter(
    private val activity: Activity,
    private val context: Context, private val completedList: ArrayList<PendingList>,
    private val itemClick: (PendingList) -> Unit
) :
    RecyclerView.Adapter<CompletedRequestAdapter.ViewHolder>() {
    /**
     * Stays null until setOnItemClick runs, and onBindViewHolder dereferences it with !!, so
     * binding before registration throws a NullPointerException.
     */
    private var onItemClick: OnItemClick? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_completed_requests,
                parent, false
            ), itemClick
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val completedRequest = completedList[position]
        holder.bindForecast(completedRequest, activity, context, onItemClick!!)
    }


    override fun getItemCount(): Int = completedList.size

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    /**
     * Looks up every view with findViewById on each bind instead of caching them in fields.
     */
    class ViewHolder(
        view: View, private val itemClick: (PendingList) -> Unit

    ) : RecyclerView.ViewHolder(view) {
        fun bindForecast(
            list: PendingList,
            activity: Activity, context: Context,
            onItemClick: OnItemClick

        ) {
            // Uses a hard-coded Spanish label when selectedLang is "es"; any other language takes
            // the recurring_service resource through KneebuUtils.getString.
            if (KneebuProviderApplication.selectedLang == "es") {
                itemView.findViewById<AppCompatTextView>(R.id.txt_recurring_type).text =
                    "Servicio recurrente"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.txt_recurring_type).text =
                    KneebuUtils.getString(
                        activity,
                        activity.getString(R.string.recurring_service)
                    )
            }

            val workHistory: String =KneebuUtils.getString(
                activity,
                activity.getString(R.string.work_history)
            )
            itemView.findViewById<AppCompatTextView>(R.id.txt_work_history).movementMethod =
                LinkMovementMethod.getInstance()
            // The SPANNABLE buffer type makes getText return a Spannable, which is what lets the
            // cast on the next statement succeed.
            itemView.findViewById<AppCompatTextView>(R.id.txt_work_history).setText(
                workHistory, TextView.BufferType.SPANNABLE
            )
            val mySpannable =
                itemView.findViewById<AppCompatTextView>(R.id.txt_work_history).text as Spannable
            // workHistory.indexOf(workHistory) is always 0, so the underline runs from 0 to the
            // full length; for a 12-character label that is the range 0..12, covering the whole
            // link text.
            mySpannable.setSpan(
                UnderlineSpan(),
                workHistory.indexOf(workHistory), workHistory.indexOf(workHistory) + workHistory.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            itemView.findViewById<SimpleDraweeView>(R.id.sdv_profile)
                .setImageURI(list.profile_image)
            itemView.findViewById<AppCompatTextView>(R.id.txt_name).text =
                context.getString(R.string.fullname, list.first_name, list.last_name)
            itemView.findViewById<AppCompatTextView>(R.id.txt_noti_cat_name).text =
                list.category_name
            // The currency symbol always comes from the logged-in user, even when the amount is
            // converted to a local value.
            val signUpModelData: SignUpModelData =
                KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
            val localCurrencyValue =
                KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.pref)
            if (TextUtils.isEmpty(localCurrencyValue)) {
                itemView.findViewById<AppCompatTextView>(R.id.txt_cat_amout).text =
                    context.getString(
                        R.string.dollar_price,
                        signUpModelData.currency_symbol,
                        list.amount
                    )
            } else {
                val localAmount = KneebuUtils.getInDecimalPoint(
                    KneebuUtils.getTheLocalCurrencyValue(list.amount.toDouble(), localCurrencyValue)
                )
                itemView.findViewById<AppCompatTextView>(R.id.txt_cat_amout).text =
                    context.getString(
                        R.string.dollar_price,
                        signUpModelData.currency_symbol,
                        localAmount
                    )
            }
            // Only the exact value "recurring" shows both the recurring label and the work-history
            // link; every other value hides both, so the link cannot be tapped.
            if (list.recurring_type == "recurring") {
                itemView.findViewById<AppCompatTextView>(R.id.txt_recurring_type).visibility =
                    View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.txt_recurring_type).visibility =
                    View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.txt_work_history).visibility =
                    View.GONE
            }

            // The fragment is added, not replaced, on top of frameContainer and pushed to the back
            // stack, so Back pops it and returns to this list. It reads request_id from its
            // arguments under the key "request_id".
            itemView.findViewById<AppCompatTextView>(R.id.txt_work_history)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        val fragment = WorkHistoryFragment()
                        val bundle = Bundle()
                        bundle.putInt("request_id", list.request_id)
                        fragment.setArguments(bundle)
                        (context as DrawerActivity).supportFragmentManager.beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.frameContainer, fragment).commit()

                    }

                })
            // Status is matched against string resources. Any status that is neither completed nor
            // refunded falls through to the same green completed badge.
            if (list.status == context.getString(R.string.status_completed)) {

                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text =
                    KneebuUtils.getString(
                        activity,
                        context.getString(R.string.Completed)

                    )
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status)
                    .setBackgroundResource(R.drawable.rounded_corner_green_d5df8a)
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status)
                    .setTextColor(context.resources.getColor(R.color.gray_8D8C8C))
            } else if (list.status == context.getString(R.string.status_refunded)) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text =
                    KneebuUtils.getString(
                        activity,
                        context.getString(R.string.refunded)
                    )
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status)
                    .setBackgroundResource(R.drawable.rounded_corner_refunded_red)
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status)
                    .setTextColor(context.resources.getColor(R.color.color_eeb4b2))
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status).text =
                    KneebuUtils.getString(
                        activity,
                        context.getString(R.string.Completed)
                    )
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status)
                    .setBackgroundResource(R.drawable.rounded_corner_green_d5df8a)
                itemView.findViewById<AppCompatTextView>(R.id.tv_request_status)
                    .setTextColor(context.resources.getColor(R.color.gray_8D8C8C))
            }
            // Only a non-empty datetime is parsed as a Long timestamp and formatted; when it is
            // empty the date view is left unchanged.
            if (list.datetime != "") {
                val formattedDate = KneebuUtils.getDateFromTimestamp(list.datetime.toLong())
                itemView.findViewById<AppCompatTextView>(R.id.txt_completed_date).text = formattedDate
            }

            // A tap on the row outside ll_completed_req reports the whole PendingList to the
            // constructor's itemClick lambda.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    itemClick.invoke(list)
                }
            })

            // A child view with its own click listener consumes the tap, so touches inside
            // ll_completed_req reach OnItemClick rather than the row listener above.
            itemView.findViewById<RelativeLayout>(R.id.ll_completed_req)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        onItemClick.onItemClick(list.request_id, list)

                    }

                })
        }
    }

    /**
     * Returning the position gives each row its own view type, so the RecyclerView pool never
     * recycles a holder into a different position; onCreateViewHolder ignores the type and
     * inflates the same layout every time.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * A callback that receives the tapped request's id together with its full PendingList.
     */
    interface OnItemClick {
        fun onItemClick(
            requested_id: Int, completedList: PendingList
        )
    }
}

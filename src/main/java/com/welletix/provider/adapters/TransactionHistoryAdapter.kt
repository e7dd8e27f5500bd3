/*
 * Binds transaction records to RecyclerView rows showing the other party's name and image, the
 * category, the paid amount and the date. The adapter hands each item and its Context to the
 * holder's bindForecast, which reads the logged-in user and the local currency value from the
 * application's preferences on every bind. That method parses paid_amount and datetime from
 * strings, and it forwards row taps to the supplied callback.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.TransList
import com.welletix.provider.utils.KneebuUtils

import kotlinx.android.synthetic.main.item_transaction_history.view.*

class TransactionHistoryAdapter(
    private val context: Context,
    private val transList: List<TransList>,
    private val itemClick: (TransList) -> Unit
) :
    RecyclerView.Adapter<TransactionHistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_transaction_history, parent, false
            ), itemClick
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(transList[position], context)
    }

    override fun getItemCount(): Int = transList.size

    // Each position gets its own view type, so holders are not shared across positions and a row's
    // image and text come only from its own item.
    override fun getItemViewType(position: Int): Int {
        return position
    }


    class ViewHolder(view: View, private val itemClick: (TransList) -> Unit) :
        RecyclerView.ViewHolder(view) {

        fun bindForecast(listData: TransList, context: Context) {
            // A transaction without users shows the app name in place of a person, with an empty
            // string as the last name.
            if (listData.users == null)
                itemView.txt_name.text =
                    context.getString(
                        R.string.fullname,
                        context.getString(R.string.app_name), ""
                    )
            else {
                // The image is set only when profile_image is not the empty string; otherwise the
                // view keeps what it already shows.
                if (listData.users.profile_image != "") itemView.sdv_trans_profile.setImageURI(
                    listData.users.profile_image
                )
                itemView.txt_name.text = context.getString(
                    R.string.fullname, listData.users.first_name,
                    listData.users.last_name
                )
            }

            itemView.txt_trans_cat_name.text = listData.categories.category_name

            val signUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
            val localCurrencyValue = KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.pref)

            if (TextUtils.isEmpty(localCurrencyValue))
                itemView.txt_trans_amount.text =
                    context.getString(
                        R.string.dollar_price,
                        signUpModelData.currency_symbol,
                        listData.paid_amount
                    )
            else
                itemView.txt_trans_amount.text = context.getString(
                    R.string.dollar_price,
                    signUpModelData.currency_symbol,

                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(
                            listData.paid_amount.toDouble(),
                            localCurrencyValue
                        )
                    )
                )

            // datetime must be a whole-number string, because toLong throws a
            // NumberFormatException otherwise.
            itemView.txt_trans_date.text =
                KneebuUtils.getDateFromTimestamp(listData.datetime.toLong())

            // Set last on each bind, the listener sends the item bound to this row to itemClick.
            itemView.setOnClickListener { itemClick(listData) }

        }
    }
}

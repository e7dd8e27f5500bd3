/*
 * Binds per-category earning totals to RecyclerView rows, each showing the category name and its
 * sum as a currency amount. The adapter passes each item and its Context to the holder. On every
 * bind the holder reads the logged-in user and the local currency value from the application's
 * preferences. Row taps go to the supplied callback.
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
import com.welletix.provider.models.EarningList
import com.welletix.provider.utils.KneebuUtils

import kotlinx.android.synthetic.main.item_tran_earning_textview.view.*

class TotalEarningAdapter(
    private val context: Context,
    private val earningList: List<EarningList>,
    private val itemClick: (EarningList) -> Unit
) :
    RecyclerView.Adapter<TotalEarningAdapter.ViewHolder>() {

    // Every row inflates the same layout whatever the viewType. The holder keeps the click
    // callback so bindForecast can attach it.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_tran_earning_textview,
                parent,
                false
            ), itemClick
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(earningList[position], context)
    }

    override fun getItemCount(): Int = earningList.size

    // Returning the position makes each row its own view type, so a holder is only reused for the
    // same position; rows 0 and 1, for example, never share one.
    override fun getItemViewType(position: Int): Int {
        return position
    }


    class ViewHolder(view: View, private val itemClick: (EarningList) -> Unit) :
        RecyclerView.ViewHolder(view) {

        fun bindForecast(listData: EarningList, context: Context) {
            val signUpModelData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)
            val localCurrencyValue = KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.pref)

            // With no local currency value, the sum is rounded to two decimals and shown
            // unconverted. Otherwise it is converted with that value and formatted by
            // getInDecimalPoint. Both cases prefix the user's currency_symbol.
            if (TextUtils.isEmpty(localCurrencyValue))
                itemView.txt_cat_total_amount.text =
                    context.getString(
                        R.string.dollar_price,
                        signUpModelData.currency_symbol,
                        KneebuUtils.round(listData.sum.toDouble(), 2).toString()
                    )
            else
                itemView.txt_cat_total_amount.text = context.getString(
                    R.string.dollar_price,
                    signUpModelData.currency_symbol,

                    KneebuUtils.getInDecimalPoint(
                        KneebuUtils.getTheLocalCurrencyValue(
                            listData.sum.toDouble(),
                            localCurrencyValue
                        )
                    )
                )


            itemView.txt_cat_name.text = listData.categories.category_name

            // The listener is replaced on each bind, so a tap reports the item most recently bound
            // to this row.
            itemView.setOnClickListener { itemClick(listData) }
        }
    }
}

/*
 * Lists service categories, each with its name and a rate label. The backing list is filled
 * through setListItems and emptied through clearList. A rate of 0 shows as free. Any other rate
 * gets the logged-in user's currency symbol and is converted to the local currency when a local
 * currency value is stored in preferences.
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.SignUpSelCategory
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_service_offered.view.*

class SerivesOfferedAdapter(val context: Context, val activity: Activity, private val itemClick:(SignUpSelCategory)->Unit): RecyclerView.Adapter<SerivesOfferedAdapter.ViewHolder>()  {


    // getItemCount and onBindViewHolder read this list, so changes made outside setListItems and
    // clearList are not shown until notifyDataSetChanged is called.
    var selCat = mutableListOf<SignUpSelCategory>()

    // Items are appended, not replaced. To replace the contents, call clearList first, or the new
    // items follow the old ones.
    fun setListItems(catItemList: List<SignUpSelCategory>) {
        selCat.apply {
            addAll(catItemList)
        }
        notifyDataSetChanged()
    }

    fun clearList(){
        selCat.clear()
        notifyDataSetChanged()
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SerivesOfferedAdapter.ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.item_service_offered, parent, false)
        return ViewHolder(inflatedView,itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = selCat[position]
        holder.bindForecast(category,position,activity,context)
    }

    override fun getItemCount(): Int {
        return selCat.size
    }

    // Each position is its own view type, so holders are not reused across positions.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(itemView: View,val itemClick:(SignUpSelCategory)->Unit): RecyclerView.ViewHolder(itemView)  {
        fun bindForecast( selCat: SignUpSelCategory, position: Int, activity: Activity,context: Context) {
            with(itemView){
                txt_service.text = selCat.category_name
                // a rate of 0 is shown as free
                if(selCat.rate.toString()=="0"){
                    txt_rate.text = "FREE"
                }else {
                    // The logged-in user and the local currency value are both read from the
                    // application's preferences on every bind of a non-free row.
                    val userData = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.getPref())
                    val localCurrency = KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.getPref())
                    // With no local currency, the raw rate is shown followed by the per_hr suffix.
                    // Otherwise the rate is converted, formatted to decimal places, and shown
                    // without that suffix.
                    if (TextUtils.isEmpty(localCurrency)) {
                        txt_rate.text = userData.currency_symbol + selCat.rate.toString() + context.getString(R.string.per_hr)
                    } else {
                        val setamount = KneebuUtils.getTheLocalCurrencyValue(selCat.rate, localCurrency)
                        val amount: String = KneebuUtils.getInDecimalPoint(setamount)
                        txt_rate.text = userData.currency_symbol + amount
                    }
                }

            }
        }
    }
}

/*
 * Shows countries in a RecyclerView, each row with a name and a calling code that can be hidden.
 * Callers fill the list with setListItems, empty it with clearList and register a listener with
 * setOnItemClick. onBindViewHolder passes each row's data, the mode string and that listener to
 * ViewHolder.bindForecast, which fills the views and connects the row click to the listener.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.models.CountryCodeData
import kotlinx.android.synthetic.main.item_country_code.view.*

class CountryCodeAdapter(
    private val context: Context,
    private val forCountryNameOrCode: String,
    private val itemClick: (CountryCodeData) -> Unit
) : RecyclerView.Adapter<CountryCodeAdapter.ViewHolder>() {

    // Starts empty in init and changes only through setListItems and clearList.
    private var countryList: MutableList<CountryCodeData>
    private var onItemClick: OnItemClick? = null

    init {
        this.countryList = ArrayList()
    }

    // Adds to the current list instead of replacing it, so calling this twice without clearList
    // shows each country twice. The whole list is then redrawn.
    fun setListItems(countries: List<CountryCodeData>) {
        this.countryList.addAll(countries)
        this.notifyDataSetChanged()
    }

    fun clearList() {
        this.countryList.clear()
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_country_code, parent, false)

        return ViewHolder(mView,itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(
            countryList[position],
            context,forCountryNameOrCode,
            onItemClick
        )
    }

    override fun getItemCount(): Int {
        return countryList.size
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    // Because the position is returned as the view type, every row has its own type, so
    // RecyclerView only reuses a holder for the same position.
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ViewHolder(view: View, private val itemClick: (CountryCodeData) -> Unit) : RecyclerView.ViewHolder(view) {
        fun bindForecast(
            codeData: CountryCodeData,
            context: Context,
            forCountryNameOrCode: String,
            onItemClick: OnItemClick?
        ) {
            itemView.txt_country_name.text = codeData.name
            itemView.txt_country_code.text = context.getString(R.string.plus_, codeData.callingCode)
            // In the for_country_name mode only the name is shown. Any other mode string also
            // shows the calling code, formatted through the plus_ resource.
            if (forCountryNameOrCode == "for_country_name") {
                itemView.txt_country_code.visibility = View.GONE
            } else {
                itemView.txt_country_code.visibility = View.VISIBLE

            }

            itemView.rel_country_code.setOnClickListener {
                // If setOnItemClick was never called, the click does nothing.
                onItemClick?.onItemClick(codeData.id, codeData.callingCode,codeData.name,codeData.code,codeData.currency)
            }
        }
    }

    interface OnItemClick {

        fun onItemClick(countryId: Int, countryCode: String,countryName:String,countryShortName:String,currencyName:String)
    }

}

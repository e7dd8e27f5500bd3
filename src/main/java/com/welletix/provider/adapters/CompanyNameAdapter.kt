/*
 * Lists company names in a RecyclerView whose list starts empty, grows through setListItems and is
 * emptied by clearList. Row taps are reported to the OnItemClick listener registered through
 * setOnItemClick, passing the company id as text and the company name. That listener must be set
 * before any row is tapped, because the click handler dereferences it with !!.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.models.CompanyList

class CompanyNameAdapter(
    private val context: Context,
    private val itemClick: (CompanyList) -> Unit
) :
    RecyclerView.Adapter<CompanyNameAdapter.ViewHolder>() {


    private var onItemClick: OnItemClick? = null
    private val companiesList: MutableList<CompanyList> = ArrayList()

    /**
     * Adds to the current entries instead of replacing them, so calling this twice with the same
     * list shows each company twice, and clearList must run first to replace the list.
     */
    fun setListItems(companies: List<CompanyList>) {
        companiesList.addAll(companies)

        notifyDataSetChanged()
    }

    fun clearList(){
        companiesList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_country_code, parent, false),itemClick
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindForecast(companiesList[position], context, onItemClick)
    }

    override fun getItemCount(): Int {
        return companiesList.size
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    /**
     * Each position returns its own view type, so a holder is reused only for the same position.
     */
    public override fun getItemViewType(position: Int): Int {
        return position
    }

    interface OnItemClick {
        fun onItemClick(companyId: String, companyName: String)
    }

    class ViewHolder(view: View,private val itemClick:(CompanyList)-> Unit) : RecyclerView.ViewHolder(view) {

        fun bindForecast(
            companyList: CompanyList,
            context: Context,
            onItemClick: OnItemClick?
        ) {
            itemView.findViewById<AppCompatTextView>(R.id.txt_country_name).text =
                companyList.name
            itemView.findViewById<RelativeLayout>(R.id.rel_country_code)
                .setOnClickListener {
                    // The id is passed through toString, so the listener always receives it as a
                    // String.
                    onItemClick!!.onItemClick(companyList.id.toString(), companyList.name)
                }
        }

    }

}

/*
 * Lists filter categories by name and passes a tapped row's name and id to an OnItemClick
 * listener. The listener must be set through setOnItemClick before rows bind, since binding
 * asserts it is non-null. Which name field is shown depends on the application's selectedLang.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.FilterCatList
import kotlinx.android.synthetic.main.item_filter_cat_text.view.*

class FilterCatAdapter(val context: Context,
    private val catList: ArrayList<FilterCatList>, private val itemClick: (filterCatList: FilterCatList)-> Unit)  : RecyclerView.Adapter<FilterCatAdapter.ViewHolder>(){

    private var onItemClick: OnItemClick? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return  ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_filter_cat_text,parent,false)
            ,itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

         val list=catList[position]

        // The !! assertion throws if no listener has been set when a row binds.
        holder.bindForecast(list,context,onItemClick!!)
    }

    override fun getItemCount(): Int {
   return catList.size    }

    class ViewHolder(itemView : View,
                     private val itemClick: (filterCatList: FilterCatList) -> Unit) : RecyclerView.ViewHolder(itemView){
        fun bindForecast(catList: FilterCatList,context: Context,onItemClick: OnItemClick) {

            // The name is chosen as follows. When selectedLang is "en", category_name is always
            // shown. For any other value, category_name_sp is shown when it is non-null, and
            // category_name is the fallback.
            if (KneebuProviderApplication.selectedLang=="en")
            itemView.txt_cat_name.text = catList.category_name
            else
                if (catList.category_name_sp!=null)
                    itemView.txt_cat_name.text = catList.category_name_sp
            else
                    itemView.txt_cat_name.text = catList.category_name

            itemView.rel_filter_cat_name.setOnClickListener {

                // The callback always receives category_name, even when the row displays
                // category_name_sp. The id is passed in its string form.
                onItemClick.onCatClick(catList.category_name,catList.id.toString())

            }
        }
    }

    interface OnItemClick {
        fun onCatClick(catName:String?, catId : String)
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    // Using the position as the view type stops holders from being shared between positions.
    override fun getItemViewType(position: Int): Int {
        return position
    }
}

/*
 * Lists language names and shows a tick icon whose visibility marks whether each one is selected.
 * A tap toggles the tick and reports the change to an optional listener. The starting tick comes
 * from a map keyed by language name. The adapter only reads that map, so the caller must update it
 * for the state to survive rebinding. setListItems appends rows and clearList empties them, and
 * each call refreshes the whole list. With no listener set, a tap still flips the tick but reports
 * nothing.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.models.LanguageValue
import kotlinx.android.synthetic.main.item_language_list.view.*

class LanguageAdapter(private val context: Context,
                      private val selectedLanguageHashMap: HashMap<String, Boolean>,
                         private val itemClick: (languageValue: LanguageValue) -> Unit)  : RecyclerView.Adapter<LanguageAdapter.ViewHolder>(){

    private  var languageList = mutableListOf<LanguageValue>()

    private var onItemClick: OnItemClick? = null

    fun setListItems(languages: List<LanguageValue>) {
        // Appends, so callers that want to replace the list call clearList first.
        this.languageList.addAll(languages)
        notifyDataSetChanged()
    }
    fun clearList() {
        this.languageList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
       return  ViewHolder(
           LayoutInflater.from(parent.context).inflate(R.layout.item_language_list,parent,false)
                   ,itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val language = languageList[position]
        holder.bindForecast(language,selectedLanguageHashMap,position,context,onItemClick)

    }

    override fun getItemCount(): Int {
        return languageList.size    }

    class ViewHolder(itemView : View,
                     private val itemClick: (languageValue: LanguageValue) -> Unit) : RecyclerView.ViewHolder(itemView){
        fun  bindForecast(languageValue: LanguageValue,selectedLanguageHashMap: HashMap<String, Boolean>,position: Int, context: Context,   onItemClick: OnItemClick?) {
            itemView.txt_language_name.text = languageValue.name
            // The tick is shown only when the map holds true for this name. A missing key and a
            // stored false both leave it invisible.
            if (selectedLanguageHashMap[languageValue.name] !=null)
            {
                if (selectedLanguageHashMap[languageValue.name] == true)
                    itemView.ivSelectLang.visibility=View.VISIBLE
                else
                    itemView.ivSelectLang.visibility=View.INVISIBLE
            }
            else  itemView.ivSelectLang.visibility=View.INVISIBLE


            itemView.rel_country_code.setOnClickListener {
                // The Boolean sent is the state before the tap: hiding a visible tick sends true,
                // and showing a hidden one sends false. The name and iso values are asserted
                // non-null and throw if either is missing.
                if (itemView.ivSelectLang.visibility==View.VISIBLE)
                {
                    itemView.ivSelectLang.visibility=View.INVISIBLE
                    onItemClick?.onItemClick(languageValue.name!!, languageValue.iso!!, true, position)
                }
                else {
                    itemView.ivSelectLang.visibility=View.VISIBLE
                    onItemClick?.onItemClick(languageValue.name!!, languageValue.iso!!, false, position)
                }
            }
        }
    }
fun setOnItemClick(onItemClick: OnItemClick) {
    this.onItemClick = onItemClick
}
    // Using the position as the view type keeps each holder tied to a single position.
    override fun getItemViewType(position: Int): Int {
        return position
    }


    interface OnItemClick {
        fun onItemClick(languageName: String, languageCode: String, isChecked: Boolean, position: Int)
    }
}

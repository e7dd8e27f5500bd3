/*
 * Shows states as a list of name rows and passes taps on a name to a listener. Callers fill it
 * with setListItems and empty it with clearList, each of which redraws every row. The tap listener
 * is registered with setOnItemClick, which has to happen before rows are bound for those rows to
 * respond.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.models.StateList
import kotlinx.android.synthetic.main.item_state_list.view.*

class StateAdapter(private val context: Context, private val itemClick: (StateList) -> Unit?) :
    RecyclerView.Adapter<StateAdapter.ViewHolder>() {

    private var onItemClick: OnItemClick? = null
    private var stateList: MutableList<StateList> = ArrayList()


    // Appends to what is already held, so two calls without clearList in between show both
    // batches.
    fun setListItems(states: List<StateList>) {
        stateList.addAll(states)
        notifyDataSetChanged()
    }

    fun clearList() {
        stateList.clear()
        notifyDataSetChanged()
    }

    interface OnItemClick {
        fun onItemClick(stateName: String, stateCode: String?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_state_list, parent, false)
        return ViewHolder(inflatedView, itemClick)
    }

    override fun getItemCount(): Int = stateList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener is handed over at bind time, so rows bound before setOnItemClick keep a
        // null listener and ignore taps until they are bound again.
        holder.bindForecast(stateList[position], position, context, onItemClick)
    }

    class ViewHolder(v: View, private val itemClick: (StateList) -> Unit?) :
        RecyclerView.ViewHolder(v) {

        fun bindForecast(stateData: StateList, position: Int, context: Context, onItemClick: OnItemClick?) {

            itemView.txt_state_name.text = stateData.label
            itemView.txt_state_name.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only the label identifies the state; the code argument is always an empty
                    // string.
                    onItemClick?.onItemClick(stateData.label, "")
                }
            })
        }
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }
}

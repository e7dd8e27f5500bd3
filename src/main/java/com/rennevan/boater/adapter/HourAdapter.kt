/*
 * Shows hour slots in a list and lets the user pick one hour or a run of neighbouring hours by
 * tapping. The selected flag on each shared Hours item is what the code treats as the selection:
 * updateUi writes it at once, repaints a visible row on a posted task, and rows off screen pick it
 * up on their next bind. Each tap on a bordered slot reads the current selection, then starts,
 * clears, moves or extends it, and passes the values now selected to the callback.
 */
package com.rennevan.boater.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.collection.ArraySet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rennevan.boater.beans.Hours
import com.rennevan.boater.beans.Type
import com.welletix.provider.R
import com.welletix.provider.activities.PickDateActivity

/**
 * The adapter changes the selected flags of the items it is given; callback defaults to doing
 * nothing.
 */
class HourAdapter(val activity: PickDateActivity, private val items:ArrayList<Hours>, private val callback: (List<String>) -> Unit = {_->}) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class GreyedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class BorderedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Every row gets the bordered layout and a BorderedViewHolder, whatever viewType says, so
    // updateUi's type check always finds rows it can repaint.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return BorderedViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_view_hour_bordered, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val hour = items[holder.adapterPosition]
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvHourBordered).text = hour.value
        // The colour is set from the model on every bind, so a recycled row shows its item's own
        // state.
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvHourBordered).setTextColor(
            ContextCompat.getColor(activity, if (hour.selected) android.R.color.white else android.R.color.black))
        // Resetting the listener stops a recycled row from keeping an earlier item's click
        // handler.
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvHourBordered).setOnClickListener {
            // No-op by default; bordered items get a real listener below
        }
        if (getItemViewType(position) == Type.Bordered.ordinal) {

            val hour = items[holder.adapterPosition]
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvHourBordered).text =
                hour.value
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvHourBordered)
                .setOnClickListener {
                    // If nothing is selected, select the clicked item;
                    // if the clicked item is the selection, unselect it;
                    // if only bordered items lie in between, extend the selection;
                    // otherwise restart the selection at the clicked item
                    var index = holder.adapterPosition
                    val hour = items[index]
                    // This also returns -1 when several slots were selected, after clearing them;
                    // so with slots 3 to 5 selected, tapping 7 leaves only 7 selected.
                    val min = selectionStart()
                    if (min < 0) {
                        updateUi(hour, index, true)
                        callback.invoke(listOf(hour.value))
                    } else if (index == min) {
                        updateUi(hour, index, false)
                        callback.invoke(emptyList())
                    } else if (hasObstacle(min, index)) {
                        markUnchecked(min)
                        markChecked(index)
                    } else {
                        // With 2 selected and 3 and 4 bordered, tapping 5 selects 3 to 5.
                        markChecked(min, index)
                    }
                }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    // Returns the index of the only selected slot, or -1 if none or more than one are selected.
    private fun selectionStart(): Int {
        val all = mutableListOf<Int>()
        for (i in items.indices) {
            if (items[i].selected) {
                all.add(i)
            }
        }
        return if (all.size == 0) {
            -1
        } else if (all.size == 1) {
            all[0]
        } else {
            markUnchecked(all.first(), all.last())
            -1
        }
    }

    private fun updateUi(hour: Hours, index: Int, selected: Boolean) {
        hour.selected = selected
        // If the list is not found, only the model changes.
        activity.findViewById<RecyclerView>(R.id.rvDayHours)?.let { recycler ->
            recycler.post {
                // The row may have scrolled away, giving null; the next bind then sets its colour
                // from the flag.
                val viewHolder = recycler.findViewHolderForAdapterPosition(index)
                if (viewHolder != null && viewHolder is BorderedViewHolder) {
                    viewHolder.itemView.findViewById<AppCompatTextView>(R.id.tvHourBordered).setTextColor(
                        ContextCompat.getColor(
                            activity,
                            if (selected) android.R.color.white else android.R.color.black
                        )
                    )
                }
            }
        }
    }

    // Only the slots strictly between the two positions are checked: 2 and 5 check 3 and 4, while
    // neighbours give an empty range and false.
    private fun hasObstacle(firstSelectedPosition: Int, clickedPosition: Int): Boolean {
        val (firstIndex, lastIndex) = if (firstSelectedPosition < clickedPosition)
            Pair(firstSelectedPosition + 1, clickedPosition - 1)
        else
            Pair(clickedPosition + 1, firstSelectedPosition - 1)
        if (firstIndex <= lastIndex) {
            for (i in firstIndex..lastIndex) {
                if (items[i].type != Type.Bordered) {
                    return true
                }
            }
        }
        return false
    }

    // The start slot is already selected, so it is skipped: 2 and 5 give 3 to 5, 5 and 2 give 2 to
    // 4, and equal values give that one slot.
    private fun markChecked(firstSelectedPosition: Int, clickedPosition: Int = firstSelectedPosition, ) {
        val (firstIndex, lastIndex) = when {
            (firstSelectedPosition == clickedPosition) -> Pair(
                firstSelectedPosition,
                clickedPosition
            )
            (firstSelectedPosition < clickedPosition) -> Pair(
                firstSelectedPosition + 1,
                clickedPosition
            )
            else -> Pair(clickedPosition, firstSelectedPosition - 1)
        }
        // The set drops values that appear twice, such as ones already selected.
        val selectedValues = ArraySet<String>()
        selectedValues.addAll(items.filter { it.selected }.map { it.value })
        if (firstIndex <= lastIndex) {
            for (i in firstIndex..lastIndex) {
                val hour = items[i]
                updateUi(hour, i, true)
                selectedValues.add(hour.value)
            }
        }
        callback.invoke(selectedValues.toList())
    }

    // The range includes both ends; the callback is not called here.
    private fun markUnchecked(beginIndex: Int, endIndex: Int = beginIndex, ) {
        for (i in beginIndex..endIndex) {
            val hour = items[i]
            updateUi(hour, i, false)
        }
    }

}

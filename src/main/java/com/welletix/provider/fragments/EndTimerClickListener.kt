/*
 * Handles the end-timer tap for the in-progress service screen. Movers jobs clear the
 * moversCategory preference and go through the fragment's permission check instead of being priced
 * here. Other jobs price the chronometer time at the job rate converted to the local currency and
 * show a labour cost dialog. On submit, the dialog stores labour cost, other cost, description and
 * elapsed seconds on the fragment before calling doValueEventForEndTimer.
 */
package com.welletix.provider.fragments

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Chronometer
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.custom_dialogs.LabourCostDialog
import com.welletix.provider.models.PendingList
import com.welletix.provider.utils.KneebuUtils

internal class EndTimerClickListener(private var fragment: InProgressServiceFragment, private var userDetails: PendingList, private var view: View) : View.OnClickListener {
    override fun onClick(view: View) {
        // The match is exact and case-sensitive, so any other spelling takes the pricing branch.
        if (fragment.userListData.category_name == "Movers") {
            KneebuProviderApplication.pref.edit().putBoolean("moversCategory", false).apply()

            fragment.checkPermission()
        } else {
            var totalLabourCost = 0.0
            if (!TextUtils.isEmpty(fragment.requireView().findViewById<Chronometer?>(R.id.cm_timer)!!.text)) {
                val keyValue = KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.pref)
                // The category comes from the constructor's userDetails, while the rate comes from
                // fragment.userListData.
                totalLabourCost = KneebuUtils.getLabourCost(fragment.requireView().findViewById<Chronometer?>(R.id.cm_timer)!!.text.toString(), userDetails.category_name, KneebuUtils.getTheLocalCurrencyValue(fragment.userListData.rate, keyValue))
                Log.d("Calculated Labour Cost", totalLabourCost.toString() + "")
            }
            val labourCostDialog = LabourCostDialog(fragment.requireActivity(), fragment.requireContext(), totalLabourCost)
            labourCostDialog.showDialog()
            labourCostDialog.setOnItemClick(object : LabourCostDialog.OnItemClick {
                override fun onItemClick(otherAmount: Double, labourAmount: Double, description: String) {
                    labourCostDialog.hideDialog()

                    // Elapsed seconds come from the fragment's millisecond total, so 125000 ms is
                    // stored as 125.0.
                    var timeBetweenStartandEndTime: Double = fragment.totalTimeInMiliSeconds.toDouble()
                    timeBetweenStartandEndTime = timeBetweenStartandEndTime / 1000
                    Log.d("Total End Time In Sec", "$timeBetweenStartandEndTime")
                    fragment.labourCost = labourAmount
                    fragment.otherCost = otherAmount
                    fragment.totalEndTime = timeBetweenStartandEndTime
                    fragment.spDescription = description
                    fragment.doValueEventForEndTimer()
                }


            })
            labourCostDialog.setOnClickAction(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Branches on the clicked view's id.
                    when (view.id) {

                        // Here the confirm view only closes the dialog; clicks on other ids are
                        // ignored.
                        R.id.tv_confirm -> labourCostDialog.hideDialog()
                    }
                }
            })
        }
    }

}

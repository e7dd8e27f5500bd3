/*
 * Reacts to the outcome of a permission request made for the in-progress service screen, reading
 * and writing that fragment's state directly. On a grant with location available and a connected
 * client, it prices the elapsed timer and shows a labour cost dialog. When the user submits, it
 * stores labour cost, other cost and elapsed seconds on the fragment, then calls
 * doValueEventForEndTimer. Both denial callbacks build the same permission dialog with the
 * permanent-denial location message and store it on the fragment.
 */
package com.welletix.provider.fragments

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Chronometer
import com.welletix.provider.R
import com.welletix.provider.custom_dialogs.LabourCostDialog
import com.welletix.provider.utils.EasyPermissions
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.PermissionDialog

class CheckPermissionCallback(private var fragment: InProgressServiceFragment) :
        EasyPermissions.PermissionCallbacks {
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Returns early when the fragment is detached, since requireView and requireActivity below
        // would throw.
        if (fragment.activity == null) {
            return
        }
        if (fragment.checkLocation()) {
            if (fragment.mGoogleApiClient.isConnected()) {
                var totalLabourCost = 0.0

                // With an empty timer text the dialog opens with a cost of 0.0.
                if (!TextUtils.isEmpty(fragment.requireView().findViewById<Chronometer?>(R.id.cm_timer).text)) {
                    totalLabourCost = KneebuUtils.getLabourCost(
                            fragment.requireView().findViewById<Chronometer?>(R.id.cm_timer).text.toString(),
                            fragment.userListData.category_name, fragment.userListData.rate
                    )
                    Log.d("Calculated Labour Cost", totalLabourCost.toString() + "")
                }
                val labourCostDialog =
                        LabourCostDialog(fragment.requireActivity(), fragment.requireContext(), totalLabourCost)
                labourCostDialog.showDialog()
                labourCostDialog.setOnItemClick(object : LabourCostDialog.OnItemClick {
                    override fun onItemClick(otherAmount: Double, labourAmount: Double, description: String) {
                        labourCostDialog.hideDialog()
                        // Elapsed time comes from the fragment's millisecond total, not the
                        // chronometer text, so 90500 ms becomes 90.5 seconds.
                        var timeBetweenStartandEndTime: Double = fragment.totalTimeInMiliSeconds.toDouble()
                        timeBetweenStartandEndTime = timeBetweenStartandEndTime / 1000
                        Log.d("Total End Time In Sec", "$timeBetweenStartandEndTime")
                        fragment.labourCost = labourAmount
                        fragment.otherCost = otherAmount
                        fragment.totalEndTime = timeBetweenStartandEndTime
                        fragment.doValueEventForEndTimer()
                    }
                })
                labourCostDialog.setOnClickAction(View.OnClickListener {
                    // Branches on the clicked view's id.
                    when (it.id) {
                        R.id.tv_confirm -> labourCostDialog.hideDialog()
                    }
                })
                // A connected client is disconnected here and then connected again below; when it
                // was not connected, only the connect call runs.
                fragment.mGoogleApiClient.disconnect()
            }
            fragment.mGoogleApiClient.connect()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Builds and stores the dialog without showing it here; onPermissionsPermanentlyDeclined
        // builds an identical one.
        fragment.permissionDialog = PermissionDialog(fragment.activity, fragment.onOkClickListener, fragment.onCancelClickListener,
                KneebuUtils.getString(fragment.requireActivity(), fragment.resources.getString(R.string.msg_permanent_denied_location)), fragment.resources.getString(R.string.app_name))
    }

    override fun onPermissionsPermanentlyDeclined(requestCode: Int, perms: List<String>) {
        fragment.permissionDialog = PermissionDialog(fragment.activity, fragment.onOkClickListener, fragment.onCancelClickListener,
                KneebuUtils.getString(fragment.requireActivity(), fragment.resources.getString(R.string.msg_permanent_denied_location)), fragment.resources.getString(R.string.app_name))
    }

}

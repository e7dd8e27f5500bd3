/*
 * Lets the user pick a state for the country whose id is passed in the intent, then returns the
 * choice to the caller as an activity result. onCreate starts the request. On success, setTheView
 * builds the list, wires item clicks and attaches the search watcher. Each change to the search
 * text refilters the full list through searchingList. The adapter is created only in setTheView,
 * which runs before any search or click can reach it.
 */
package com.welletix.provider.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.welletix.provider.R
import com.welletix.provider.adapters.StateAdapter
import com.welletix.provider.models.GetStateModel
import com.welletix.provider.models.StateList
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_state_code.*
import java.util.ArrayList

class StateActivity : BaseActivity() {
    /**
     * Holds 0 when the intent has no "selected_country_id", and that 0 is still sent in the
     * request.
     */
    private var countryId = 0
    /**
     * Assigned only in setTheView, after a successful response; searchingList uses it, and its
     * watcher is attached only after this assignment.
     */
    private lateinit var stateAdapter:StateAdapter
    private var jsonFor:String="json_for_rest_state"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_state_code)
        KneebuUtils.hideKeyboard(this,et_search_text)
        toolbar.setBackgroundColor(ContextCompat.getColor(this@StateActivity, R.color.colorPrimary))
        this.setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text=KneebuUtils.getString(this@StateActivity,getString(R.string.enter_state))
        et_search_text.hint= KneebuUtils.getString(this@StateActivity,getString(R.string.search_state))

        countryId = intent.getIntExtra("selected_country_id", 0)

        getStateListAPI()


    }
    /**
     * Each keystroke filters the full list received from the server, not the previous result, so
     * deleting characters widens the matches again.
     */
    private fun clickOnSearch(stateList: List<StateList>) {
        et_search_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchingList(s.toString(), stateList)

            }

        })

    }

    /**
     * Matching is a case-insensitive substring test on label. For example, "new" matches "New
     * York" and "New Jersey", and an empty search matches every state.
     */
    private fun searchingList(
        searchingString: String,
        stateList: List<StateList> ) {
        val filteredList = ArrayList<StateList>()

        for (state in stateList) {
            val label = state.label
            if (label.toLowerCase().contains(searchingString.toLowerCase())) {
                filteredList.add(state)

            }

        }
        // Clears the adapter, loads the filtered list and sets the adapter on the RecyclerView
        // again, so the list shows only the current matches.
        stateAdapter.clearList()
        stateAdapter.setListItems(filteredList)
        rv_state_name.adapter = stateAdapter
    }
    private fun setNavigationHomeAsUp() {
        if (supportActionBar!= null) {
                supportActionBar?.setDisplayShowTitleEnabled(false)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setHomeButtonEnabled(true)
                supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow hides the keyboard and closes the screen without setting a
        // result; the event is still passed to super.
        if (id == android.R.id.home) {
            KneebuUtils.hideKeyboard(this,rv_state_name)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setTheView(stateList:List<StateList>) {

        val linearLayoutManager = LinearLayoutManager(this)
        rv_state_name.layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(rv_state_name.context, LinearLayoutManager.VERTICAL)
        rv_state_name.addItemDecoration(dividerItemDecoration)
        // The trailing lambda is empty; row clicks are handled through setOnItemClick below.
        stateAdapter = StateAdapter(this@StateActivity) {
        }
        rv_state_name.adapter = stateAdapter
        stateAdapter.setListItems(stateList)
        stateAdapter.setOnItemClick(object : StateAdapter.OnItemClick {
            override fun onItemClick(stateName: String, stateCode: String?) {
                // The caller reads "send_state_name" and "send_state_code", and the code may be
                // null.
                val intent = Intent()
                intent.putExtra("send_state_name",stateName)
                intent.putExtra("send_state_code",stateCode)
                setResult(Activity.RESULT_OK, intent)
                finish()
                onBackPressed()
            }


        })
        // Tapping the search field makes its cursor visible.
        et_search_text.setOnClickListener {
            et_search_text.isCursorVisible = true
        }
        clickOnSearch(stateList)
    }
    @SuppressLint("CheckResult")
    private fun getStateListAPI() {
        // When offline, only a network-error snackbar is shown and no request is made.
        if (Connectivity.isConnected(this@StateActivity)) {
            KneebuUtils.showProgressDialog(this@StateActivity, this, true)
            getStateList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { serviceModel ->

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                    } else if (serviceModel != null) {
                    val msg = serviceModel.message
                    // On AppConstants.SUCCESS the progress dialog is dismissed and
                    // serviceModel.data is shown; on any other status the server's message appears
                    // in a snackbar.
                    if (serviceModel.status == AppConstants.SUCCESS) {
                        KneebuUtils.dismissProgressDialog()
                        setTheView(serviceModel.data)


                    } else {
                        KneebuUtils.dismissProgressDialog()
                        KneebuUtils.showSnackBar(msg, this@StateActivity)
                    }

                } }, Consumer { throwable ->
                        KneebuUtils.dismissProgressDialog()
                        // An error also dismisses the dialog, logs the throwable and shows the
                        // generic error snackbar.
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(
                            KneebuUtils.getString(
                                this@StateActivity,
                                getString(R.string.something_went_wrong)
                            ), this@StateActivity
                        )
                    })
        } else {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    this@StateActivity,
                    getString(R.string.err_network_response)
                ), this@StateActivity
            )
        }

}
    private fun getStateList():Observable<GetStateModel> {
        // The country id is sent so the server returns only that country's states.
        return APIServices().apiInterface.getStateList(countryId)
    }

}

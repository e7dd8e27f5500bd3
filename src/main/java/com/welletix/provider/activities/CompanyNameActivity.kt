/*
 * Shows a searchable list of companies loaded from the server and hands the chosen company's id
 * and name back to the calling activity. onCreate sets up the toolbar, starts the request and
 * wires the RecyclerView adapter and the search box. When the request succeeds, its data is
 * appended to both companiesList and the adapter. The search watcher filters companiesList on each
 * keystroke and replaces the adapter's items with the matches. Choosing a row ends the screen with
 * RESULT_OK. The toolbar's back arrow ends it without setting a result.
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
import com.welletix.provider.adapters.CompanyNameAdapter
import com.welletix.provider.models.CompanyList
import com.welletix.provider.models.GetCompanyListModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_country_code.*

class CompanyNameActivity : BaseActivity() {

    // The network callback fills this same list object that clickOnSearch captures, so the search
    // filter sees companies that load after the watcher is attached.
    private var companiesList = arrayListOf<CompanyList>()
    private lateinit var companyNameAdapter : CompanyNameAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_code)
        KneebuUtils.hideKeyboard(this@CompanyNameActivity,et_search_text)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()
        common_toolbar_title.text = KneebuUtils.getString(this@CompanyNameActivity,getString(R.string.select_company))
        et_search_text.hint = KneebuUtils.getString(this@CompanyNameActivity,getString(R.string.search_company))
        // The request starts before the adapter is assigned below. Its callbacks are posted to the
        // main thread, so they run only after onCreate returns and companyNameAdapter is
        // initialised.
        getCompanyNameList()
        val mLayoutManager = LinearLayoutManager(this@CompanyNameActivity)
        rv_country_code_list.layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(
            rv_country_code_list.context,
            DividerItemDecoration.VERTICAL)
        rv_country_code_list.addItemDecoration(dividerItemDecoration)
        // The constructor lambda is empty; row selection is handled through the listener set
        // below.
        companyNameAdapter = CompanyNameAdapter(this@CompanyNameActivity) {}
        rv_country_code_list.adapter = companyNameAdapter
        companyNameAdapter.setOnItemClick(object : CompanyNameAdapter.OnItemClick {
            // The caller reads the result extras under the keys "send_company_id" and
            // "send_company_name", so those keys must stay the same on both sides.
            override fun onItemClick(companyId: String, companyName: String) {
                val intent = Intent()
                intent.putExtra("send_company_id", companyId)
                intent.putExtra("send_company_name", companyName)
                setResult(Activity.RESULT_OK, intent)
                finish()
                onBackPressed()
            }
        })
        // Tapping the field makes the cursor visible again.
        et_search_text.setOnClickListener {
            et_search_text.isCursorVisible = true
        }
        clickOnSearch(companiesList)
    }


    private fun clickOnSearch(companyList: List<CompanyList>) {
        et_search_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //do Nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchingList(s.toString(), companyList)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    // Rebuilds the matches from the full list on each change with a case-insensitive substring
    // test. For example, "ac" keeps both "Acme" and "Pacific". An empty query keeps every company,
    // which restores the full list.
    private fun searchingList(searchingString: String, companyList: List<CompanyList>) {
        val searchedList: ArrayList<CompanyList> = ArrayList()
        for (company in companyList) {
            if (company.name.toLowerCase().contains(searchingString.toLowerCase())) {
                searchedList.add(company)
            }
        }
        companyNameAdapter.clearList()
        companyNameAdapter.setListItems(searchedList)
        rv_country_code_list.adapter = companyNameAdapter
    }

    // Runs only when a connection is available. It shows a progress dialog, performs the request
    // on the io scheduler and handles the result on the main thread. A successful status appends
    // the companies. Any other status shows the server's message, and an exception shows a generic
    // error.
    @SuppressLint("CheckResult")
    private  fun getCompanyNameList() {
        if (Connectivity.isConnected(this@CompanyNameActivity)) {
            KneebuUtils.showProgressDialog(this@CompanyNameActivity,this@CompanyNameActivity, true)
            getCompanyNames()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { companyListModel: GetCompanyListModel? ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed) {
                            return@Consumer
                        }
                        if (companyListModel != null)
                        if (companyListModel.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()
                            companiesList.addAll(companyListModel.data)
                            companyNameAdapter.setListItems(companyListModel.data)
                            companyNameAdapter.notifyDataSetChanged()
                        }
                        else
                        {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(companyListModel.message, this@CompanyNameActivity)
                        }
                    }
                    ,
                    Consumer { throwable: Throwable ->
                        KneebuUtils.dismissProgressDialog()
                        // Only the throwable's text is logged; the user sees just the generic
                        // snackbar.
                        Log.e("error", throwable.toString())
                        KneebuUtils.showSnackBar(KneebuUtils.getString(this@CompanyNameActivity,getString(R.string.something_went_wrong)), this@CompanyNameActivity)
                    })
        } else {
            // When offline, no request is made and the list stays empty.
            KneebuUtils.showSnackBar(KneebuUtils.getString(this@CompanyNameActivity,getString(R.string.err_network_response)), this@CompanyNameActivity)
        }
    }
    /**
     * make network api call
     */
    private fun getCompanyNames(): Observable<GetCompanyListModel> {
        // A new APIServices is built on every call. The returned Observable only describes the
        // call; getCompanyNameList's subscribe is what triggers it.
        return APIServices().getApiInterface().getCompanyNameList()
    }

    // Hides the built-in title because common_toolbar_title shows it instead, and turns on the
    // back-arrow drawable as the home indicator.
    private fun setNavigationHomeAsUp() {
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    // The home arrow hides the keyboard and finishes without calling setResult, so the caller
    // receives RESULT_CANCELED.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                KneebuUtils.hideKeyboard(this@CompanyNameActivity,et_search_text)
                finish()
            }
        }
        return super.onOptionsItemSelected(item);
    }

}

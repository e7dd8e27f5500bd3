/*
 * Shows a searchable list of countries and hands the tapped one back to the calling screen as an
 * activity result. The "for_country" extra picks the source. The exact value "for_country_name"
 * fetches the list from the server with Retrofit and RxJava. Any other value parses the bundled
 * calling-codes JSON asset with Gson. Both paths end in setTheView, which builds the adapter,
 * packs the selection into the result intent and then attaches the name filter to the search box.
 */
package com.welletix.provider.activities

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
import com.google.gson.Gson
import com.welletix.provider.R
import com.welletix.provider.adapters.CountryCodeAdapter
import com.welletix.provider.models.CountryCodeData
import com.welletix.provider.models.GetCountryCodeModel
import com.welletix.provider.retrofit.APIServices
import com.welletix.provider.utils.AppConstants
import com.welletix.provider.utils.Connectivity
import com.welletix.provider.utils.KneebuUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_country_code.*
import java.io.IOException
import java.util.ArrayList
import kotlin.text.Charsets

class CountryCodeActivity : BaseActivity() {
    /**
     * Holds the "for_country" extra and is passed on to the adapter. It stays empty when the extra
     * is absent, which sends onCreate down the asset path.
     */
    private var forCountryNameOrCode: String = ""
    /**
     * Assigned only in setTheView. The search watcher is added at the end of setTheView, so
     * searchingList can never reach this before it is set.
     */
    private lateinit var countryCodeAdapter : CountryCodeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_code)
        KneebuUtils.hideKeyboard(this, et_search_text)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        setSupportActionBar(toolbar)
        setNavigationHomeAsUp()

        intent.getStringExtra("for_country")?.let {
            forCountryNameOrCode = it
        }

        common_toolbar_title.text =
            KneebuUtils.getString(this, getString(R.string.select_country))
        et_search_text.hint =
            KneebuUtils.getString(this, getString(R.string.search_country))

        // Country names come from the server; calling codes from the bundled asset
        if(forCountryNameOrCode == "for_country_name") {
            getCountryListAPI()
        } else {
            // Returns null if the asset cannot be read (see loadJSONFromAsset).
            val jsonFileString = loadJSONFromAsset()
            val gson = Gson()

            // The whole asset is parsed into one GetCountryCodeModel, and only its data list is
            // shown.
            val responseResult: GetCountryCodeModel =
                gson.fromJson(jsonFileString, GetCountryCodeModel::class.java)

            setTheView(responseResult.data)
        }

    }

    /**
     * Called once per setTheView. Every call would add another watcher to the same field.
     */
    private fun clickOnSearch(countryCodeList: List<CountryCodeData>) {
        et_search_text.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each change re-filters the full list captured here, not the previous result, so
            // deleting characters widens the matches again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchingList(s.toString(), countryCodeList)
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    /**
     * Case-insensitive substring match on the name. An empty string matches every entry. For
     * example, "an" keeps "Canada" and "Japan".
     */
    private fun searchingList(searchingString: String, countryCodeList: List<CountryCodeData>) {
        val newList = ArrayList<CountryCodeData>()

        for(countryCode in countryCodeList) {
            if(countryCode.name.toString().toLowerCase().contains(searchingString.toLowerCase())) {
                newList.add(countryCode)
            }
        }

        // Clears the adapter, then loads the filtered items into it. Reassigning the same adapter
        // makes the list rebind from scratch.
        countryCodeAdapter.clearList()
        countryCodeAdapter.setListItems(newList)
        rv_country_code_list.adapter = countryCodeAdapter
    }

    private fun setNavigationHomeAsUp() {
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /**
     * The toolbar back arrow hides the keyboard before closing, and the event still goes on to
     * super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                KneebuUtils.hideKeyboard(this, et_search_text)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the whole asset into a buffer sized by available() in a single read. It returns null
     * on IOException.
     */
    private fun loadJSONFromAsset():String?{
        return try {
            val isn=assets.open("json/country-calling-codes.json")
            val size:Int=isn.available()
            val buffer=ByteArray(size)
            isn.read(buffer)
            isn.close()
            String(buffer, Charsets.UTF_8)
        }catch (ex: IOException){
            ex.printStackTrace()
            return null
        }
    }

    private fun setTheView(countryCodeList: List<CountryCodeData>) {

        // Each call adds another divider decoration. The layout manager is replaced on every call.
        rv_country_code_list.layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(rv_country_code_list.context, DividerItemDecoration.VERTICAL)
        rv_country_code_list.addItemDecoration(itemDecoration)
        // The trailing lambda is empty; selection is handled through setOnItemClick below.
        countryCodeAdapter = CountryCodeAdapter(
            this,
            forCountryNameOrCode,
        ) {

        }
        rv_country_code_list.adapter = countryCodeAdapter

        countryCodeAdapter.setListItems(countryCodeList)

        countryCodeAdapter.setOnItemClick(object: CountryCodeAdapter.OnItemClick {
            override fun onItemClick(
                countryId: Int,
                countryCode: String,
                countryName: String,
                countryShortName: String,
                currencyName: String
            ) {
                // These extras are the keys the caller reads from the result. RESULT_OK followed
                // by finish() returns control to that caller.
                val i = Intent()
                i.putExtra("country_code_id", countryId)
                i.putExtra("send_country_short_name", countryShortName)
                i.putExtra("send_country_code", countryCode)
                i.putExtra("send_country_name", countryName)
                i.putExtra("send_currency_name", currencyName)
                setResult(Activity.RESULT_OK, i)
                finish()
            }

        })

        // The cursor is shown only on tap, since onCreate hid the keyboard.
        et_search_text.setOnClickListener { et_search_text.isCursorVisible = true }

        clickOnSearch(countryCodeList)


    }

    private fun getCountryListAPI() {

        // When offline, only a snackbar is shown and the list stays unset.
        if (Connectivity.isConnected(this)) {
            KneebuUtils.showProgressDialog(this, this, true)


            countryList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ getCountryCodeModel ->

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                        this.isDestroyed
                    ) return@subscribe

                    getCountryCodeModel?.let { countryCodeModel ->
                        if(countryCodeModel.status == AppConstants.SUCCESS) {
                            KneebuUtils.dismissProgressDialog()
                            setTheView(countryCodeModel.data)
                        } else {
                            KneebuUtils.dismissProgressDialog()
                            KneebuUtils.showSnackBar(countryCodeModel.message, this)
                        }
                    }
                }, { error ->
                    KneebuUtils.dismissProgressDialog()
                    Log.e("error", error.toString())
                    KneebuUtils.showSnackBar(KneebuUtils.getString(this, getString(R.string.something_went_wrong)), this)
                })

        } else {
            KneebuUtils.showSnackBar(
                KneebuUtils.getString(
                    this,
                    getString(R.string.err_network_response)
                ), this
            )
        }
    }

    /**
     * Creates a new APIServices for each call. The request starts only when the returned
     * Observable is subscribed.
     */
    private fun countryList(): Observable<GetCountryCodeModel> {
        return APIServices().getApiInterface().getCountryList()
    }
}

/*
 * Lets the user pick any number of spoken languages from a list bundled in the app's assets and
 * returns the chosen names to the caller. onCreate reads the incoming extras, parses
 * json/language_list.json with Gson, and seeds a name-to-Boolean selection map from the
 * preselected value. It then passes that map to LanguageAdapter; the item callback updates the
 * same map. Each change in the search field rebuilds the adapter's items from the full parsed
 * list. Done collects every name mapped to true into an ArrayList extra with RESULT_OK, while the
 * home icon closes without setting a result.
 */
package com.welletix.provider.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.welletix.provider.R
import com.welletix.provider.adapters.LanguageAdapter
import com.welletix.provider.models.GetLanguageModel
import com.welletix.provider.models.LanguageValue
import com.welletix.provider.utils.KneebuUtils
import com.welletix.provider.utils.KneebuUtils.Companion.hideKeyboard
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class LanguageListActivity : BaseActivity() {

    /**
     * This is lateinit because it is assigned in onCreate, before any listener or searchingList
     * can reach it.
     */
    private lateinit var languageListAdapter: LanguageAdapter

    //Hashmap to store user selected languages
    private var selectedLanguageHashMap = HashMap<String, Boolean>()

    //Values passed in from the calling activity
    private var jsonFor: String = ""
    /**
     * Holds either one name or several names joined by commas, and stays empty when the extra is
     * absent.
     */
    private var selectedLanguages: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_state_code)
        val editTextSearch = findViewById<AppCompatEditText>(R.id.et_search_text)
        hideKeyboard(this@LanguageListActivity, editTextSearch)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this@LanguageListActivity, R.color.colorPrimary))
        setSupportActionBar(findViewById(R.id.toolbar))
        setNavigationHomeAsUp()
        (findViewById<AppCompatTextView>(R.id.txtDone)).visibility = View.VISIBLE

        (findViewById<AppCompatTextView>(R.id.common_toolbar_title)).text=KneebuUtils.getString(this, getString(R.string.select_language))
        (findViewById<AppCompatEditText>(R.id.et_search_text)).hint=KneebuUtils.getString(this, getString(R.string.search_language))

        if (intent.getStringExtra("for_language_list") != null) {
            jsonFor = intent.getStringExtra("for_language_list") ?: ""
        }
        // A missing extra leaves the empty default in place, so nothing is preselected.
        if (intent.getStringExtra("selected_spoken_language") != null) {
            selectedLanguages = intent.getStringExtra("selected_spoken_language") ?: ""
        }

        //Fetch List from JSON assets folder
        val jsonPayload = loadJSONFromAsset()
        //Parse JSON payload
        val jsonObj = Gson().fromJson(jsonPayload, GetLanguageModel::class.java)
        val linearLayoutManager = LinearLayoutManager(this@LanguageListActivity)
        findViewById<RecyclerView>(R.id.rv_state_name).layoutManager = linearLayoutManager
        // A vertical divider decoration draws a line between rows.
        findViewById<RecyclerView>(R.id.rv_state_name).addItemDecoration(
                DividerItemDecoration(
                        this@LanguageListActivity.findViewById<RecyclerView>(R.id.rv_state_name).context,
                        DividerItemDecoration.VERTICAL
                )
        )

        var selectedLanguageIDList: MutableList<String> = ArrayList()
        // A comma-separated value is split into one map key per name. A single value becomes one
        // key; an empty value selects nothing.
        if (selectedLanguages.isNotEmpty() && selectedLanguages.contains(",")) {
            // For example, "English,Hindi" gives the keys English and Hindi, each set to true.
            // Names are used exactly as split, so surrounding spaces stay part of the key.
            for (languageName in selectedLanguages.split(",")) {
                selectedLanguageHashMap[languageName] = true
            }
        } else if (selectedLanguages.isNotEmpty()) {
            selectedLanguageIDList.add(selectedLanguages)
            selectedLanguageHashMap[selectedLanguages] = true
        }

        // The map passed here is the same object that the click callback below edits. The trailing
        // lambda is empty, so that constructor callback does nothing.
        languageListAdapter = LanguageAdapter(this@LanguageListActivity, selectedLanguageHashMap) {}
        findViewById<RecyclerView>(R.id.rv_state_name).adapter = languageListAdapter
        // The full parsed list is shown first; searchingList later replaces it with filtered
        // subsets.
        languageListAdapter.setListItems(jsonObj.data)


        languageListAdapter.setOnItemClick(object : LanguageAdapter.OnItemClick {
            override fun onItemClick(languageName: String, languageCode: String, isChecked: Boolean, position: Int) {
                // The code treats isChecked as the row's state before the tap. An unchecked row is
                // added to the map as true, a checked row is removed from the map rather than set
                // to false, and only that row is redrawn.
                if (!isChecked) {
                    this@LanguageListActivity.selectedLanguageHashMap[languageName] = true
                    languageListAdapter.notifyItemChanged(position)
                } else {
                    if (selectedLanguageHashMap[languageName] != null) {
                        this@LanguageListActivity.selectedLanguageHashMap.remove(languageName)
                    }
                    languageListAdapter.notifyItemChanged(position)
                }
            }

        })

        //Click on Done Btn
        findViewById<AppCompatTextView>(R.id.txtDone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val returnIntent = Intent()
                val getAllSelectedLanguages = ArrayList<String>()
                // In this class, map values are only ever set to true and deselection removes
                // keys, so this loop copies every key. An empty map yields an empty list, and the
                // order follows HashMap iteration rather than the on-screen order.
                if (selectedLanguageHashMap.size > 0) {
                    for (i in selectedLanguageHashMap) {
                        if (selectedLanguageHashMap[i.key] == true) {
                            getAllSelectedLanguages.add(i.key)
                        }
                    }
                }
                // An ArrayList goes through the Serializable overload of putExtra under the key
                // list_of_selected_languages.
                returnIntent.putExtra("list_of_selected_languages", getAllSelectedLanguages)
                // The result is set before finish so that it is delivered to the calling activity.
                setResult(Activity.RESULT_OK, returnIntent)
                hideKeyboard(this@LanguageListActivity, findViewById<AppCompatTextView>(R.id.txtDone))
                finish()
                onBackPressed()
            }
        })

        //Click on editTextSearch
        (findViewById<AppCompatEditText>(R.id.et_search_text)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<AppCompatEditText>(R.id.et_search_text).isCursorVisible = true
            }
        })

        //Perform Search operation on list
        clickOnSearch(jsonObj.data)
    }

    //Function to perform filter operation
    private fun clickOnSearch(languageList: List<LanguageValue>) {
        (findViewById<AppCompatEditText>(R.id.et_search_text)).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering runs on every change, deletions included, and always starts from the
                // full original list rather than the last filtered one. Shortening the query
                // therefore brings rows back.
                searchingList(s.toString(), languageList)
            }
        })
    }

    //Function to do filtering based on user search
    private fun searchingList(searchingString: String, languageList: List<LanguageValue>) {
        val filteredList: MutableList<LanguageValue> = ArrayList()
        for (language in languageList) {
            // Matching is a case-insensitive substring test using the default locale. An empty
            // query matches every name, and a query of ish would match a name such as English.
            if (language.name.toLowerCase().contains(searchingString.toLowerCase())) {
                filteredList.add(language)
            }
        }
        // Filtering does not change selections, because they live in selectedLanguageHashMap
        // rather than in the filtered list.
        languageListAdapter.clearList()
        languageListAdapter.setListItems(filteredList)
        findViewById<RecyclerView>(R.id.rv_state_name).adapter = languageListAdapter
    }

    //Function to set navigation home icon
    private fun setNavigationHomeAsUp() {
        // The action bar is null when none is set; onCreate calls setSupportActionBar before this
        // method, so the toolbar supplies it.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    //Function is to close the activity on click of home icon
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home icon closes the screen without calling setResult, so the caller receives no
        // selection list. super is still called, and its value is returned.
        if (item.itemId == android.R.id.home) {
            hideKeyboard(this@LanguageListActivity, findViewById<RecyclerView>(R.id.rv_state_name))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    //To load the language list from language_list.json
    private fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val `is` = assets.open("json/language_list.json")
            // The buffer is sized by available() and filled by a single read call, then the bytes
            // are decoded as UTF-8.
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            json = String(buffer, charset("UTF-8"))

        } catch (ex: IOException) {
            // When the asset cannot be read, the stack trace is printed and null is returned
            // instead of JSON.
            ex.printStackTrace()
            return null
        }

        return json
    }
}

/*
 * Shows one editable row per category, with its title, image, hourly rate in USD, a converted
 * local-currency figure, a description and a horizontal photo strip. Rate edits, description edits
 * and photo actions go out through the OnItemClick listener, tagged with the row's adapter
 * position. setOnItemClick must be called before the list first binds, because onBindViewHolder
 * asserts the listener is non-null. The rate text is checked with BigDecimal, and text that does
 * not parse is reported as "0.0".
 */
package com.welletix.provider.adapters

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.models.GetCategoryData
import com.welletix.provider.models.SetPriceAndDescModel
import com.welletix.provider.utils.DecimalDigitsInputFilter
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_set_hour_price.view.*
import java.math.BigDecimal

class EditPriceAdapter(val context: Context, val activity: Activity, private val categoriesList: List<GetCategoryData>,
                       private val itemClick: (SetPriceAndDescModel) -> Unit) : RecyclerView.Adapter<EditPriceAdapter.ViewHolder>() {

    /**
     * Every position is its own view type, so a recycled holder is only rebound to the row it was
     * created for, and the position captured by its watchers stays correct.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Set through setOnItemClick. It stays null until then, and a bind before that throws
     * NullPointerException.
     */
    private var onItemClick: OnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.item_set_hour_price, parent, false)
        return ViewHolder(inflatedView, itemClick)
    }

    override fun getItemCount(): Int = categoriesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = categoriesList[position]
        // The position is handed on as the id that every listener callback reports.
        holder.bindForecast(data, context, activity,onItemClick!!,position)
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    class ViewHolder(view: View, private val itemClick: (SetPriceAndDescModel) -> Unit) : RecyclerView.ViewHolder(view) {
        private lateinit var adapter: PhotoAdapter

        /**
         * Fills the row from category and then attaches text watchers and photo callbacks that
         * capture position.
         */
        fun bindForecast(category: GetCategoryData, context: Context, activity: Activity, onItemClick: OnItemClick, position: Int) {

            val loggedInUser = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)

            itemView.txt_hourly_rates.text = "${KneebuUtils.getString(activity, activity.getString(R.string.hourly_rate))} (USD)"
            // Starts from the category's own localCurrencyRate. The rate watcher replaces this
            // text once the user types.
            itemView.txtLocalCurrency.text = "(${loggedInUser.currency_symbol} ${category.localCurrencyRate})"

            itemView.et_rate.hint = "${KneebuUtils.getString(activity, activity.getString(R.string.enter_rate))}"
            itemView.txt_rate.hint = "${KneebuUtils.getString(activity, activity.getString(R.string.enter_rate))}"
            itemView.txt_desc.text = "${KneebuUtils.getString(activity, activity.getString(R.string.description))}"
            itemView.et_msg.hint = "${KneebuUtils.getString(activity, activity.getString(R.string.add_desc_here))}"
            itemView.txt_upload_photos.text = "${KneebuUtils.getString(activity, activity.getString(R.string.upload_photo))}"

            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(category.categoryImage)).setResizeOptions(ResizeOptions(200, 200)).build()
            itemView.sdv_price.controller = Fresco.newDraweeControllerBuilder().setOldController(itemView.sdv_price.controller).setImageRequest(imageRequest).build()

            itemView.txt_title.text = category.categoryName
            itemView.et_rate.visibility = View.VISIBLE
            itemView.et_rate.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(7, 2))

            // A "free" category shows a disabled txt_rate with the free label and hides et_rate.
            // On a holder's first bind no watchers are attached yet, so this setText, like the
            // ones just below, is not reported to the listener.
            if (category.categoryType == "free") {
                itemView.txt_rate.visibility = View.VISIBLE
                itemView.txt_rate.isEnabled = false
                itemView.txt_rate.setText(context.getString(R.string.free))
                itemView.et_rate.setText("0")
                itemView.et_rate.visibility = View.GONE
            }

            val rate = category.rate

            // The rate is shown as its toString() form, trimmed. A null rate leaves the field
            // empty.
            if (rate != null) {
                itemView.et_rate.setText(rate.toString().trim())
            } else {
                itemView.et_rate.setText("")
            }

            val desc = category.desc

            itemView.et_msg.isVerticalScrollBarEnabled = true
            itemView.et_msg.imeOptions = EditorInfo.IME_ACTION_DONE
            itemView.et_msg.setRawInputType(InputType.TYPE_CLASS_TEXT)
            // Keep the parent list from intercepting touches so the description field can scroll
            itemView.et_msg.setOnTouchListener { view, event ->
                view.parent.requestDisallowInterceptTouchEvent(true)
                // On finger-up the parent may intercept touches again. Returning false lets the
                // EditText still handle the event itself.
                if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
                false
            }

            if (desc != null) {
                itemView.et_msg.setText(desc)
            }

            // Read once per bind and captured by the rate watcher for every later conversion.
            val localCurrencyValue = KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.pref)

            itemView.et_rate.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    // Clearing the field reports nothing, so the listener keeps the last value it
                    // received.
                    if (itemView.et_rate.text.toString().isNotEmpty()) {

                        var isNumber = true
                        // BigDecimal acts only as a parse check. For example, a lone "." throws
                        // here and is reported as "0.0", while "12.5" is passed on unchanged.
                        try {
                            BigDecimal(itemView.et_rate.text.toString())
                        } catch (e: Exception) {
                            isNumber = false
                        }

                        if (isNumber)
                            onItemClick.itemRateText(position, s!!)
                        else
                            onItemClick.itemRateText(position, "0.0")


                        if (!TextUtils.isEmpty(itemView.et_rate.text.toString())) {
                            itemView.txtLocalCurrency.visibility = View.VISIBLE
                            itemView.txtLocalCurrency.text = "(${loggedInUser.currency_symbol} ${KneebuUtils.getInDecimalPoint(KneebuUtils.getTheLocalCurrencyValue(itemView.et_rate.text.toString().toDoubleOrNull() ?: 0.0, localCurrencyValue))})"
                        } else {
                            itemView.txtLocalCurrency.visibility = View.GONE
                        }

                    }

                }

                override fun afterTextChanged(editable: Editable?) {
                }

            })

            itemView.et_msg.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each change is reported, including clearing to empty text. s is asserted
                    // non-null.
                    onItemClick.itemDescriptionText(position, s!!)
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })


            val horizontalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            itemView.rv_category_photo.layoutManager = horizontalLayoutManager
            // category.images must be non-null, or binding throws.
            val imagesList = category.images!!
            // A fresh PhotoAdapter is built on every bind, with an empty click lambda. Camera and
            // remove clicks are forwarded with this row's position.
            adapter = PhotoAdapter(imagesList, context, activity) { }
            adapter.setOnItemClick(object : PhotoAdapter.OnItemClick {
                override fun onImgCameraClick() {
                    onItemClick.onImageCameraClick(position)
                }

                override fun onCancelClick(imagePosition: Int) {
                    // Reports both the photo's index inside the strip and the category row it
                    // belongs to.
                    onItemClick.onImageRemovePosition(imagePosition, position)
                }

            })
            itemView.rv_category_photo.adapter = adapter
        }
    }

    /**
     * Callbacks through which the host receives edits. id, catPosition and position are adapter
     * positions of category rows, while imagePosition indexes that row's photo list.
     */
    interface OnItemClick {
        fun itemRateText(id: Int, s: CharSequence)
        fun itemDescriptionText(id: Int, s: CharSequence)
        fun onImageRemovePosition(imagePosition: Int, catPosition: Int)
        fun onImageCameraClick(position: Int)
    }

}

/*
 * Shows one editable row per category where a provider enters an hourly rate in USD, writes a
 * description and manages photos. onCreateViewHolder inflates the row, and onBindViewHolder passes
 * the category, the activity and the registered OnItemClick to the ViewHolder. The ViewHolder
 * fills the labels, loads the category image through Fresco, and attaches text watchers and a
 * nested horizontal PhotoAdapter. Each edit and photo action goes back through OnItemClick with
 * the row position, so the caller keeps the edited values. setOnItemClick must be called before
 * any row is bound.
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
import com.welletix.provider.utils.DecimalDigitsInputFilter
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_set_hour_price.view.*
import java.math.BigDecimal

class SetPriceAdapter(
    val context: Context,
    val activity: Activity,
    private val categoriesList: List<GetCategoryData>
) :
    RecyclerView.Adapter<SetPriceAdapter.ViewHolder>() {
    /**
     * Stays null until setOnItemClick is called; binding a row before that throws a
     * NullPointerException from the !! in onBindViewHolder.
     */
    private var onItemClick: OnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_set_hour_price, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = categoriesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = categoriesList[position]
        holder.bindForecast(data, context, activity, onItemClick!!, position)
    }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Nested photo list adapter, replaced with a new instance on every bind of this holder.
         */
        private lateinit var adapter: PhotoAdapter

        /**
         * The position is captured by every listener created here, so each callback reports the
         * index this row was bound at.
         */
        fun bindForecast(
            category: GetCategoryData,
            context: Context,
            activity: Activity,
            onItemClick: OnItemClick,
            position: Int
        ) {
            itemView.txt_title.text =
                KneebuUtils.getString(activity, activity.getString(R.string.social_service))

            // The logged-in user supplies the currency_code used in both local currency labels.
            val user = KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref)

            itemView.txt_hourly_rates.text = KneebuUtils.getString(
                activity,
                activity.getString(R.string.hourly_rate)
            ) + " (USD)"
            // First label uses the category's stored localCurrencyRate; the rate watcher replaces
            // it with a value worked out from the typed amount.
            itemView.txtLocalCurrency.setText("(" + user.currency_code + " " + category.localCurrencyRate + ")")

            itemView.et_rate.hint =
                KneebuUtils.getString(activity, activity.getString(R.string.enter_rate))
            itemView.txt_rate.hint =
                KneebuUtils.getString(activity, activity.getString(R.string.enter_rate))
            itemView.txt_desc.text =
                KneebuUtils.getString(activity, activity.getString(R.string.description))
            itemView.et_msg.hint =
                KneebuUtils.getString(activity, activity.getString(R.string.add_desc_here))
            itemView.txt_upload_photos.text =
                KneebuUtils.getString(activity, activity.getString(R.string.upload_photo))

            val request =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(category.categoryImage))
                    .setResizeOptions(ResizeOptions(200, 200)).build()
            itemView.sdv_price.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(itemView.sdv_price.controller).setImageRequest(request).build()

            itemView.txt_title.text = category.categoryName
            // Replaces any filters already set on et_rate with this single decimal filter.
            itemView.et_rate.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(7, 2))

            // Free categories show a disabled txt_rate reading "free" and hide the editable field.
            // The rate block below still runs for them and sets et_rate again.
            if (category.categoryType == "free") {
                itemView.txt_rate.visibility = View.VISIBLE
                itemView.txt_rate.isEnabled = false
                itemView.txt_rate.setText(context.getString(R.string.free))
                itemView.et_rate.setText("0")
                itemView.et_rate.visibility = View.GONE
            }

            // A null rate clears the field, so no text is left from an earlier bind.
            if (category.rate != null) {
                itemView.et_rate.setText(category.rate.toString())
            } else {
                itemView.et_rate.setText("")
            }

            // The setText calls above run before this watcher is attached in this bind, so they do
            // not report through it.
            itemView.et_rate.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Empty text reports nothing and leaves the local currency label as it was.
                    // For example, "12.5" parses and is reported as typed, while "." fails
                    // BigDecimal and is reported as "0.0".
                    if (itemView.et_rate.text.toString().isNotEmpty()) {
                        var valid = true
                        try {
                            BigDecimal(itemView.et_rate.text.toString())
                        } catch (e: Exception) {
                            valid = false
                        }

                        if (valid) {
                            onItemClick.itemRateText(position, charSequence!!)
                        } else {
                            onItemClick.itemRateText(position, "0.0")
                        }

                        if (!TextUtils.isEmpty(itemView.et_rate.text.toString())) {
                            itemView.txtLocalCurrency.visibility = View.VISIBLE
                            itemView.txtLocalCurrency.text =
                                "(${user.currency_code} ${
                                    KneebuUtils.getInDecimalPoint(
                                        KneebuUtils.getTheLocalCurrencyValue(
                                            itemView.et_rate.text.toString().toDoubleOrNull() ?: 0.0,
                                            KneebuProviderApplication.getLocalCurrencyValue(KneebuProviderApplication.pref)
                                        )
                                    )
                                })"
                        } else {
                            itemView.txtLocalCurrency.visibility = View.GONE
                        }
                    }
                }

                override fun afterTextChanged(p0: Editable?) {
                }

            })

            // The description is filled in before its watcher is attached, so this initial text is
            // not reported.
            itemView.et_msg.setText(category.desc)
            itemView.et_msg.isVerticalScrollBarEnabled = true
            itemView.et_msg.imeOptions = EditorInfo.IME_ACTION_DONE
            // setRawInputType changes the keyboard's input type without resetting the view's other
            // text settings, so the Done action can show.
            itemView.et_msg.setRawInputType(InputType.TYPE_CLASS_TEXT)

            // Let the description field scroll on its own while it is being touched
            itemView.et_msg.setOnTouchListener { view, event ->
                view.parent.requestDisallowInterceptTouchEvent(true);
                // On ACTION_UP the parent may intercept touches again, so the surrounding list
                // scrolls normally once the finger lifts.
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> view.parent.requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the EditText still handle the event itself, for example
                // placing the cursor and scrolling its text.
                false
            }

            itemView.et_msg.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    p0: CharSequence?,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Each change reports the whole current description together with the row
                    // position.
                    onItemClick.itemDescriptionText(position, charSequence!!)
                }

                override fun afterTextChanged(p0: Editable?) {

                }

            })

            // The photos scroll horizontally inside the row, which is why the parent touch
            // handling above matters for vertical scrolling.
            itemView.rv_category_photo.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // images must be non-null; the empty lambda leaves that callback doing nothing.
            adapter = PhotoAdapter(category.images!!, context, activity, {

            })

            // Photo callbacks are forwarded with the row position added: a removal reports the
            // photo index and the category index, and a camera tap reports the category index.
            adapter.setOnItemClick(object : PhotoAdapter.OnItemClick {
                override fun onCancelClick(imagePosition: Int) {
                    onItemClick.onImageRemovePosition(imagePosition,position)
                }

                override fun onImgCameraClick() {
                    onItemClick.onImageCameraClick(position)
                }
            })

            itemView.rv_category_photo.adapter = adapter
        }
    }

    /**
     * Each position gets its own view type. RecyclerView reuses a holder only for the same type,
     * so a holder is rebound only at its original position, and the watchers added on each bind
     * stay with one category.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Callbacks from a row; position and catPosition are indexes into categoriesList.
     */
    interface OnItemClick {
        fun itemDescriptionText(position: Int, s: CharSequence)
        fun itemRateText(position: Int, s: CharSequence)
        fun onImageCameraClick(position: Int)
        fun onImageRemovePosition(imagePosition: Int, catPosition: Int)
    }
}

/*
 * Shows a bottom-anchored dialog where the user gives a star rating and a written review for the
 * person in a CompleteList. The initializer sets the labels, fits the rating bar's height to a
 * star drawable and wires the submit button. Submit runs isValidate, which blocks a zero rating
 * and shows an inline error. A successful submit dismisses the dialog and hands the whole-star
 * count and the review text to the registered listener. Changing the rating hides the error again.
 */
package com.welletix.provider.custom_dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.welletix.provider.R
import com.welletix.provider.models.CompleteList
import com.welletix.provider.utils.KneebuUtils

/**
 * completeList is read only once, to build the heading from the user's first and last names.
 */
class RateToUserDialog(var activity: Activity, internal var context: Context, completeList: CompleteList) {

    private lateinit var tvRateUsername: TextView
    private lateinit var ratingError: AppCompatTextView
    private lateinit var rating: AppCompatRatingBar
    private lateinit var txtDetailedReviewTitle: AppCompatTextView
    private lateinit var txtRatingMsg: TextView
    private lateinit var btnSubmit: AppCompatButton
    private var dialog: Dialog? = null
    private var onItemClick: OnItemClick? = null

    init {
        dialog = Dialog(context, R.style.DialogSlideAnim)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.setCancelable(true)
        dialog!!.setContentView(R.layout.dialog_rating)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        tvRateUsername = dialog!!.findViewById(R.id.tv_rate_username)
        ratingError = dialog!!.findViewById(R.id.rating_error)
        txtDetailedReviewTitle = dialog!!.findViewById(R.id.txt_detailed_review_title)
        txtRatingMsg = dialog!!.findViewById(R.id.et_msg)
        btnSubmit = dialog!!.findViewById(R.id.btn_submit_rating)
        rating = dialog!!.findViewById(R.id.rating)

        txtRatingMsg.imeOptions = EditorInfo.IME_ACTION_DONE
        // Setting a raw text input class lets the keyboard offer the Done action set above, and
        // the field's own line settings stay in place.
        txtRatingMsg.setRawInputType(InputType.TYPE_CLASS_TEXT)

        tvRateUsername.text = (KneebuUtils.getString(activity, context.getString(R.string.rate_user)) + " "
                + completeList.users.first_name + " " + completeList.users.last_name)
        txtDetailedReviewTitle.text = KneebuUtils.getString(activity, context.getString(R.string.detail_review))
        txtRatingMsg.hint = KneebuUtils.getString(activity, context.getString(R.string.type_your_review_hint))
        btnSubmit.text = KneebuUtils.getString(activity, context.getString(R.string.submit))

        // Match the rating bar's height to the star drawable
        val drawable = ContextCompat.getDrawable(context, R.drawable.rating_profile_filled_big_star)
        // intrinsicHeight is in pixels; for example, a 48 px star gives the rating bar a height of
        // 48 px.
        val baseSize = drawable?.intrinsicHeight
        val layoutParams: ViewGroup.LayoutParams = rating.layoutParams
        // The layout params are changed in place before the dialog is first shown, so the new
        // height takes effect at the first layout.
        layoutParams.height = baseSize!!

        btnSubmit.setOnClickListener {
            // The keyboard is hidden on every tap, even when validation then fails and the dialog
            // stays open.
            KneebuUtils.hideKeyboard(context, btnSubmit)
            if (isValidate) {
                dialog!!.dismiss()
                if (onItemClick != null) {
                    // toInt truncates, so 3.5 stars is sent as "3"; the message can be an empty
                    // string.
                    onItemClick!!.onItemClick(rating.rating.toInt().toString(), txtRatingMsg.text.toString())
                }
            }
        }

        // Any change to the rating clears the error; it only comes back on the next failed submit.
        rating.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, v, b -> ratingError.visibility = View.GONE }

    }

    /**
     * Reading this property has a side effect: when the truncated rating is 0, for example 0.5
     * stars, it shows the error text and returns false.
     */
    private val isValidate: Boolean
        get() {
            var valid = true
            if (rating.rating.toInt() == 0) {
                valid = false
                ratingError.visibility = View.VISIBLE
                ratingError.text = KneebuUtils.getString(activity, context.getString(R.string.please_provide_ratings))
            }
            return valid
        }

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    fun showDialog() {
        dialog!!.show()
    }

    fun hideDialog() {
        // Does nothing unless the dialog exists and is currently showing.
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.hide()
                dialog!!.dismiss()
            }
        }
    }

    interface OnItemClick {
        fun onItemClick(ratingNo: String, ratingMsg: String)
    }
}

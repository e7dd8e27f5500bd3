/*
 * Shows user reviews, each with the reviewer's full name, a reformatted creation date, optional
 * review text, a profile image and a star rating. Each row is bound from one ReviewUserData in the
 * constructor list. A tap anywhere on the row passes that review to the itemClick lambda.
 */
package com.welletix.provider.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welletix.provider.R
import com.welletix.provider.models.ReviewUserData
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_reviews.view.*

class ReviewAdapter(val context: Context, private val reviewData: ArrayList<ReviewUserData>, private val itemClick:(ReviewUserData)->Unit): RecyclerView.Adapter<ReviewAdapter.ViewHolder>()  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewAdapter.ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.item_reviews, parent, false)
        return ViewHolder(inflatedView,itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val review = reviewData[position]
        holder.bindForecast(review,context)
    }

    override fun getItemCount(): Int {
        return reviewData.size
    }

    // Each position is its own view type, so holders are not shared between positions.
    override fun getItemViewType(position: Int): Int {
        return position
    }

     class ViewHolder(itemView: View,val itemClick:(ReviewUserData)->Unit): RecyclerView.ViewHolder(itemView)  {
        fun bindForecast(reviews: ReviewUserData, context: Context) {
            with(itemView){
                // The fullname string resource is formatted with first_name and last_name as its
                // two arguments.
                txt_name.text = context.getString(R.string.fullname, reviews.users.first_name,reviews.users.last_name)
                // created_at is parsed with "yyyy-MM-dd HH:mm:ss" and rewritten as "MMM dd, yyyy",
                // for example a three-letter month, a two-digit day and a four-digit year.
                val date = KneebuUtils.convertDateFormat("yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy", reviews.created_at)
                txt_my_noti_date.text = date
                // An empty review hides the text view. Both branches set visibility, so a rebound
                // row never keeps the other state.
                if(reviews.review == "") txt_noti_description.visibility = View.GONE else {
                    txt_noti_description.visibility = View.VISIBLE
                    txt_noti_description.text = reviews.review
                }
                sdv_image.setImageURI(reviews.users.profile_image)
                // The rating bar's height is set to the filled-star drawable's intrinsic height.
                // The !! throws if that drawable cannot be loaded.
                val drawable = ContextCompat.getDrawable(context, R.drawable.rating_profile_filled)
                val height = drawable?.intrinsicHeight
                val params = rating_bar_reviews.layoutParams
                params.height = height!!
                rating_bar_reviews.rating = reviews.rating.toFloat()
                // The whole row is clickable and hands the bound review to itemClick.
                setOnClickListener {itemClick.invoke(reviews)
                }
            }
       }
     }
 }

/*
 * Holds one profile's identity, contact, rating, location, payment flags, promo code and
 * categories as constructor properties, and the class adds no behavior. Every property is a val
 * except spcategories, so the category list is the only thing that can be replaced after
 * construction.
 */
package com.welletix.provider.models

import java.util.ArrayList

/**
 * Yes/no values such as is_available, is_verified and stripe_bank_approved are Strings rather than
 * Booleans, so callers compare text.
 */
class SPProfileData (val id:Int,
                     val first_name:String,
                     val last_name:String,
                     val email:String,
                     val profile_image:String,
                     val average_rating:Double,
                     val total_reviews:Int,
                     val is_available:String,
                     val about_me:String,
                     val country_code:String,
                     val phone:String,
                     val ssn:String,
                     val dob:String,
                     val access_token:String,
                     val is_verified:String,
                     val latitude:String,
                     val longitude:String,
                     val location_type:String,
                     val stripe_cust_id:String,
                     val stripe_bank_flag:String,
                     val stripe_bank_approved:String,
                     val background_check:String,
                    val unread_notification_cnt:Int,
                     val promocode_type:String,
                     val promocode:String,
                     val promocode_value:Double,
                     var spcategories:ArrayList<SignUpSelCategory>)


{

}

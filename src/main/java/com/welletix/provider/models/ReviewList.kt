/*
 * Pairs a mutable ArrayList of ReviewUserData with an integer last_id.
 */
package com.welletix.provider.models

class ReviewList(val list:ArrayList<ReviewUserData>, val last_id:Int)

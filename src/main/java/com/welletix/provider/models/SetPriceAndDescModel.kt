/*
 * Maps a category's id, rate, description, type and image list to JSON keys for Gson through
 * @SerializedName.
 */
package com.welletix.provider.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SetPriceAndDescModel (id:Int, categoryType :String){

    @Expose
    @SerializedName("category_id")
    var id:Int ?= null

    @Expose
    @SerializedName("rate")
    var rate:Double? = -1.0
        set(value) {
            field = value!!
        }


    @Expose
    @SerializedName("desc")
    var desc:String = ""

    @Expose
    @SerializedName("category_type")
    var categoryType:String = ""

    @Expose
    @SerializedName("images")
    var images :ArrayList<String>?= null



    init {
        // The init block runs after the property initializers, so it replaces the null id and
        // empty categoryType defaults.
        this.id = id
        this.categoryType = categoryType

    }

    /** A copy to send, without the placeholder in the first image slot, which this one keeps for a retry. */
    fun withoutPlaceholder(): SetPriceAndDescModel {
        // Both id and images must be non-null here, or the !! unwraps throw.
        val sent = SetPriceAndDescModel(id!!, categoryType)
        sent.rate = rate
        sent.desc = desc
        // drop(1) yields an empty list when images has zero or one entries.
        sent.images = ArrayList(images!!.drop(1))
        return sent
    }
}

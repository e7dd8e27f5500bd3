/*
 * Holds a response of SubCatList entries, an optional status and a message. Gson annotations map
 * each field to its JSON key.
 */
package com.welletix.provider.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetSubCategoryModel
{
    // Unlike status, data and message are lateinit, so reading either before it is assigned throws
    // UninitializedPropertyAccessException.
    @Expose
    @SerializedName("data")
    lateinit var data : List<SubCatList>
    @Expose
    @SerializedName("status")
    var status : Int?=null
    @Expose
    @SerializedName("message")
    lateinit var message : String
}

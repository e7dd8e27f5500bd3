/*
 * Holds a response of GetCategoryData entries, an optional status code and a message. The Gson
 * annotations map each field to its JSON key.
 */
package com.welletix.provider.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class GetCategoryModel: Serializable {

    /**
     * Unlike status, data and message are lateinit, so reading either before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    @Expose
    @SerializedName("data")
    lateinit var data : ArrayList<GetCategoryData>
    @Expose
    @SerializedName("status")
    var status : Int?=null
    @Expose
    @SerializedName("message")
    lateinit var message : String

}

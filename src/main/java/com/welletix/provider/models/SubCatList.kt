/*
 * Subcategory record whose fields Gson fills from the JSON keys named in SerializedName, not from
 * the Kotlin property names.
 */
package com.welletix.provider.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SubCatList {
    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("parent_id")
    @Expose
    var parentId: Int? = null
    /**
     * A lateinit field left unset, for example when its key is absent, throws
     * UninitializedPropertyAccessException when read.
     */
    @SerializedName("category_name")
    @Expose
    lateinit var categoryName: String
    @SerializedName("category_type")
    @Expose
    lateinit var categoryType: String
    @SerializedName("category_image")
    @Expose
    lateinit var categoryImage: String

}

/*
 * A serializable category that Gson maps by its annotated JSON keys. The constructor seeds id,
 * name, rate and description, and the other mapped fields start empty or null. The selection flags
 * at the end are local state.
 */
package com.welletix.provider.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class GetCategoryData(catName: String, id: Int, rate: Double, desc: String) : Serializable  {

    @SerializedName("id")
    @Expose
    var id: Int? = id

    @SerializedName("category_name")
    @Expose
    var categoryName: String = catName

    @SerializedName("parent_id")
    @Expose
    var parentId: Int? = null


    @SerializedName("category_name_sp")
    @Expose
    var categoryNameInSp: String = ""

    @SerializedName("category_image")
    @Expose
    var categoryImage: String = ""

    @SerializedName("category_type")
    @Expose
    var categoryType: String = ""

    @SerializedName("desc")
    @Expose
    var desc: String = desc


    @SerializedName("rate")
    @Expose
    var rate: Double?=rate


    @SerializedName("localCurrencyRate")
    @Expose
    var localCurrencyRate: String?=""

    @SerializedName("images")
    @Expose
    var images: ArrayList<String>? = null

    @SerializedName("subcategorycount")
    @Expose
    var subcategorycount: Int? = null


    /**
     * Carries no Gson annotations, unlike the fields above.
     */
    var isShowCheckBox: Boolean = true
    var isSelected: Boolean = false
    var selected: Boolean
        @JvmName("selected") get() = isSelected
        @JvmName("selected") set(value) { isSelected = value }

}

/*
 * Gson fills this model from a JSON reply with location and network fields, and each
 * @SerializedName maps a JSON key to its property.
 */
package com.welletix.provider.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, and keys missing from
 * the JSON keep "" or 0.0. The key "as" is a Kotlin keyword, so it maps to asX.
 */
data class IpResponse(
    @SerializedName("as")
    var asX: String = "",
    @SerializedName("city")
    var city: String = "",
    @SerializedName("country")
    var country: String = "",
    @SerializedName("countryCode")
    var countryCode: String = "",
    @SerializedName("isp")
    var isp: String = "",
    @SerializedName("lat")
    var lat: Double = 0.0,
    @SerializedName("lon")
    var lon: Double = 0.0,
    @SerializedName("org")
    var org: String = "",
    @SerializedName("query")
    var query: String = "",
    @SerializedName("region")
    var region: String = "",
    @SerializedName("regionName")
    var regionName: String = "",
    @SerializedName("status")
    var status: String = "",
    @SerializedName("timezone")
    var timezone: String = "",
    @SerializedName("zip")
    var zip: String = ""
)

/*
 * Holds one address part: a long name, a short name and a list of type tags, all reassignable
 * after construction.
 */
package com.welletix.provider.models

data class AddressComponent(
  var long_name: String,
  var short_name: String,
  var types: List<String>
)

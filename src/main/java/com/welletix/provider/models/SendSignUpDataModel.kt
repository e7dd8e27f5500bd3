/*
 * Collects sign-up inputs as mutable, non-null String properties, including coordinates, dates and
 * flags, so any of them can be reassigned after construction.
 */
package com.welletix.provider.models

/**
 * No parameter has a default, so all 28 values must be passed when it is created.
 */
class SendSignUpDataModel (
   var first_name : String ,
   var last_name : String ,
   var email : String ,
   var profile_image : String,
   var country_code : String,
   var phone : String,
   var password : String,
   var country : String,
   var state : String,
   var state_code : String,
   var latitude : String,
   var longitude : String,
   var currencyCode : String,
   var currencySymbol : String,
   var ssn : String,
   var dob : String,
   var address : String,
   var city : String,
   var postcode : String,
   var is_verified : String,
   var device_token : String,
   var device_type : String,
   var background_check : String,
   var ip : String,
   var company_id : String,
   var countryNameCode : String,
   var spoken_language : String,
   var id_document : String

)

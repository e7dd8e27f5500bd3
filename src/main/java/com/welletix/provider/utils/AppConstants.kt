/*
 * Holds the app's shared fixed values in one companion object: string names and flag words,
 * HTTP-style status numbers, date patterns, locale and currency codes and a password rule, plus a
 * helper that wraps a local file as an OkHttp request body. Most entries are const, so their
 * values are inlined into each caller at compile time and a change only reaches callers that are
 * rebuilt. The two non-const values, the upload folder path and the AWS region, are computed once
 * when the companion is first initialized, which also happens on the first call to getRequestBody.
 */
package com.welletix.provider.utils

import android.os.Environment
import android.webkit.MimeTypeMap

import com.amazonaws.regions.Regions

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

/**
 * Has no instance members; everything is reached through the companion or the nested MESSAGE
 * interface, e.g. AppConstants.APP_NAME.
 */
class AppConstants {

    companion object {
        const val ANDROID: String = "android"
        const val APP_NAME: String = "Kneebu"
        /**
         * Built once from the external storage root as <root>/Kneebu/.Kneebu Image Uploads, with
         * both segments taken from APP_NAME, so renaming the app moves this folder. The last
         * segment starts with a dot and contains spaces. It is read from Environment at class
         * initialization and is not recomputed if storage changes later.
         */
        val IMAGE_SENT_PATH =
            Environment.getExternalStorageDirectory().toString() + java.io.File.separator + APP_NAME + java.io.File.separator + ".$APP_NAME Image Uploads"

        const val PLAYSTORE_LINK_FOR_APP = "https://play.google.com/store/apps/details?id=com.welletix.provider"


        /**
         * The body's type comes from the extension of imagePath, not from reading file, so both
         * arguments must name the same file; e.g. a path ending in .jpg gives image/jpeg. When no
         * MIME type is found, the safe call passes null and the body carries no content type.
         * OkHttp reads the file only when it writes the body, so the file must still exist at
         * upload time.
         */
        fun getRequestBody(file: File, imagePath: String): RequestBody {
            return RequestBody.create(getMimeType(imagePath)?.toMediaTypeOrNull(), file)
        }

        /**
         * Returns null both when the extension is unknown and when none can be parsed, so every
         * caller must accept a null type.
         */
        private fun getMimeType(url: String): String? {
            var type: String? = null
            // The path is parsed as a URL, so any query or fragment after the extension is
            // dropped, and a file name with characters such as spaces may yield no extension at
            // all.
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            return type
        }

        /**
         * Not const because Kotlin allows const only for primitives and String, not enum values;
         * it is fixed at class initialization.
         */
        val AMAZON_REGION = Regions.US_EAST_1
        const val AMAZON_S3_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID"
        const val AMAZON_BUCKET_NAME = "YOUR_S3_BUCKET_NAME"

        const val COUNTRY_CODE_JSON = "json/country-calling-codes.json"
        const val CURRENCY_CODE = "currency_code"
        const val CURRENCY_SYMBOL = "currency_symbol"
        /**
         * Same text as DEVICE_TOKEN, so the two names are interchangeable anywhere the value
         * rather than the name is matched.
         */
        const val PREF_DEVICE_TOKEN = "device_token"
        const val PREF_LAT_LONG_JSON = "user_lat_long_json"
        const val PREF_CURRENCY_DATA = "user_currency_json"
        const val PREF_USER_JSON = "user_info_json"
        const val PREF_USER = "pref_user"
        const val TARGET_CURRENCY = "target_currency"

        const val LOCAL_CURRENCY_CONVERSION_VALUE = "local_currency_conversion_value"
        const val FOR_COUNTRY_NAME = "for_country_name"
        const val FOR_COUNTRY = "for_country"
        const val FOR_COUNTRY_CODE = "for_country_code"
        const val SMS = "sms"
        const val PHONE = "phone"
        const val RATING = "rating"


        const val PREF_CHAT_USER_ID = "chat_user_id"
        const val LATITUTE = "latitude"
        const val LONGITUDE = "longitude"
        const val DEVICE_TYPE = "device_type"
        const val OTP_TYPE = "otp_type"
        const val SIGNUP = "signup"
        const val USER_ENTERED_OTP = "user_entered_otp"
        const val SIGNUP_JSON = "sign_up_json"
        const val CHAT = "chat"
        const val SERVICE_TOUCH = "service_touch"
        const val OTP_SIGN_UP_VAL = "OTP_SIGN_UP"
        const val OTP_FORGOT_VAL = "OTP_FORGOT"
        /**
         * Compared as numbers, unlike most entries here; 404 and SUCCESS (200) follow the HTTP
         * status meanings.
         */
        const val REQ_NOT_FOUND_STATUS = 404
        const val DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd"
        const val HISTORY_ID = "history_id"
        const val USER_ID = "user_id"
        const val USER_EMAIL = "user_email"
        const val ID = "id"
        const val NAME = "name"
        const val SENDER_ID = "senderId"
        const val INTENT_KEY = "intent_key"
        const val SP = "sp"
        const val LOGOUT = "logout"


        const val THREAD_ID = "thread_id"
        const val REVIEW = "review"
        const val SUPPORT_REPLY = "support_reply"
        const val IN_PROGRESS = "in_progress"
        const val TASK_STARTED_NOT_ACCEPTED = "started_not_accepted"
        const val TASK_STARTED_REJECTED = "started_rejected"
        const val END_ACCEPTED = "end_accepted"
        const val COMPLETED = "completed"
        const val LAST_ID = "last_id"
        const val PENDING = "pending"
        const val REQUEST_CANCELLED = "request_cancelled"
        const val CONTACT_ID = "contact_id"
        const val COMPANY_ID = "company_id"
        const val REPLY_BY = "reply_by"
        const val ID_DOCUMENT = "id_document"
        const val DOCUMENT = "document"
        const val SSN = "ssn"
        const val DOB = "dob"
        const val IP = "ip"
        const val STATIC_PAGE_KEY = "staticPageTitleKey"
        const val CAT_ID = "cat_id"
        const val CATID = "catid"
        const val CATNAME = "catName"
        const val DESCRIPTION = "description"
        const val TYPE_SUM = "sum"
        const val NOTI_STATUS = "NOTIFICATION_STATUS"
        const val OTPTYPE = "otptype"
        const val OTP_VIA = "otp_via"
        const val DEVICE_TOKEN = "device_token"
        const val OTP = "otp"
        const val USER = "user"
        const val SELECTED_COUNTRY_ID = "selected_country_id"
        const val IMAGE_URL = "image_url"
        /**
         * Plain int codes; REQUEST_CAPTURE_IMAGE (1001) and PICK_IMAGE_FROM_GALLERY (10001)
         * differ, so one result handler can tell the two apart by value.
         */
        const val REQUEST_CAPTURE_IMAGE = 1001
        const val REQUEST_ID = "request_id"
        const val HOME_ACTIVITY = "home_activity"
        const val NOTIFICATION_ID = "notification_id"
        const val COUNTRY_ID = "country_id"
        const val COUNTRY_CODE = "country_code"
        const val NOTIFICATION_FOR="notification_for"
        const val SEND_COUNTRY_CODE_ID = "country_code_id"
        const val ADDRESS = "address"
        const val CITY = "city"
        const val STATE = "state"
        const val POSTCODE = "postcode"
        const val COUNTRY = "country"
        const val LAST_NAME = "last_name"
        const val FIRST_NAME = "first_name"
        const val PROFILE_IMAGE = "profile_image"
        const val MOBILE_NUMBER = "mobile_number"
        const val EMAIL = "email"
        /**
         * Boolean words kept as text, so a comparison against them is a case-sensitive string
         * match, e.g. "True" does not equal TRUE.
         */
        const val TRUE = "true"
        const val FALSE = "false"
        const val PLACE_ID = "placeid"
        const val START_DATE = "start_date"
        const val START_TIME = "starttime"
        const val END_DATE = "end_date"
        const val END_TIME = "endtime"
        const val DURATION = "duration"
        const val NEW_SERVICE_REQUEST = "new_service_request"
        const val FOR_JSON_FOR_LANGUAGE_LIST = "for_language_list"
        const val JSON_FOR_LANGUAGE_LIST = "language_list"
        const val LANGUAGE_LIST_JSON = "json/language_list.json"
        const val SELECTED_SPOKEN_LANG = "selected_spoken_language"
        const val SPOKEN_LANG = "spoken_language"
        const val CAT_DETAILS = "cat_details"
        const val SUCCESS = 200
        const val KEY = "key"
        const val MINPRICE = "minPrice"
        const val MAXPRICE = "maxPrice"
        const val FROMDATE = "fromDate"
        const val TODATE = "toDate"
        const val TYPE = "type"
        const val IS_VERIFIED_USER = "0"
        const val GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY"
        const val GOOGLE_ADDRESS_API = "https://maps.googleapis.com/"
        const val PICK_IMAGE_FROM_GALLERY = 10001
        const val DATE_FORMAT_DD_MM_YYYY = "dd-MM-yyyy"
        const val MESSAGE = "message"
        const val ACCEPTED = "accepted"
        /**
         * Uses SimpleDateFormat letters: MMM is a short month name taken from the formatter's
         * locale, hh is a 12-hour clock and a is the AM/PM marker, so 14:05 prints as 02:05 PM in
         * English.
         */
        const val DATE_FORMAT_MMM_dd_yyyy = "MMM dd, yyyy"
        const val DATE_FORMAT_HH_MM_a = "hh:mm a"
        const val DATE_FORMAT_MMM_dd_HH_MM_a = "MMM dd, hh:mm a"
        const val DATE_FORMAT_yyyy_MM_dd_HH_mm_ss_a = "yyyy-MM-dd HH:mm:ss a"
        /**
         * Same pattern as DATE_FORMAT_HH_MM_a, so both print a 12-hour time with the marker.
         */
        const val DATE_FORMAT_HH_MM = "hh:mm a"
        const val USER_SELECTS_MOVERS_CAT = "moversCategory"
        const val IS_VERIFIED = "is_verified"
        const val FROM_PUSH_NOTIFICATION = "from_push_notification"
        const val FROM_CUSTOMER_REQ_SCREEN = "from_customer_req_screen"
        const val FROM_PENDING_SCREEN = "from_pending_screen"
        const val FROM_SETTINGS_SCREEN = "from_settings_screen"
        const val IS_LOGOFF = "is_log_off"
        const val IS_EMAIL_CHANGED = "is_email_change"
        const val CHECK_LOCATION_DATA = "check_location_data_exist"
        const val TYPE_LIST = "list"
        const val REMOVED_CATEGORY = "removedCategories"
        const val UPDATED_CATEGORY = "updatedCategories"
        const val ADDED_CATEGORIES = "added_categories"
        const val UPDATED_CATEGORIES = "updated_categories"
        const val REMOVED_CATEGORIES = "removed_categories"
        const val REMOVED_IMAGES = "removed_images"
        const val SEL_CATEGORY = "selectedCategories"
        const val SEL_CATEGORY_LIST = "selectedCategoriesList"
        const val SHOW_FINGER_PRINT_DIALOG = "show_finger_print_dialog"
        const val SHOW_BG_CHECK_MSG_DIALOG = "show_bg_check_msg_dialog"
        const val CHANGEPASS_PASS_VALUE = "changepass_value"
        const val IS_LOGIN = "is_login"
        const val IS_FORGOT_PW = "is_forgot_password"
        const val STRIPE_API_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY"
        const val ACTION_START = "start"
        const val ACTION_END = "end"
        const val ACTION = "action"
        const val ACCEPTED_RECURRING = "accepted_recurring"
        const val PASSWORD = "password"
        const val NEW_PW = "new_password"
        const val changepassword = "changepassword"
        const val SIGN_UP_OTP = "signupotp"
        const val FORGOTPASS = "forgotpassword"
        const val CHANGE_PW = "change_password"
        const val PAYPAL_EMAIL = "paypal_email"
        const val CURRENT_LOCATION_TYPE = "current"
        /**
         * The marker is written as aa; SimpleDateFormat prints the same AM/PM text for one or two
         * a letters.
         */
        const val DATE_FORMAT_MMM_dd_yyyy_HH_MM_AA = "MMM dd, yyyy hh:mm aa"
        const val UPLOAD_CANCEL_ERROR_CODE = 13040
        const val UNREAD_MSG = "unread"
        const val READ_MSG = "read"
        const val CUSTOMER_ID = "customer_id"
        /**
         * These four values match Google address-component type names: locality for the city,
         * postal_code, administrative_area_level_1 for the state or region, and country.
         */
        const val GOOGLE_LOCALITY_TYPE = "locality"
        const val GOOGLE_POST_CODE_TYPE = "postal_code"
        const val GOOGLE_STATE_CODE_TYPE = "administrative_area_level_1"
        const val GOOGLE_COUNTRY_NAME_TYPE = "country"
        const val STATE_CODE = "state_code"
        const val SEND_STATE_CODE = "send_state_code"
        const val SEND_COUNTRY_CODE = "send_country_code"
        const val SEND_COUNTRY_NAME = "send_country_name"
        const val SEND_CURRENCY_NAME = "send_currency_name"
        const val SEND_COUNTRY_SHORT_NAME = "send_country_short_name"
        const val LANGUAGE = "language"
        const val STRIPE_LINK_FOR_POLICY = "https://stripe.com/us/connect-account/legal"
        const val ACCEPTED_ACTION = "accepted"
        const val REJECTED_ACTION = "rejected"
        const val REJECTED = "rejected"
        const val NOTIFICATION_TYPE = "notification_type"
        const val STATUS = "status"
        const val NEW_SERVICE_REQ = "newServiceReqFromNotification"
        const val REQUEST_FROM = "FetchReqFromNotification"
        const val SHOW_APP_VERSION_DIALOG = "show_app_version_dialog"
        const val STATUS_CODE_101 = 101
        const val STATUS_CODE_102 = 102
        const val SCREEN_FROM = "screen_from"
        const val CHECK_CURRENT_COUNTRY_LOGIC = "checkCurrentCountryLogic"
        const val STATUS_OK = "OK"
        const val ACTIVITY_NAME = "activity"
        const val MESSAGE_MODEL = "firebase_message_model"
        const val PAUSE = "pause"
        const val LABOUR_AMOUNT = "labour_amount"
        const val REFUND_PERCENTAGE = "refund_percentage"
        const val SEND_PENDING_DETAILS = "sendPendingDetails"
        const val SEND_UPCOMING_DETAILS = "sendUpcomingDetails"
        const val DD_MM_YYYY = "dd/MM/yyyy"
        const val APPTYPE = "android_nibu_sp"
        const val LOCALE_LANG = "locale_lang"
        const val JSON_FOR_REST_STATE = "json_for_rest_state"
        /**
         * Two-letter ISO 639-1 language codes for English, Italian, Spanish and Swedish.
         */
        const val LOCALE_EN = "en"
        const val LOCALE_IT = "it"
        const val LOCALE_ES = "es"
        const val LOCALE_SV = "sv"
        const val BASE_CURRENCY = "base_currency"
        /**
         * ISO 4217 code for the US dollar.
         */
        const val BASE_CURRENCY_VALUE = "USD"
        const val CHECK_USER_VIA_SIGNUP = "check_user_via_signup"
        const val CODE = "promocode"
        const val STRIPE_VERIFIED = "stripe_verified"
        const val BANK_ACC_TOKEN = "bank_token"
        const val SSN_LAST_4 = "ssn_last_4"
        const val LIST_OF_SELECTED_LANGUAGE = "list_of_selected_languages"
        const val UPDATE_BANK_DETAILS_SUCCESS = "update_bank_detail_success"
        const val DISCLAIMER = "disclaimer"
        const val UPDATE_BANK_DETAILS_SUCCESS_VALUE = "update_bank_detail_success_value"
        const val NON_RECURRING_STATUS = "non_recurring"
        const val RECURRING_STATUS = "recurring"
        const val REFRESH_NOTIFICATION_COUNTER = "refresh_not_counter"
        const val AUTHORIZE_BG_CHECK = "authorize_bg_check"
        const val CLEARED_BG_CHECK = "cleared_bg_check"
        const val AUTH_VIA_FINGERPRINT = "authViaFingerPrint"
        const val TASK_NOT_STARTED = "not_started"
        const val RECURRING_TYPE = "recurring_type"
        const val PROMO_CODE_FOR = "promocode_for"
        const val PROMO_CODE_ID = "promocode_id"
        const val SERVICE_COMPLETED_ACCEPTED = "service_completion_accepted"
        const val BACKGROUND_CHECK = "background_check"
        const val SEND_HISTORY_ID = "send_history_id"
        const val SEND_COMPANY_ID = "send_company_id"
        const val SEND_COMPANY_NAME = "send_company_name"
        const val IMAGE_PATH = "image_path"
        const val CATEGORY_ID = "category_id"
        const val END_PRICE = "end_price"
        const val START_PRICE = "start_price"
        const val LOCATION_TYPE = "location_type"
        const val NEW_SERVICE_REQ_VALUE = "newServiceReqFromNotificationValue"
        const val OTHER_AMOUNT = "other_amount"
        const val PAID = "paid"
        /**
         * Requires at least one uppercase A–Z, one digit and one of # _ ? ! @ $ % ^ & * -, with
         * eight or more characters in all. The \$ escapes Kotlin templating, so the regex sees a
         * literal $ inside the class and an end anchor at the end. E.g. "Abcdefg1!" passes, but
         * "abcdefg1!" fails because it has no uppercase letter.
         */
        const val PASSWORD_PATTERN = "^(?=.*?[A-Z])(?=.*?[0-9])(?=.*?[#_?!@\$%^&*-]).{8,}\$"
        /**
         * Equal to REQUEST_ID. Likewise ACCEPTED_ACTION equals ACCEPTED and REJECTED_ACTION equals
         * REJECTED, so changing one of a pair without the other splits code that now shares a key.
         */
        const val REQUESTED_ID = "request_id"
        const val SEL_SUB_CAT_LIST = "sub_cat_list"
        const val SEL_SUB_CAT_WITH_CAT = "sel_sub_cat_with_list"
        const val SEND_STATE_NAME = "send_state_name"
        const val SUBJECT = "subject"
        const val SUB_LIST_IS_EMPTY = "sub_cat_list_empty"
        const val THREAD_SUBJECT = "thread_subject"
        const val U_COUNTRY_CODE = "u_country_code"
    }

    /**
     * Its three values are plain vals in an interface companion, not const, so they are read at
     * run time through the interface rather than inlined at compile time.
     */
    interface MESSAGE {
        companion object {
            val MESSAGE_TYPE = "message_type"
            val RECEIVER_ID = "receiver_id"
            val TIMESTAMP = "timestamp"
        }
    }
}

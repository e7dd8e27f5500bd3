package com.welletix.provider.retrofit

/**
 * Header names and values sent with every backend request, and the backend's address. The
 * addresses are settings (system properties that runs and tests set) pointing at this machine.
 */
class RequestParameters {

    companion object {
        /**
         * A getter, not a stored value: backend.url is read on every access, so a run or test that
         * sets it later still takes effect.
         */
        val BASE_URL: String get() = System.getProperty("backend.url") ?: "http://localhost:8089/"
        /** Root of the place-details service; the backend stand-in answers it by default. */
        val GOOGLE_BASE_URL: String get() = System.getProperty("google.url") ?: BASE_URL

        const val ACCESS_TOKEN = "access-token"
        const val X_API = "x-api-key"
        const val ID = "id"
        const val LANGUAGE = "language"
        const val ORIGIN_SOURCE = "origin-source"
        const val USER_TYPE = "user-type"

        const val H_XAPI_KEY = "YOUR_X_API_KEY"
        const val ORIGIN_SOURCE_VALUE = "android"
        const val USER_TYPE_PROVIDER = "sp"

        /**
         * Two-letter ISO 639 language codes.
         */
        const val ENGLISH_LANG = "en"
        const val ITALIAN_LANG = "it"
        const val SPANISH_LANG = "es"
        const val SWEDISH_LANG = "sv"
    }
}

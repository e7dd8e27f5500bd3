package com.welletix.provider.models

/**
 * flag is false while the server holds no location for the provider.
 */
data class CheckLocationData(
    val flag: Boolean
)

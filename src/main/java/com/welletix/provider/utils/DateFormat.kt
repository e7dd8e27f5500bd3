package com.welletix.provider.utils

/**
 * Date patterns for SimpleDateFormat: DD_M_YYYY parses the picker's "5/1/2000" (day/month/year),
 * MM_DD_YYYY shows it month first, "01/05/2000".
 */
object DateFormat {
    /**
     * Parsing ignores letter counts, so "05/01/2000" is accepted as well.
     */
    const val DD_M_YYYY = "dd/M/yyyy"
    const val MM_DD_YYYY = "MM/dd/yyyy"
}

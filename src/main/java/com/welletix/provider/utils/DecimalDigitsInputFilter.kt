package com.welletix.provider.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets a field hold only a decimal number with at most digitsBeforePoint digits before the point
 * and digitsAfterPoint after it, after an optional currency prefix such as the "GBP" that a total
 * is shown with; an edit that would break that is refused.
 */
class DecimalDigitsInputFilter(digitsBeforePoint: Int, digitsAfterPoint: Int) : InputFilter {

    /**
     * With (5, 2): "GBP12345.67", "12." and "" pass; "123456" and "1.234" fail.
     */
    private val pattern = Regex("[^\\d.]*\\d{0,$digitsBeforePoint}(\\.\\d{0,$digitsAfterPoint})?")

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The text the field would hold after this edit.
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        // Null accepts the edit; returning the replaced part of dest leaves the field as it was.
        return if (pattern.matches(result)) null else dest.subSequence(dstart, dend)
    }
}

package com.welletix.provider.activities

import android.text.InputFilter
import android.text.Spanned
import android.text.SpannableString
import android.text.TextUtils

import java.util.regex.Pattern

// Allows only letters in EditText
class SignUpEditTextFilter : InputFilter {
    /**
     * Returns null to keep the input as typed; otherwise returns only the allowed characters. For
     * example, "ab1c" becomes "abc".
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // type checks for all allowed characters
        var willAccept = true
        val sb = StringBuilder(end - start)
        for (i in start until end) {
            val c = source[i]
            if (isCharAllowed(c))
                sb.append(c) else willAccept = false
        }
        if (willAccept) {
            return null
        }
        // if the original text was a spanned string copy it over to keep the formatting
        if (source is Spanned) {
            val sp = SpannableString(sb)
            // The copy end is the filtered length, so spans are copied from the start of the
            // source by position, not matched to the kept characters.
            TextUtils.copySpansFrom(source, start, sb.length, null, sp, 0)
            return sp
        }

        return sb
    }

    private fun isCharAllowed(c: Char): Boolean {
        // The pattern is compiled again for every character and only accepts ASCII A–Z and a–z.
        return Pattern.compile("^[a-zA-Z]+$").matcher(c.toString()).matches()
    }

}

/*
 * Pairs a language's display name and native name with its iso code.
 */
package com.welletix.provider.models

class LanguageValue(
    val name: String, val iso: String, val nativeName: String
) {

}

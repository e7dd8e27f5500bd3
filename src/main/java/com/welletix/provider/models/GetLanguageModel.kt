/*
 * Wraps a list of LanguageValue entries, empty by default, with no status or message.
 */
package com.welletix.provider.models

class GetLanguageModel {
    var data: List<LanguageValue> = arrayListOf()
}

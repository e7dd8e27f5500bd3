/*
 * State-list response whose defaults keep all three fields non-null before any assignment.
 */
package com.welletix.provider.models

class GetStateModel {
    var data: List<StateList> = arrayListOf()
    var status: Int = 0
    var message: String = ""
}

/*
 * Plain class holding a label, id and parent_id, so equality is by reference.
 */
package com.welletix.provider.models

class StateList(val label: String, val id: Int, val parent_id: Int)

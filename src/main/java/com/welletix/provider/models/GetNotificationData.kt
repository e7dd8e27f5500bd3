/*
 * Pairs a list of NotiList entries with an integer last_id value.
 */
package com.welletix.provider.models

class GetNotificationData(val list: ArrayList<NotiList>, val last_id: Int)

/*
 * Wraps the count of unread notifications in a single immutable value compared by its field.
 */
package com.welletix.provider.models

data class CounterBadge(val unread_notification_cnt : Int)

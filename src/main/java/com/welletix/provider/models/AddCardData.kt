/*
 * Holds a single string, stripe_cust_id, which AddCardModel carries as its data.
 */
package com.welletix.provider.models

data class AddCardData(val stripe_cust_id: String)

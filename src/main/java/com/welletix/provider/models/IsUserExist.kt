/*
 * Wraps one boolean flag that says whether a user exists.
 */
package com.welletix.provider.models

data class IsUserExist(val isuserexist: Boolean)

/*
 * Supplies one shared AWSCredentials object whose key id and secret come from Base64 text, decoded
 * once as UTF-8 when the object is first initialized. The wrapper object itself is built on the
 * first getAWSCredentials call.
 */
package com.welletix.provider

import android.util.Base64
import com.amazonaws.auth.AWSCredentials

object StartAWSCredentials {

    private var awsCredentials: AWSCredentials? = null
    private val decodedAccessKey: String
    private val decodedSecretKey: String

    init {

        val byteAccessKey = Base64.decode("", Base64.DEFAULT)
        decodedAccessKey = String(byteAccessKey,Charsets.UTF_8)

        val byteSecretKey = Base64.decode("", Base64.DEFAULT)
        decodedSecretKey = String(byteSecretKey,Charsets.UTF_8)
    }


    fun getAWSCredentials(): AWSCredentials {
        // Later calls return that same instance, which only reads the strings decoded in init.
        if (awsCredentials == null) {
            awsCredentials = object : AWSCredentials {

                override fun getAWSAccessKeyId(): String {
                    return decodedAccessKey
                }

                override fun getAWSSecretKey(): String {
                    return decodedSecretKey
                }
            }
        }
        return awsCredentials!!
    }
}

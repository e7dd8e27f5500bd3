// Stands in for aws-android-sdk-s3's AmazonS3Client (left out of the build): only its construction is
// called; TransferUtility's stand-in stores uploads on the device.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonS3Client {
    /**
     * Credentials are ignored here; the SDK's client signs its requests with them.
     */
    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
    }
}

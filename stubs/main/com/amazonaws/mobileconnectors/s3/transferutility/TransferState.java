// Stands in for aws-android-sdk-s3's TransferState (left out of the build): the states an upload passes.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    /**
     * Only three of the SDK's states; the SDK also has WAITING, PAUSED, CANCELED and more.
     */
    IN_PROGRESS,
    COMPLETED,
    FAILED
}

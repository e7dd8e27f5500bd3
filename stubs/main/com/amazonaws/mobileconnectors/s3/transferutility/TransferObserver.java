// Stands in for aws-android-sdk-s3's TransferObserver (left out of the build): the state of one upload,
// changed on the main thread, and the listener told of each change.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    private TransferState state = TransferState.IN_PROGRESS;
    private TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public TransferState getState() {
        return state;
    }

    void completed(long bytes) {
        state = TransferState.COMPLETED;
        if (listener != null) {
            // Progress is reported once, at the end; the SDK reports it as bytes go.
            if (bytes > 0) listener.onProgressChanged(id, bytes, bytes);
            listener.onStateChanged(id, state);
        }
    }

    void failed(Exception ex) {
        state = TransferState.FAILED;
        if (listener != null) {
            listener.onError(id, ex);
            listener.onStateChanged(id, state);
        }
    }
}

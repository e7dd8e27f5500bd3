// Stands in for aws-android-sdk-translate's AmazonTranslateAsyncClient (left out of the build): a plain
// stand-in with no translation service behind it, so the text comes back as it was sent.
package com.amazonaws.services.translate;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.translate.model.TranslateTextRequest;
import com.amazonaws.services.translate.model.TranslateTextResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AmazonTranslateAsyncClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public AmazonTranslateAsyncClient(AWSCredentials credentials) {
    }

    public Future<TranslateTextResult> translateTextAsync(TranslateTextRequest request,
            AsyncHandler<TranslateTextRequest, TranslateTextResult> handler) {
        // onError is never called here, unlike the SDK, which calls it when a request fails.
        return EXECUTOR.submit(() -> {
            TranslateTextResult result = new TranslateTextResult(request.getText());
            handler.onSuccess(request, result);
            return result;
        });
    }

    /** The stand-in's pool is shared by all clients, so there is nothing of this client's to release. */
    public void shutdown() {
    }
}

// Stands in for aws-android-sdk-s3's TransferUtility (left out of the build; no storage server here):
// an upload copies the file to <app files folder>/<bucket>/<key> on a background thread and reports
// the outcome to the observer on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Context context;

    private TransferUtility(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(String bucket, String key, File file) {
        TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement());
        File target = new File(new File(context.getFilesDir(), bucket), key);
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                copy(file, target);
                long bytes = target.length();
                // Progress is reported once, at the end, whereas the SDK reports it repeatedly
                // while bytes are sent.
                main.post(() -> observer.completed(bytes));
            } catch (IOException e) {
                main.post(() -> observer.failed(e));
            }
        });
        return observer;
    }

    private static void copy(File from, File to) throws IOException {
        File dir = to.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
    }

    public static class Builder {
        private Context context;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The client is ignored here, whereas the SDK's builder keeps it and sends uploads through
         * it.
         */
        public Builder s3Client(AmazonS3Client s3Client) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(context);
        }
    }
}

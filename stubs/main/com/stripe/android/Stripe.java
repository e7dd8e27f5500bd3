// Stands in for com.stripe.android.Stripe (stripe-android, a payment service: not rebuilt): a plain
// stand-in that makes a bank account token on the device, without network.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.BankAccount;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
    }

    /** Hands the callback, on the main thread, a new token made for the given account. */
    public void createBankAccountToken(BankAccount bankAccount, TokenCallback callback) {
        Token token = new Token("btok_" + UUID.randomUUID().toString().replace("-", ""), bankAccount);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(token));
    }
}

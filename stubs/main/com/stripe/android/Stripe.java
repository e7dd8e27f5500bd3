// Stands in for com.stripe.android.Stripe (stripe-android, a payment service: not rebuilt): a plain
// stand-in that makes a bank account token on the device, without network.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.BankAccount;
import com.stripe.android.model.Token;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
    }

    /**
     * Hands the callback, on the main thread, a token made for the given account: its id names the account as
     * "btok_<country>_<currency>_<routing number>_<last 4 digits>", which the backend stand-in reads.
     */
    public void createBankAccountToken(BankAccount bankAccount, TokenCallback callback) {
        String number = bankAccount.accountNumber;
        Token token = new Token("btok_" + bankAccount.countryCode + "_" + bankAccount.currency + "_"
                + bankAccount.routingNumber + "_" + number.substring(Math.max(0, number.length() - 4)), bankAccount);
        // onError is never called, unlike the library, which reaches the network.
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(token));
    }
}

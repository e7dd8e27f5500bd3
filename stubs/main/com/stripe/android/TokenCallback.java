// Stands in for com.stripe.android.TokenCallback (stripe-android, a payment service: not rebuilt).
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}

// Stands in for com.stripe.android.model.Token (stripe-android, a payment service: not rebuilt).
package com.stripe.android.model;

public class Token {
    private final String id;
    final BankAccount bankAccount;

    public Token(String id, BankAccount bankAccount) {
        this.id = id;
        this.bankAccount = bankAccount;
    }

    public String getId() {
        return id;
    }
}

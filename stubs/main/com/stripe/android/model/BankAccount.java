// Stands in for com.stripe.android.model.BankAccount (stripe-android, a payment service: not rebuilt).
package com.stripe.android.model;

public class BankAccount {
    public final String accountNumber;
    public final String countryCode;
    public final String currency;
    public final String routingNumber;

    public BankAccount(String accountNumber, String countryCode, String currency, String routingNumber) {
        this.accountNumber = accountNumber;
        this.countryCode = countryCode;
        this.currency = currency;
        this.routingNumber = routingNumber;
    }
}

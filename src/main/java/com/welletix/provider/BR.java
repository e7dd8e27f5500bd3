package com.welletix.provider;

/**
 * What data binding's compiler generates for this app: ids of the binding variables
 * (activity_select_availablity declares `listener`).
 */
public class BR {
    public static final int _all = 0;

    public static final int listener = 1;
}

package com.welletix.provider;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs the app's own Application through this subclass (its Test-prefixed name). The host has no native
 * library folder for Fresco's SoLoader to scan, so SoLoader is set to its test mode first, as a device needs not.
 */
public class TestKneebuProviderApplication extends KneebuProviderApplication {
    @Override
    public void onCreate() {
        // Must run before super.onCreate(), where the app's setup reaches SoLoader.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}

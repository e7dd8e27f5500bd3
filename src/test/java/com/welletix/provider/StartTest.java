/*
 * Checks the launcher's path through the splash screens. On a fresh install the static splash
 * stores the device language and hands off to the animated splash, which leads to sign-in. With a
 * signed-in provider who has services and PayPal, the animated splash opens the drawer with the
 * home fragment.
 */
package com.welletix.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AppCompatActivity;
import com.welletix.provider.activities.DrawerActivity;
import com.welletix.provider.activities.GIFSplashActivity;
import com.welletix.provider.activities.SignInActivity;
import com.welletix.provider.activities.SplashActivity;
import com.welletix.provider.fragments.HomeFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** J01: the launcher's splash screens route a fresh install to sign-in and a complete stored user home. */
public class StartTest extends AppTest {
    @Test
    @Config(qualifiers = "sv")
    public void freshInstallStoresDeviceLanguageAndReachesSignIn() {
        // The "sv" qualifier makes Swedish the device language, so the splash must store "sv" as
        // the selected language.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("sv", KneebuProviderApplication.Companion.getSelectedLang());
        Activity gif = next(splash, GIFSplashActivity.class);
        next(gif, SignInActivity.class);
    }

    /**
     * signedIn gives the account that has services and PayPal details, so routing skips the set-up
     * screens.
     */
    @Test
    public void storedUserWithServicesAndPayPalReachesHome() throws Exception {
        signedIn("provider@example.com");
        Activity gif = Robolectric.buildActivity(GIFSplashActivity.class).setup().get();
        AppCompatActivity home = next(gif, DrawerActivity.class);
        // The drawer adds its fragment after starting, so the container is awaited before the
        // fragment's type is checked.
        waitFor("the home screen", () -> home.getSupportFragmentManager().findFragmentById(R.id.frameContainer) != null);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frameContainer) instanceof HomeFragment);
    }
}

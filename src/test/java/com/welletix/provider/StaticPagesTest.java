/*
 * Opens the static text pages from where the app links them: about us from the settings screen,
 * terms and the background-check disclaimer from sign-up. It checks that each shows the server's
 * title in its toolbar and the server's text in its WebView, read from what the WebView shadow
 * last loaded. A page opened with the stripe key shows a string-resource title and loads a
 * stripe.com address.
 */
package com.welletix.provider;

import static com.welletix.provider.SettingsTest.openSettings;
import static com.welletix.provider.SettingsTest.text;
import static com.welletix.provider.SettingsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.welletix.provider.activities.BackgroundDisclaimPolicyActivity;
import com.welletix.provider.activities.PrivacyPolicyActivity;
import com.welletix.provider.activities.SignUpActivity;
import com.welletix.provider.fragments.AboutUsFragment;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J38 static pages: about us from settings; terms and the disclaimer from sign-up; the payment provider's page. */
public class StaticPagesTest extends AppTest {

    /**
     * The toolbar title is where these pages put the title the server sends.
     */
    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.common_toolbar_title)).getText().toString();
    }

    @Test
    public void pagesShowTheServersTitleAndText() throws Exception {
        signedIn("provider@example.com");
        AppCompatActivity a = openSettings();
        a.findViewById(R.id.txt_about_us).performClick();
        // The about page waits both for its fragment to be on top and for the server's title,
        // since the text loads after the fragment appears.
        waitFor("the about page", () -> top(a) instanceof AboutUsFragment && "About us".equals(text(top(a), R.id.toolbar_title)));
        WebView about = top(a).requireView().findViewById(R.id.webview_data);
        // The page text is loaded as HTML data, not as a URL, so the shadow's last
        // loadDataWithBaseURL holds it.
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("trusted local service providers"));

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.txt_terms).performClick();
        PrivacyPolicyActivity terms = next(signUp, PrivacyPolicyActivity.class);
        // The activity opens before the server answers; waiting for the title ensures the text
        // below is loaded too.
        waitFor("the terms", () -> "Terms of use".equals(title(terms)));
        WebView termsText = terms.findViewById(R.id.webview_data);
        assertTrue(shadowOf(termsText).getLastLoadDataWithBaseURL().data.contains("hourly rates"));

        signUp.findViewById(R.id.txt_bg_disclaimer).performClick();
        BackgroundDisclaimPolicyActivity disclaimer = next(signUp, BackgroundDisclaimPolicyActivity.class);
        waitFor("the disclaimer", () -> "Background check disclaimer".equals(title(disclaimer)));
        WebView disclaimerText = disclaimer.findViewById(R.id.webview_data);
        assertTrue(shadowOf(disclaimerText).getLastLoadDataWithBaseURL().data.contains("background check"));
    }

    @Test
    public void paymentProviderPageOpensItsAgreement() {
        // The staticPageTitleKey extra set to "stripe" selects the agreement page: its title comes
        // from a string resource, and it loads a stripe.com address rather than server text.
        Activity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, new Intent()
                .putExtra("staticPageTitleKey", "stripe")).setup().get();
        assertEquals(page.getString(R.string.stripe_agreement), title(page));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview_data)).getLastLoadedUrl().startsWith("https://stripe.com/"));
    }
}

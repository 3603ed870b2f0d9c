/*
 * Shows the ad-consent form and turns the user's answer into an ad setting. requestConsent builds
 * a form with a privacy page, both ad options and a listener, and stores it in the shared
 * consentForm field. It then starts loading, and once the form has loaded the listener shows it.
 * On close, a personalized or non-personalized choice is applied through a new AdManager, while an
 * unknown status or a form error invokes the caller's callback instead.
 */
package fm.wars.gomoku;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    private static final ConsentManager INSTANCE = new ConsentManager();

    public static ConsentManager getInstance() { return INSTANCE; }

    private ConsentForm consentForm;

    private ConsentManager() {}

    public void requestConsent(final Context context, final ConsentCallback callback) {
        // If the address fails to parse, the exception is printed and privacyURL stays null when
        // it is handed to the builder.
        URL privacyURL = null;
        try {
            privacyURL = new URL("https://developer.example/questterms/privacy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ConsentForm.Builder formBuilder = new ConsentForm.Builder(context, privacyURL);

        ConsentFormListener listener = new ConsentFormListener() {
            @Override
            public void onConsentFormOpened() { }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                AdManager adManager = new AdManager(context);
                // Only UNKNOWN and any other unlisted status reach the callback; a known choice
                // changes the ad setting without calling it.
                switch (consentStatus) {
                    case PERSONALIZED:
                        adManager.enablePersonalizedAds();
                        break;
                    case NON_PERSONALIZED:
                        adManager.disablePersonalizedAds();
                        break;
                    case UNKNOWN:
                    default:
                        callback.onResult();
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                callback.onResult();
            }

            @Override
            public void onConsentFormLoaded() {
                consentForm.show();
            }
        };

        formBuilder.withListener(listener);

        formBuilder.withPersonalizedAdsOption();
        formBuilder.withNonPersonalizedAdsOption();
        // Assigned before load() so the listener above sees this form rather than null.
        consentForm = formBuilder.build();
        consentForm.load();
    }


    public interface ConsentCallback {
        void onResult();
    }
}

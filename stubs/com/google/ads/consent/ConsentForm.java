// Stand-in for the Google ads consent library (com.google.ads.consent.ConsentForm): there is no form
// to load or show, so both report an error to the listener.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
  private final ConsentFormListener listener;

  private ConsentForm(Builder builder) {
    listener = builder.listener;
  }

  public void load() {
    listener.onConsentFormError("No consent form to load");
  }

  public void show() {
    listener.onConsentFormError("No consent form to show");
  }

  public static class Builder {
    private ConsentFormListener listener;

    public Builder(Context context, URL privacyUrl) {
    }

    public Builder withListener(ConsentFormListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder withPersonalizedAdsOption() {
      return this;
    }

    public Builder withNonPersonalizedAdsOption() {
      return this;
    }

    public ConsentForm build() {
      return new ConsentForm(this);
    }
  }
}

// Stand-in for the Google ads consent library (com.google.ads.consent.ConsentInformation).
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
  private static final ConsentInformation INSTANCE = new ConsentInformation();

  private ConsentInformation() {
  }

  public static ConsentInformation getInstance(Context context) {
    return INSTANCE;
  }

  /** This stand-in never looks the location up, so it is always unknown. */
  public boolean isRequestLocationInEeaOrUnknown() {
    return true;
  }
}

// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener): banner event callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdClosed() {
  }

  public void onAdOpened() {
  }

  public void onAdLoaded() {
  }

  public void onAdClicked() {
  }
}

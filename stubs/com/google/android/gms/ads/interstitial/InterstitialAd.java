// Stand-in for Google Mobile Ads (com.google.android.gms.ads.interstitial.InterstitialAd): no ad is ever
// served, so every load reports onAdFailedToLoad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
  public static void load(Context context, String adUnitId, AdRequest request,
                          InterstitialAdLoadCallback callback) {
    callback.onAdFailedToLoad(new LoadAdError("No ad to show for " + adUnitId));
  }

  public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

  public abstract void show(Activity activity);
}

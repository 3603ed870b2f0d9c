/*
 * Builds AdMob ad requests that honor a personalized-ads choice stored in the private "DATA_AD"
 * preferences file. The enable and disable methods write that flag, and buildAdRequest reads it
 * again on every call, so a change applies from the next request on.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdManager {
  private boolean adsEnabled;
  private Context context;

  public AdManager(Context activity) {
    context = activity;
    adsEnabled = true;
    int sdk = Build.VERSION.SDK_INT;
    if (sdk == Build.VERSION_CODES.P) {
      adsEnabled = true;
    }

  }

  private SharedPreferences getPrefs() {
    return context.getSharedPreferences("DATA_AD", Context.MODE_PRIVATE);
  }

  private SharedPreferences.Editor getEditor() {
    return getPrefs().edit();
  }

  public boolean isAdPersonalized() {
    // Defaults to true, so until disablePersonalizedAds has run, requests go out without extras.
    return getPrefs().getBoolean("KEY_AD_PERSONALIZED", true);
  }

  public AdRequest buildAdRequest() {
    if (!isAdPersonalized()) {
      // Non-personalized requests pass "npa" set to "1" to the AdMob adapter as network extras.
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      AdRequest.Builder builder = new AdRequest.Builder();
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      return builder.build();
    } else {
      return new AdRequest.Builder().build();
    }
  }

  public boolean isAdsEnabled() {
    return adsEnabled;
  }

  public void disablePersonalizedAds() {
    SharedPreferences.Editor editor = getEditor();
    editor.putBoolean("KEY_AD_PERSONALIZED", false);
    // apply writes to disk in the background, but the in-memory preferences hold the new value at
    // once, so an immediate buildAdRequest already sees it.
    editor.apply();
  }

  public void enablePersonalizedAds() {
    SharedPreferences.Editor editor = getEditor();
    editor.putBoolean("KEY_AD_PERSONALIZED", true);
    editor.apply();
  }
}

// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): the request for an ad, with
// network extras.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
  private final Map<Class<?>, Bundle> networkExtras;

  private AdRequest(Builder builder) {
    networkExtras = new HashMap<>(builder.networkExtras);
  }

  /** No test devices are registered with this stand-in. */
  public boolean isTestDevice(Context context) {
    return false;
  }

  public static class Builder {
    private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
      networkExtras.put(adapterClass, extras);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}

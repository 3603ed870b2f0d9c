// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdSize): the banner size.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
  /** The standard banner, 50 dp high. */
  public static final AdSize BANNER = new AdSize(50);

  private final int heightDp;

  private AdSize(int heightDp) {
    this.heightDp = heightDp;
  }

  public int getHeightInPixels(Context context) {
    return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
  }
}

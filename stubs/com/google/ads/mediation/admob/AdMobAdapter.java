// Stand-in for the Google Mobile Ads AdMob mediation adapter (com.google.ads.mediation.admob.AdMobAdapter):
// only the class that keys an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves: only the members the app calls.
package com.google.android.gms.ads.mediation;

/**
 * Extra parameters sent with an ad request.
 */
public interface NetworkExtras {
}

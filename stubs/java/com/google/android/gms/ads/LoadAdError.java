// Stand-in for AdMob's LoadAdError (play-services-ads): only a parameter type; the stand-in AdView never fails.
package com.google.android.gms.ads;

/**
 * It has no code or message, unlike AdMob's LoadAdError.
 */
public class LoadAdError {
}

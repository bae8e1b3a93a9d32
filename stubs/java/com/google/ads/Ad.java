// Stand-in for the AdMob SDK's com.google.ads.Ad: there is no ad network here.
package com.google.ads;

/**
 * Empty, unlike the SDK's Ad, which declares loadAd and setAdListener.
 */
public interface Ad {
}

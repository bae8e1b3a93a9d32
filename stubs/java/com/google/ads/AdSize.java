// Stand-in for the AdMob SDK's com.google.ads.AdSize: there is no ad network here.
package com.google.ads;

public class AdSize {
	/**
	 * Only BANNER, with no width or height, unlike the SDK.
	 */
	public static final AdSize BANNER = new AdSize();
}

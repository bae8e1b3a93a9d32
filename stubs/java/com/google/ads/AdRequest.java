// Stand-in for the AdMob SDK's com.google.ads.AdRequest: there is no ad network here.
package com.google.ads;

public class AdRequest {
	/**
	 * Only NO_FILL; the SDK also has NETWORK_ERROR and INTERNAL_ERROR.
	 */
	public enum ErrorCode { NO_FILL }
}

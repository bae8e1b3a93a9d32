// Stand-in for Flurry's analytics agent: there is no analytics service here, so sessions are
// neither sent nor recorded.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	/**
	 * Ignores both arguments; the real agent starts a session under apiKey.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}

/*
 * Pairs an icon's view with an animation listener whose three callbacks do nothing, so the wiggle
 * can be given a listener without reacting to its start, repeat or end.
 */
package com.fenletor.myechain;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listener of one icon's wiggle in delete mode. The wiggle (anim wiggle) repeats on its own until
 * endIconAnimations clears it, so nothing needs doing at its start, repeat or end.
 */
public class WiggleListener {

	public View view;

	public Animation.AnimationListener listener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
		}
	};
}

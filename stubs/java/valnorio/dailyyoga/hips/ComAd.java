package valnorio.dailyyoga.hips;

import android.app.Activity;

/**
 * Stand-in for the ad banner that the exercise, session and study screens create. The ad service
 * is not rebuilt here, so it shows nothing.
 */
public class ComAd {

	public ComAd(Activity activity) {
	}
}

// Stands in for the AdMob SDK's InterstitialAd: a full-screen ad of an ad service without
// network, so no ad is ever received and nothing is shown.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * Dropped; AdMob would call it back.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}
}

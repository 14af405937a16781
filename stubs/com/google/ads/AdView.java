// Stands in for the AdMob SDK's AdView: a banner view of an ad service without network, so it
// never receives an ad and shows nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/**
	 * Fetches nothing, unlike AdMob's AdView.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}

// Stands in for the AdMob SDK's AdRequest: a request for an ad, with no targeting.
package com.google.ads;

public class AdRequest {

	/**
	 * Empty, unlike AdMob's codes such as NO_FILL.
	 */
	public enum ErrorCode {
	}
}

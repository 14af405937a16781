// Stands in for the AdMob SDK's AdSize: the banner size names.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}

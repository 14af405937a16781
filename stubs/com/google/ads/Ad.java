// Stands in for the AdMob SDK's Ad: an ad that reports to an AdListener.
package com.google.ads;

/**
 * Declares nothing, unlike AdMob's Ad.
 */
public interface Ad {
}

/*
 * Stand-in for the ad service's AdSize (the ad SDK is not rebuilt here): only the banner size
 * that the app names.
 */
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}

/*
 * Stand-in for the ad service's AdRequest (the ad SDK is not rebuilt here): a request with no
 * targeting, which is all the app builds.
 */
package com.google.ads;

public class AdRequest {
	public AdRequest() {
	}
}

/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it serves no ads.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}

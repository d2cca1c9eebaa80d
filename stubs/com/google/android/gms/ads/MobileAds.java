/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
	/**
	 * Never calls the listener, unlike the real MobileAds.
	 */
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
	}
}

/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it serves no ads.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus status);
}

/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Takes no room, and tells its listener that no ad loaded. */
public class AdView extends View {
	private AdListener _listener = null;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (_listener != null)
			_listener.onAdFailedToLoad(new LoadAdError());
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}

// Stand-in for Google Mobile Ads, which can't be had here: with no ad network, every load fails.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	static final int ERROR_CODE_NO_FILL = 3;

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Fails at once, inside loadAd; the real InterstitialAd reports its outcome later, after
		// loadAd returns.
		if (listener != null)
			listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
	}

	public void show() {
	}
}

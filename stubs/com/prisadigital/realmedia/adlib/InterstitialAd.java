// Stand-in for the RealMedia ad library's InterstitialAd: there is no ad server here, so every retrieveAd()
// answers onAdNotFound (on the main thread).
package com.prisadigital.realmedia.adlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	public interface InterstitialAdViewListener {
		void onAdRetrieved(Intent intent);

		void onAdNotFound();
	}

	private InterstitialAdViewListener listener;

	public InterstitialAd(Activity activity, String section, String size) {
	}

	public void setAdViewListener(InterstitialAdViewListener listener) {
		this.listener = listener;
	}

	public void retrieveAd() {
		final InterstitialAdViewListener notified = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				notified.onAdNotFound();
			}
		});
	}
}

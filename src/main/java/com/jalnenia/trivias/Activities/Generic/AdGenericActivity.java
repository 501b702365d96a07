/*
 * Base activity that gives subclasses two kinds of ad from the realmedia library: a 320x50 banner
 * placed into banner_homePage_layout, and a 320x480 interstitial fetched asynchronously. When the
 * library delivers the interstitial, it is launched as an intent, and interstitialShown records
 * whether one was shown.
 */
package com.jalnenia.trivias.Activities.Generic;

import android.app.Activity;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.prisadigital.realmedia.adlib.AdView;
import com.prisadigital.realmedia.adlib.InterstitialAd;
import com.jalnenia.trivias.R;

public class AdGenericActivity extends Activity implements InterstitialAd.InterstitialAdViewListener {

	protected InterstitialAd adInterstitial;
	protected AdView adViewBanner;
	protected boolean interstitialShown = false;
	protected boolean needReloadAllAd = false;

	/**
	 * Removes the container's current children first, so calling this again replaces the banner
	 * instead of stacking a second one.
	 */
	protected void showBanner(String sectionAd) {
		adViewBanner = new AdView(this, 0, sectionAd, "320x50");
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.banner_homePage_layout);
		rlMain.removeAllViews();
		rlMain.addView(adViewBanner);
	}


	public void showInterstitial(String sectionAd) {
		adInterstitial = new InterstitialAd(this, sectionAd, "320x480");
		adInterstitial.setAdViewListener(this);
		adInterstitial.retrieveAd();
	}
	@Override
	public void onAdRetrieved(Intent intent) {
		// Starts the ad intent only if showInterstitial has created an interstitial on this
		// activity.
		if (adInterstitial != null) {
			startActivity(intent);

			interstitialShown = true;
		}
	}
	@Override
	public void onAdNotFound() {
		interstitialShown = false;
	}
}

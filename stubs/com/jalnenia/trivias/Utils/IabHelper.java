// Stand-in for the Google Play in-app billing v3 helper: there is no Play billing here, so nothing is ever
// paid. Setup succeeds; the inventory holds no purchase (only a test in this package can put one into
// `held`); a purchase flow answers a failed, unpaid result; consuming a held purchase succeeds.
// Callbacks come on the main thread.
package com.jalnenia.trivias.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Purchases owned and not yet consumed, by SKU; empty unless a test puts one in. */
	static final Map<String, Purchase> held = new HashMap<String, Purchase>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(true));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(true), new Inventory(new HashMap<String, Purchase>(held)));
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(false), null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(held.remove(purchase.getSku()) != null));
			}
		});
	}

	/** Drops the answers this helper has not given yet. */
	public void dispose() {
		mainHandler.removeCallbacksAndMessages(null);
	}
}

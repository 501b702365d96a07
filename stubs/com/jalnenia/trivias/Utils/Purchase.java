// Stand-in for the in-app billing helper's Purchase: an owned product and the payload sent with its order.
package com.jalnenia.trivias.Utils;

public class Purchase {

	private final String sku;
	private final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}

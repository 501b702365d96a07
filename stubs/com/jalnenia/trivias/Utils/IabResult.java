// Stand-in for the in-app billing helper's IabResult: whether a billing step succeeded.
package com.jalnenia.trivias.Utils;

public class IabResult {

	private final boolean success;

	IabResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}

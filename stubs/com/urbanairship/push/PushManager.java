// Stand-in for Urban Airship's PushManager: there is no push service here and nothing registers, so there
// is no APID.
package com.urbanairship.push;

public class PushManager {

	private static final PushManager shared = new PushManager();

	public static PushManager shared() {
		return shared;
	}

	public String getAPID() {
		return null;
	}
}

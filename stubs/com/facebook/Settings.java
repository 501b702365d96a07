// Stand-in for the Facebook SDK 3.x Settings: there is no Facebook here, so no install is published.
package com.facebook;

import android.content.Context;

public class Settings {

	public static void publishInstallAsync(Context context, String applicationId) {
	}
}

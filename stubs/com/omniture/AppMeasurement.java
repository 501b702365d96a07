// Stand-in for Omniture's AppMeasurement: there is no analytics server here, so track() only logs the page
// name it was given and sends nothing.
package com.omniture;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {

	public String account, visitorID, currencyCode, trackingServer, channel, pageName, pageURL, hier1, events;
	public String prop1, prop2, prop3, prop4, prop5, prop6, prop8, prop9, prop14, prop15, prop16, prop17, prop18,
			prop19, prop20, prop23, prop24, prop28, prop30, prop31, prop32, prop34, prop39, prop40;
	public String eVar1, eVar3, eVar4, eVar5, eVar6, eVar7, eVar10, eVar13, eVar14, eVar16, eVar17, eVar18,
			eVar19, eVar20, eVar22, eVar23, eVar30, eVar39, eVar43, eVar48, eVar59, eVar62, eVar63, eVar66;
	public boolean usePlugins, debugTracking;

	public AppMeasurement(Application application) {
	}

	/** Empties the page variables; the account and server settings stay. */
	public void clearVars() {
		channel = pageName = pageURL = hier1 = events = null;
		prop1 = prop2 = prop3 = prop4 = prop5 = prop6 = prop8 = prop9 = prop14 = prop15 = prop16 = prop17 = prop18
				= prop19 = prop20 = prop23 = prop24 = prop28 = prop30 = prop31 = prop32 = prop34 = prop39 = prop40 = null;
		eVar1 = eVar3 = eVar4 = eVar5 = eVar6 = eVar7 = eVar10 = eVar13 = eVar14 = eVar16 = eVar17 = eVar18
				= eVar19 = eVar20 = eVar22 = eVar23 = eVar30 = eVar39 = eVar43 = eVar48 = eVar59 = eVar62 = eVar63 = eVar66 = null;
	}

	public void track() {
		Log.i("AppMeasurement", "track " + pageName);
	}
}

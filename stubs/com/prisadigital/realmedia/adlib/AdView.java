// Stand-in for the RealMedia ad library's banner AdView: there is no ad server here, so the banner is an
// empty view of the banner's size ("WIDTHxHEIGHT" in dp).
package com.prisadigital.realmedia.adlib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

	public AdView(Activity activity, int adType, String section, String size) {
		super(activity);
		String[] widthHeight = size.split("x");
		float density = getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams(Math.round(Integer.parseInt(widthHeight[0]) * density),
				Math.round(Integer.parseInt(widthHeight[1]) * density)));
	}
}

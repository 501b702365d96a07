// Stand-in for Android-PullToRefresh's PullToRefreshListView: a PullToRefreshBase around a ListView whose
// first row (position 0) is the header that holds the pull/refreshing label.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		FrameLayout header = new FrameLayout(context);
		header.addView(mLabel);
		listView.addHeaderView(header, null, false);
		return listView;
	}

	@Override
	boolean isAtTop() {
		ListView listView = getRefreshableView();
		// Only position 0 counts; the library also accepts position 1 and measures from the list's
		// top, not padding.
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}
}

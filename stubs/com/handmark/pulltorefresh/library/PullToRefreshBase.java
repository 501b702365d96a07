// Stand-in for Android-PullToRefresh's PullToRefreshBase: wraps a refreshable view with a label; pulling the
// view down past its top shows the pull label, then the release label, and a release past that point shows
// the refreshing label and calls the OnRefreshListener. onRefreshComplete hides the label again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** How far (in dp) the view must be pulled for a release to refresh. */
	private static final int PULL_DISTANCE_DP = 60;

	final TextView mLabel;
	private final T mRefreshableView;
	private CharSequence mPullLabel, mReleaseLabel, mRefreshingLabel;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	/** Where the current pull started, or -1 when the touch is not a pull. */
	private float mPullStartY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mLabel = new TextView(context);
		mLabel.setGravity(Gravity.CENTER);
		int padding = Math.round(10 * getResources().getDisplayMetrics().density);
		mLabel.setPadding(padding, padding, padding, padding);
		mLabel.setVisibility(GONE);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Makes the wrapped view and places mLabel at its top. */
	abstract T createRefreshableView(Context context);

	/** Whether the wrapped view shows its top, so a downward move pulls past it. */
	abstract boolean isAtTop();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setPullLabel(CharSequence label) {
		mPullLabel = label;
	}

	public void setReleaseLabel(CharSequence label) {
		mReleaseLabel = label;
	}

	public void setRefreshingLabel(CharSequence label) {
		mRefreshingLabel = label;
		if (mRefreshing) {
			mLabel.setText(label);
		}
	}

	/** A pull here is always a drag past the top; over-scrolling adds nothing to it. */
	public void setPullToRefreshOverScrollEnabled(boolean enabled) {
	}

	public void setRefreshing() {
		mRefreshing = true;
		showLabel(mRefreshingLabel);
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mLabel.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float pulled = event.getY() - mPullStartY;
		boolean farEnough = pulled >= PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPullStartY = !mRefreshing && isAtTop() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPullStartY >= 0) {
					if (pulled > 0) {
						showLabel(farEnough ? mReleaseLabel : mPullLabel);
					} else {
						mLabel.setVisibility(GONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPullStartY >= 0) {
					mPullStartY = -1;
					if (farEnough && event.getActionMasked() == MotionEvent.ACTION_UP) {
						setRefreshing();
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onRefresh(this);
						}
					} else {
						mLabel.setVisibility(GONE);
					}
				}
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	private void showLabel(CharSequence text) {
		mLabel.setText(text);
		mLabel.setVisibility(VISIBLE);
	}
}

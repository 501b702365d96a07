package com.jalnenia.trivias.Utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the max size down to the min size (pixels), until it fits
 * in the view's box.
 */
public class AutoResizeTextView extends TextView {

	private float minTextSize = 0;

	/** 0 until a caller sets it: the text then keeps its own size. */
	private float maxTextSize = 0;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
	}

	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// A box of fixed size is not laid out again for new text, but the size may have to change.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (maxTextSize <= 0 || width <= 0 || height <= 0) {
			return;
		}
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		while (size > minTextSize) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
					1f, 0f, true);
			if (layout.getHeight() <= height) {
				break;
			}
			size--;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
	}
}

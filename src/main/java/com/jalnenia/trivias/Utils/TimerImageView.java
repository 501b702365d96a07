package com.jalnenia.trivias.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Clock of a question: draws the elapsed arc over its background.
 */
public class TimerImageView extends ImageView {

	/** Elapsed arc in degrees, clockwise from the top; 0 draws nothing. */
	private int angle = 0;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF bounds = new RectF();

	public TimerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint.setColor(0x99000000);
	}

	public void modifiyArcImage(int angle) {
		this.angle = angle;
		invalidate();
	}

	public void clearCanvas() {
		modifiyArcImage(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (angle > 0) {
			bounds.set(0, 0, getWidth(), getHeight());
			canvas.drawArc(bounds, -90, angle, true, arcPaint);
		}
	}
}

package com.jalnenia.trivias.Utils;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Liberación de memoria: drops the callbacks that tie drawables to their views. Null views and
 * animations are ignored.
 */
public class MemoryReleaseUtils {

	/**
	 * The view and every view under it.
	 */
	public static void unbindDrawables(View view) {
		unbindDrawablesNotRecursive(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
		}
	}

	/**
	 * The background and (for an ImageView) the image of this view only. The caller then sets them
	 * to null. Bitmaps are not recycled: the same resources are loaded again later.
	 */
	public static void unbindDrawablesNotRecursive(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			((ImageView) view).getDrawable().setCallback(null);
		}
	}

	/**
	 * Stops the animation and unbinds its frames; with recycleBitmaps the frame bitmaps (decoded
	 * by the callers for this animation only) are recycled too.
	 */
	public static void releaseAnimationDrawables(AnimationDrawable animation, boolean recycleBitmaps) {
		if (animation == null) {
			return;
		}
		animation.stop();
		for (int i = 0; i < animation.getNumberOfFrames(); i++) {
			Drawable frame = animation.getFrame(i);
			if (recycleBitmaps && frame instanceof BitmapDrawable && ((BitmapDrawable) frame).getBitmap() != null) {
				((BitmapDrawable) frame).getBitmap().recycle();
			}
			frame.setCallback(null);
		}
		animation.setCallback(null);
	}
}

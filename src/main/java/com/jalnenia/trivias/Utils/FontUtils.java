package com.jalnenia.trivias.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Fuentes de la app: the asset "fonts/<name>.ttf", loaded once and cached.
 */
public class FontUtils {

	private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	/**
	 * Applies the font to a TextView (Buttons included), or to every TextView under a ViewGroup.
	 */
	public static void setCustomfont(Context ctx, View view, String fontName) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(getFont(ctx, fontName));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setCustomfont(ctx, group.getChildAt(i), fontName);
			}
		}
	}

	private static synchronized Typeface getFont(Context ctx, String fontName) {
		Typeface font = fonts.get(fontName);
		if (font == null) {
			font = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontName + ".ttf");
			fonts.put(fontName, font);
		}
		return font;
	}
}

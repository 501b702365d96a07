// Stand-in for the LoadWebImage ImageLoader with this app's mask methods: shows a placeholder, loads the web
// image in the background (kept in a memory cache), masks it with a drawable and shows it on the main thread.
// A null URL or a failed load leaves the placeholder.
package com.technotalkative.loadwebimage.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

	private final Context context;
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** The URL each view waits for (main thread only), so a reused list row shows only its latest image. */
	private final Map<ImageView, String> awaited = new WeakHashMap<ImageView, String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImageWithMask(final String url, final ImageView imageView, int placeholderResId, final int maskResId) {
		imageView.setImageResource(placeholderResId);
		awaited.put(imageView, url);
		if (url == null) {
			return;
		}
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(mask(cached, maskResId));
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded == null) {
					return;
				}
				cache.put(url, loaded);
				mainHandler.post(new Runnable() {
					public void run() {
						if (url.equals(awaited.get(imageView))) {
							imageView.setImageBitmap(mask(loaded, maskResId));
						}
					}
				});
			}
		});
	}

	/** Shows the bitmap masked by maskResId, framed by frameResId as the view's background. */
	public void maskImage(ImageView imageView, Bitmap bitmap, int maskResId, int frameResId) {
		imageView.setImageBitmap(mask(bitmap, maskResId));
		imageView.setBackgroundResource(frameResId);
	}

	public void clearCache() {
		cache.clear();
	}

	/** The bitmap scaled to the mask's size, kept only where the mask is opaque. */
	private Bitmap mask(Bitmap bitmap, int maskResId) {
		Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskResId);
		Bitmap masked = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(masked);
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, mask.getWidth(), mask.getHeight()), null);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, paint);
		return masked;
	}

	/**
	 * The image at url, or null when it cannot be loaded. Like the app's requests, it goes to the
	 * base that the "trivias.server" setting names, with the URL's own path, when that is set.
	 */
	private static Bitmap load(String url) {
		try {
			URL target = new URL(url);
			String server = System.getProperty("trivias.server");
			if (server != null && server.length() != 0) {
				target = new URL(server + target.getFile());
			}
			HttpURLConnection connection = (HttpURLConnection) target.openConnection();
			try (InputStream in = connection.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}

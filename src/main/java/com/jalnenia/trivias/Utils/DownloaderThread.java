package com.jalnenia.trivias.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnenia.trivias.DAO.Reader.Images.ImagesDAO;

import java.net.URL;

/**
 * Downloads one package image (or icon) to a file of the package's folder on its own thread, then
 * reports once to ImagesDAO, on the main thread: remoteImageDownloaded or remoteImageDownloadedErr.
 */
public class DownloaderThread extends Thread {

	private String url;
	private String destinationPath;
	private Context ctx;

	public DownloaderThread(String url, String destinationPath, Context ctx) {
		this.url = url;
		this.destinationPath = destinationPath;
		this.ctx = ctx;
	}

	@Override
	public void run() {
		boolean downloaded = false;
		try {
			FileHandler.copyToFile(new URL(url).openStream(), destinationPath);
			downloaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reported on the main thread: the listeners touch views, and the count is kept there.
		final boolean ok = downloaded;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (ok) {
					ImagesDAO.getInstance(ctx).remoteImageDownloaded(ctx);
				} else {
					ImagesDAO.getInstance(ctx).remoteImageDownloadedErr(ctx);
				}
			}
		});
	}
}

package com.jalnenia.trivias.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnenia.trivias.DAO.Reader.Images.ImagesDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
			File destination = new File(destinationPath);
			destination.getParentFile().mkdirs();
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}
			} finally {
				is.close();
				os.close();
			}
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

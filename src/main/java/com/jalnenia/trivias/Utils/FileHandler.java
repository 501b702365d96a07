package com.jalnenia.trivias.Utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Ficheros de los assets (default packages and their images).
 */
public class FileHandler {

	/**
	 * The JSON object in the asset, or null when it cannot be read.
	 */
	public static JSONObject getJSONObjectFromFile(String fileName, Context ctx) {
		try {
			InputStream is = ctx.getAssets().open(fileName);
			try {
				return new JSONObject(StringUtils.convertStreamToString(is));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the asset to the path, creating its folder (files/<packageId>/).
	 */
	public static void copyImageFromAssetToInternalStorage(Context ctx, String sourceAsset, String destinationPath) {
		try {
			copyToFile(ctx.getAssets().open(sourceAsset), destinationPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the stream to the path, creating its folder, and closes the stream.
	 */
	static void copyToFile(InputStream is, String destinationPath) throws IOException {
		try {
			File destination = new File(destinationPath);
			destination.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
}

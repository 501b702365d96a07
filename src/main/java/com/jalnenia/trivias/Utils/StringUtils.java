package com.jalnenia.trivias.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;

/**
 * Utilidades de texto.
 */
public class StringUtils {

	/**
	 * Reads the whole stream as UTF-8 text. The caller closes the stream.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}

	/**
	 * True only for a non-empty string of digits (a Facebook user id); false for null and "".
	 */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("[0-9]+");
	}

	/**
	 * Strips the diacritics, e.g. "Núñez" gives "Nunez".
	 */
	public static String removeAccents(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}

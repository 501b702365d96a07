/*
 * Checks email syntax with Android's built-in address pattern.
 */
package com.jalnenia.trivias.Utils;

import android.util.Patterns;

/**
 * Utilidades de correo.
 */
public class MailUtils {

	public static boolean isValidEmailAddress(String email) {
		// A null address gives false instead of throwing.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}

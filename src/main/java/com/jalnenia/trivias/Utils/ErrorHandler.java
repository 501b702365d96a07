package com.jalnenia.trivias.Utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * Result codes of the server replies. Every reply is {"errorCode": "<code>", "response": ...};
 * "00_0000" is success.
 */
public class ErrorHandler {

	/**
	 * The "errorCode" of the reply, or "" when the reply has none or is not JSON. Never null.
	 */
	public static String getErrorCode(String serverResponse) {
		String errorCode = "";
		try {
			JSONObject responseJSON = new JSONObject(serverResponse);
			if (responseJSON.has("errorCode") && !responseJSON.isNull("errorCode")) {
				errorCode = responseJSON.getString("errorCode");
			}
		} catch (Exception e) {
			// Not a JSON reply (null, "" or a raw error body): no code.
		}
		return errorCode;
	}

	/**
	 * The text of the string err_<code>, or null when the code has none (callers then show their
	 * own message). A null code, a raw error body or a null context also give null.
	 */
	public static String getErrorMessage(String errorCode, Context ctx) {
		if (errorCode == null || ctx == null || !errorCode.matches("[0-9]{2}_[0-9]{4}")) {
			return null;
		}
		int stringId = ctx.getResources().getIdentifier("err_" + errorCode, "string", ctx.getPackageName());
		if (stringId == 0) {
			return null;
		}
		return ctx.getResources().getString(stringId);
	}
}

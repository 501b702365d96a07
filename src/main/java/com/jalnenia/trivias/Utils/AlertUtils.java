/*
 * Shows single-button alert dialogs. Each public method picks a title and passes the message and
 * an optional OK listener to one private builder, which adds the app icon and an accept button.
 */
package com.jalnenia.trivias.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalnenia.trivias.R;

/**
 * Alertas con un solo botón de aceptar. The context must be an Activity.
 */
public class AlertUtils {

	public static void showErrorAlertView(String message, Context ctx) {
		showAlertView(ctx, R.string.error, message, null);
	}

	public static void showNoInternetAlertView(Context ctx) {
		// The message comes from resources here, so the caller passes only the context.
		showAlertView(ctx, R.string.no_internet_connection, ctx.getString(R.string.internet_conection_needed), null);
	}

	public static void showInfoAlertView(String message, Context ctx) {
		showAlertView(ctx, R.string.info, message, null);
	}

	public static void showInfoAlertView(String message, Context ctx, DialogInterface.OnClickListener onOk) {
		showAlertView(ctx, R.string.info, message, onOk);
	}

	/**
	 * titleId is a string resource id, not text. The dialog is created and shown in one step, so
	 * the caller gets no handle to dismiss it.
	 */
	private static void showAlertView(Context ctx, int titleId, String message, DialogInterface.OnClickListener onOk) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		alertDialogBuilder.setTitle(titleId);
		alertDialogBuilder.setMessage(message).setIcon(R.drawable.ic_launcher);
		// A null listener just closes the dialog.
		alertDialogBuilder.setPositiveButton(R.string.accept, onOk);
		alertDialogBuilder.create().show();
	}
}

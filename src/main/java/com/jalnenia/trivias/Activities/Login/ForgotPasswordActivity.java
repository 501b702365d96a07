/*
 * Lets a user ask the server to email a password reset. The button checks the typed address, shows
 * a progress dialog the user cannot cancel, registers this activity with the shared UserDAO and
 * sends the request. The success or failure callback dismisses the dialog, unregisters and shows
 * the outcome. onDestroy also unregisters and dismisses, covering a request that is still pending
 * when the screen closes. Each resume reports the screen to the statistics service.
 */
package com.jalnenia.trivias.Activities.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.MailUtils;

public class ForgotPasswordActivity extends Activity implements UserDAO.UserDAORecoverPasswordListener {

	/**
	 * Set to this in onCreate before configureView, and used for dialogs, resources and every
	 * UserDAO lookup.
	 */
	private Context mContext;
	/**
	 * Null until the first valid request; kept so the callbacks and onDestroy can dismiss it.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.forgot_password);
		mContext = this;
		configureView();
	}

	@Override
	public void onBackPressed() {
		// Called after super so the reversed slide animation replaces the default exit; the back
		// arrow and the success alert both come through here.
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still pending must not answer a destroyed screen, nor leave its dialog shown.
		UserDAO.getInstance(mContext).removeRecoverPasswordListener(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so both calls repeat each time the screen returns to the
		// foreground, not just once.
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
		OmnitureDAO.sendStatistics(getApplication(), this.getString(R.string.omniture_sec_login), this.getString(R.string.omniture_sec_portada), this.getString(R.string.omniture_sec_login_email), this.getString(R.string.omniture_sec_recuperar_password), this.getString(R.string.omniture_login), null, null);
	}
	
	private void configureView() {
		// Boton Back
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// ForgotPasswordAction
		Button forgotPasswordButton = (Button) findViewById(R.id.forgotPasswordButton);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recoverPasswordAction();
			}
		});
	}

	private void recoverPasswordAction() {
		EditText editTextForgotPassword = (EditText) findViewById(R.id.emailForgotPassword);
		String forgotPassword = editTextForgotPassword.getText().toString();

		// The length check short-circuits before validation; an empty field and a malformed
		// address both show the same empty_email_error message.
		if (forgotPassword.length() != 0 && MailUtils.isValidEmailAddress(forgotPassword.toString())) {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle(mContext.getResources().getString(R.string.recovering_password_alert_title));
			progressDialog.setMessage(mContext.getResources().getString(R.string.recovering_password_alert));
			progressDialog.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher));
			// Not cancelable, so it stays up until a callback or onDestroy dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();

			// The listener is added before the request is sent, so a reply delivered during the
			// call still reaches this activity.
			UserDAO.getInstance(mContext).addRecoverPasswordListener(this);
			UserDAO.getInstance(mContext).requestRecoverPassword(forgotPassword, mContext);

		}
		else {
			setErrorView(getString(R.string.empty_email_error));
		}

	}

	/**
	 * Writes the message in red and reveals the errorView panel.
	 */
	private void setErrorView(String message) {
		TextView errorTextView = (TextView) findViewById(R.id.errorLabel);
		errorTextView.setText(message);
		errorTextView.setTextColor(getResources().getColor(R.color.red));
		RelativeLayout errorView = (RelativeLayout) findViewById(R.id.errorView);
		errorView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSuccessfulRecoverPassword() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Unregisters so this activity gets no further recovery callbacks once it has its answer.
		UserDAO.getInstance(mContext).removeRecoverPasswordListener(this);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(R.string.info);
		alertDialogBuilder.setMessage(R.string.recover_password_ok).setIcon(R.drawable.ic_launcher);

		alertDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Accepting the alert leaves the screen with the same back animation as the back
				// arrow.
				onBackPressed();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public void onFailureRecoverPassword(String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		UserDAO.getInstance(mContext).removeRecoverPasswordListener(this);
		// The message passed in is not shown; the user always sees the fixed recover_password_err
		// string.
		AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.recover_password_err), this);
	}

}

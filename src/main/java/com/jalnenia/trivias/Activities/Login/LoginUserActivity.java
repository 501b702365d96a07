/*
 * Logs a user in by email and password, and offers links to the registration and forgot-password
 * screens. loginUser checks connectivity and the fields, shows a blocking progress dialog,
 * registers this screen as a UserDAO login listener and sends the request. One of the two
 * callbacks then dismisses the dialog, unregisters the listener, and either opens HomeActivity
 * with request code 4 or shows the returned message. Result code 5 coming back from HomeActivity
 * is passed on to the screen that opened this one, so the whole login stack closes.
 */
package com.jalnenia.trivias.Activities.Login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.Settings;
import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.Reachability;

/**
 * LoginUserActivity
 *
 * Pantalla login/registro usuario por parte del usuario
 *
 */
public class LoginUserActivity extends Activity implements UserDAO.UserDAOLoginUserListener {

    /* Attributes *********************************************/
    private Context mContext;
    /**
     * Created anew on each login attempt that passes validation, and null before the first one.
     * The success and failure callbacks and onDestroy dismiss it, and each checks for null first.
     */
    private ProgressDialog progressDialog;

    /* Configuration ******************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_user);
        mContext = this;
        // Must follow setContentView, because configureView finds its buttons by id in the
        // inflated layout.
        this.configureView();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, not only at creation, so the statistics event is
        // sent once per resume.
        super.onResume();
        //Publicamos el intento:
        Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
        //Enviamos el evento Omniture:
        OmnitureDAO.sendStatistics(getApplication(),
                getString(R.string.omniture_sec_login),
                getString(R.string.omniture_sec_portada),
                getString(R.string.omniture_sec_login_email),
                null,
                getString(R.string.omniture_login),
                null,
                null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A login still pending must not answer a destroyed screen, nor leave its dialog shown.
        UserDAO.getInstance(mContext).removeLoginUserListener(this);
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the screen, and the transition set right after it swaps in
        // the reverse slide animation for that exit.
        super.onBackPressed();
        //Cargamos la animación correspondiente:
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the active Facebook session first, if one exists, so its own requests
        // can complete, whichever screen produced the result.
        if ((Session.getActiveSession() != null)) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        // For example, HomeActivity closes with 5, so this screen returns 5 and finishes.
        // LoginActivity opened it with code 7 and finishes on (7, 5), so both screens close
        // together.
        if((requestCode == 4 && resultCode == 5)){
            setResult(5);
            finish();
        }else if ((requestCode == 4 && resultCode != 4)) {
            setResult(4);
        }
    }


    private void configureView(){
        //Botón devolver pantalla login:
        ImageButton backButtonPressed = (ImageButton) findViewById(R.id.backButton);
        backButtonPressed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                //Volvemos a la pantalla anterior:
                onBackPressed();
            }
        });
        //Botón nueva cuenta:
        ImageButton buttonRegister = (ImageButton) findViewById(R.id.newUserButton);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                //Cargamos la pantalla register:
                Intent myIntent = new Intent(LoginUserActivity.this, RegisterUserActivity.class);
                // Request code 5 marks the register screen. onActivityResult acts only on code 4,
                // so nothing returned here changes this screen.
                startActivityForResult(myIntent, 5);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
        //Botón login:
        ImageButton buttonLogin = (ImageButton) findViewById(R.id.loginUserButton);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                loginUser();
            }
        });
        //Botón olvidé password:
        ImageButton forgotPasswordButton = (ImageButton) findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Navegamos hacia la actividad oportuna cuando se pulse el botón:
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                //Cargamos la pantalla de recuperar password:
                Intent myIntent = new Intent(LoginUserActivity.this, ForgotPasswordActivity.class);
                startActivityForResult(myIntent, 6);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
    }


    /**
     * Nothing is sent when offline or when checkUserAndMail fails. In both cases the user only
     * sees an alert or the error view.
     */
    public void loginUser(){
        //Comprobamos primero que podemos hacer la operación:
        if(!Reachability.isOnline(mContext)){
            //Mostramos el mensaje de error:
            AlertUtils.showNoInternetAlertView(LoginUserActivity.this);
        } else {
            //En caso contrario de manera normal:
            EditText loginEditText = (EditText) findViewById(R.id.userEditText);
            EditText passEditText = (EditText) findViewById(R.id.passwordEditText);
            if (checkUserAndMail(loginEditText, passEditText)) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setTitle(mContext.getResources().getString(R.string.loading_alert));
                progressDialog.setMessage(mContext.getResources().getString(R.string.log_user_loading_alert));
                progressDialog.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher));
                // Not cancelable, so the user cannot send a second request while one is pending.
                // The dialog stays up until a callback or onDestroy dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                String userMail = loginEditText.getText().toString();
                String userPass = passEditText.getText().toString();
                UserASTrivial user = new UserASTrivial(userMail, userPass);
                // The listener is registered before the request is sent, so even an immediate
                // reply finds this screen listening.
                UserDAO.getInstance(this).addLoginUserListener(this);
                UserDAO.getInstance(mContext).requestLoginUser(user, mContext);
            }
        }
    }

    /**
     * The checks run in order, and the first failure wins. With mail "a b", the mail-spaces
     * message shows even if the password also has spaces. Only both fields empty counts as empty:
     * mail "" with password "x" returns true and goes on to the request.
     */
    public boolean checkUserAndMail(EditText loginEditText, EditText passEditText) {
        String userMail = loginEditText.getText().toString();
        String userPass = passEditText.getText().toString();
        // Comprobamos errores
        if (userMail != null && userMail.contains(" ")) {
            showErrorView(getResources().getString(R.string.blankspaces_mail));
            return false;
        } else if (userPass != null && userPass.contains(" ")) {
            showErrorView(getResources().getString(R.string.blankspaces_pass));
            return false;
        } else if (loginEditText != null && userMail.length() == 0 && passEditText != null && userPass.length() == 0) {
            showErrorView(getResources().getString(R.string.login_and_mail_empties));
            return false;
        }
        return true;
    }

    /**
     * Shared by the validation errors. onFailureUserLogin fills the same errorLabel and errorView
     * directly with the message it receives.
     */
    private void showErrorView(String message){
        TextView errorTextView = (TextView) findViewById(R.id.errorLabel);
        errorTextView.setText(message);
        findViewById(R.id.errorView).setVisibility(View.VISIBLE);
    }

    /*****************************************************************
     * 															     *
     * 					  UserDAO.UserDAOLoginUserListener            *
     * 															     *
     *****************************************************************/

    @Override
    public void onSuccessfulUserLogin(UserASTrivial user) {
        //Eliminamos el listener literalmente:
        UserDAO.getInstance(this).removeLoginUserListener(this);
        //Guardamos que hay sesión:
        UserDAO.getInstance(mContext).markUserAsEmailLogged(mContext);
        //Acción:
        Intent myIntent = new Intent(this, HomeActivity.class);
        // Same extra and value that LoginActivity sends when it opens HomeActivity.
        myIntent.putExtra("calling-activity", 1001);
        // Request code 4 lets onActivityResult relay how HomeActivity closed.
        startActivityForResult(myIntent, 4);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        // The dialog is dismissed only after HomeActivity has been started, so it stays up until
        // the next screen is on its way.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onFailureUserLogin(String message) {
        //En caso de error:
        if(progressDialog != null){
            // The dialog is dismissed before the listener is removed and the error is shown, so
            // the message is not hidden behind the non-cancelable dialog.
            progressDialog.dismiss();
        }
        //Eliminamos el listener literalmente:
        UserDAO.getInstance(this).removeLoginUserListener(this);
        // The message comes straight from the login request and replaces any earlier validation
        // error in the same view.
        TextView errorTextView = (TextView) findViewById(R.id.errorLabel);
        errorTextView.setText(message);
        findViewById(R.id.errorView).setVisibility(View.VISIBLE);
    }
}

package com.jalnenia.trivias.Activities.Login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.Settings;
import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.Activities.Settings.TutorialActivity;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.Reachability;

/**
 * LoginActivity
 *
 * Pantalla de inicio que permite al usuario hacer login con su cuenta de facebook
 * o bien entrar con su email, incluyendo la posibilidad de que el usuario realice un juego
 * de prueba
 *
 */

public class LoginActivity extends Activity implements FacebookDAO.FacebookDAOListener {

    /* Attributes *********************************************/

    private Context mContext;

    /* Configuration ******************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated and every view is wired before checkUserLogin runs, because that
        // check may start HomeActivity straight away.
        super.onCreate(savedInstanceState);
        // "firstRun" holds on the first launch only: GoodsDAO and DatabaseManagerDAO read it.
        SharedPreferences settings = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        settings.edit().putBoolean("firstRun", !settings.contains("firstRun")).commit();
        setContentView(R.layout.login);
        mContext = this;
        this.configureView();
        // Facebook starts with this activity as listener only when nobody is logged. A logged
        // Facebook user is restarted inside checkUserLogin without a listener, so HomeActivity is
        // not launched twice.
        if(!this.checkUserLogin(savedInstanceState)){
            this.initFacebook(savedInstanceState, true);
        }
    }


    /**
     * onStart and onStop work as a pair. The background and button images are set again on every
     * start and released on every stop, so they hold no memory while the screen is hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.enableDrawables();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.disableDrawables();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Publicamos el intento:
        Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
    }

    /**
     * The whole view tree is unbound here, not just the views handled in disableDrawables.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RelativeLayout general_login_relative = (RelativeLayout) findViewById(R.id.general_login_relative);
        MemoryReleaseUtils.unbindDrawables(general_login_relative);
        // Left without an opened Facebook session, the screen is still a Facebook listener.
        FacebookDAO.getInstance(mContext).removeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook session must receive every result so that a login started from this screen
        // can complete. It is forwarded before the request codes are checked.
        if ((Session.getActiveSession() != null)) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        // Request 4 is HomeActivity and request 7 is LoginUserActivity. A result of 5 from either
        // one closes this screen as well. LoginUserActivity passes 5 up when HomeActivity returns
        // 5 to it.
        if((requestCode == 4 || requestCode == 7) && resultCode == 5){
            finish();
        }
    }

    /**
     * This function initializates all the buttons and the image being shown in the screen:
     */
    private void configureView(){

        //Configuramos el drawable background:
        this.enableDrawables();

        //Configuramos la fuente Hellvetica Neue:
        Typeface helveticaTypeFace = Typeface.createFromAsset(this.getAssets(), "fonts/HelveticaNeueLTCom-BdCn.ttf");

        // Each label keeps its layout font when the view or the asset font is missing.
        TextView seeTutorialTextView = (TextView) findViewById(R.id.seeTutorialTextView);
        if(seeTutorialTextView != null && helveticaTypeFace != null){
            seeTutorialTextView.setTypeface(helveticaTypeFace);
        }

        TextView no_register_text = (TextView) findViewById(R.id.no_register_text);
        if(no_register_text != null && helveticaTypeFace != null){
            no_register_text.setTypeface(helveticaTypeFace);
        }

        TextView no_register_continue_text = (TextView) findViewById(R.id.no_register_continue_text);
        if(no_register_continue_text != null && helveticaTypeFace != null){
            no_register_continue_text.setTypeface(helveticaTypeFace);
        }

        //Botón login con facebook:
        ImageButton buttonLoginFacebook = (ImageButton) findViewById(R.id.facebookButton);
        // The Facebook and email buttons check the connection first. Without a connection they
        // show the no-internet alert and start no login.
        buttonLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                if(Reachability.isOnline(mContext)){
                    loginFacebook();
                } else {
                    //Mostramos el mensaje de error de que no hay conexión:
                    AlertUtils.showNoInternetAlertView(LoginActivity.this);
                }
            }
        });

        //Botón login con email:
        ImageButton buttonLoginUserEmail = (ImageButton) findViewById(R.id.mailButton);
        buttonLoginUserEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                if(Reachability.isOnline(mContext)){
                    loginUserEmail();
                } else {
                    //Mostramos el mensaje de error de que no hay conexión:
                    AlertUtils.showNoInternetAlertView(LoginActivity.this);
                }
            }
        });

        //Botón login sin registrar (modo entrenamiento):
        ImageButton noRegisterButton = (ImageButton) findViewById(R.id.noRegisterButton);
        // Training mode has no connection check. It only shows the dimmed background and the
        // confirmation alert.
        noRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                //Cargamos el fondo oscuro:
                loadBackgroundView();
                //Cargamos la alerta modo entrenamiento:
                loadTrainingModeAlert();
            }
        });

        //Configuramos el botón del fondo oscuro (desaparición del mensaje) frameLayoutBackground:
        FrameLayout frameLayoutBackground = (FrameLayout) findViewById(R.id.background_pop_up_view);
        // Tapping the dimmed background dismisses the training alert without continuing.
        frameLayoutBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                //Se elimina la alerta de entrenamiento:
                hideBackgroundView();
                removeTrainingModeAlert();
            }
        });

        //Botón help:
        ImageButton tutorialButton = (ImageButton) findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                OmnitureDAO.sendStatistics(getApplication(),
                        getString(R.string.omniture_sec_login),
                        getString(R.string.omniture_sec_portada),
                        getString(R.string.omniture_sec_tutorial),
                        null,
                        getString(R.string.omniture_login),
                        null,
                        null);
                helpButtonPressed();
            }
        });

        //Configuramos el botón del continuar del modo entrenamiento relativeContinueTraining:
        RelativeLayout relativeContinueTraining = (RelativeLayout) findViewById(R.id.no_register_alert_layout);
        // The alert views are removed before continuing, so they are already closed when this
        // screen shows again after HomeActivity returns.
        relativeContinueTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Eliminamos primero todas las vistas estilo alerta:
                hideBackgroundView();
                removeTrainingModeAlert();
                //Sonido:
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
                //Continuamos:
                continueWithoutLogin();
            }
        });
    }
    //-----------------------------------------------------------

    /**
     * This function enables background drawables of the activity:
     */
    private void enableDrawables(){
        //Configure relative layout background:
        RelativeLayout generalRelative = (RelativeLayout) findViewById(R.id.general_login_relative);
        // Every view given a drawable here must also be cleared in disableDrawables, and the other
        // way round. Otherwise that image is either kept while stopped or missing after a restart.
        generalRelative.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.splash_trivias));
        //Configure tutorial button drawabels:
        ImageButton tutorialButton = (ImageButton) findViewById(R.id.tutorialButton);
        tutorialButton.setImageDrawable(this.getResources().getDrawable(R.drawable.login_tutorial_button));
        //Configure facebook button drawabels:
        ImageButton facebookButton = (ImageButton) findViewById(R.id.facebookButton);
        facebookButton.setImageDrawable(this.getResources().getDrawable(R.drawable.login_facebook_button));
        //Configure mail button drawabels:
        ImageButton mailButton = (ImageButton) findViewById(R.id.mailButton);
        mailButton.setImageDrawable(this.getResources().getDrawable(R.drawable.login_mail_button));
        //Configure no register button drawabels:
        ImageButton noRegisterButton = (ImageButton) findViewById(R.id.noRegisterButton);
        noRegisterButton.setImageDrawable(this.getResources().getDrawable(R.drawable.login_training_button));
        //Configure no register box:
        RelativeLayout noRegisterBox = (RelativeLayout) findViewById(R.id.no_register_box);
        noRegisterBox.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.caja_advertencias));
        //Configurate no register continue layout:
        RelativeLayout continueLayout = (RelativeLayout) findViewById(R.id.continue_layout);
        continueLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.login_training_question_button));
    }

    /**
     * This function disables the background drawables of the activity:
     */
    private void disableDrawables(){
        //Configure relative layout background:
        RelativeLayout generalRelative = (RelativeLayout) findViewById(R.id.general_login_relative);
        // Each view is unbound before its drawable reference is set to null, one level only. The
        // recursive release is left to onDestroy.
        MemoryReleaseUtils.unbindDrawablesNotRecursive(generalRelative);
        generalRelative.setBackgroundDrawable(null);
        //Configure tutorial button drawabels:
        ImageButton tutorialButton = (ImageButton) findViewById(R.id.tutorialButton);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(tutorialButton);
        tutorialButton.setImageDrawable(null);
        //Configure facebook button drawabels:
        ImageButton facebookButton = (ImageButton) findViewById(R.id.facebookButton);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(facebookButton);
        facebookButton.setImageDrawable(null);
        //Configure mail button drawabels:
        ImageButton mailButton = (ImageButton) findViewById(R.id.mailButton);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(mailButton);
        mailButton.setImageDrawable(null);
        //Configure no register button drawabels:
        ImageButton noRegisterButton = (ImageButton) findViewById(R.id.noRegisterButton);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(noRegisterButton);
        noRegisterButton.setImageDrawable(null);
        //Configure no register box:
        RelativeLayout noRegisterBox = (RelativeLayout) findViewById(R.id.no_register_box);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(noRegisterBox);
        noRegisterBox.setBackgroundDrawable(null);
        //Configurate no register continue layout:
        RelativeLayout continueLayout = (RelativeLayout) findViewById(R.id.continue_layout);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(continueLayout);
        continueLayout.setBackgroundDrawable(null);
    }
    //------------------------------------------------------------------

    //------------------------------------FUNCTIONALITY FOR USER EMAIL LOGIN-----------
    private void loginUserEmail(){
        //Navegaremos hacia la pantalla login_user:
        Intent myIntent = new Intent(this, LoginUserActivity.class);
        // Request code 7 is matched in onActivityResult, so this screen closes when the email flow
        // returns 5.
        startActivityForResult(myIntent, 7);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    private void helpButtonPressed(){
        //Navegaremos hacia la pantalla de help:
        Intent myIntent = new Intent(this, TutorialActivity.class);
        // The tutorial is started without a result, so closing it never finishes this screen.
        startActivity(myIntent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    /**
     * Shows the dim layer behind the training alert. The view is made visible before the fade
     * starts, since an animation on a gone view is not drawn.
     */
    private void loadBackgroundView(){
        //Extraemos la vista que contiene el fondo oscuro:
        FrameLayout frameLayoutBackground = (FrameLayout) findViewById(R.id.background_pop_up_view);
        //La preparamos para que pueda ser vista:
        frameLayoutBackground.setVisibility(View.VISIBLE);

        //Cargamos el framelayout con el fade in al 50%:
        Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_in_half);
        // setFillAfter keeps the end state of the fade. Without it the view jumps back to how it
        // looked before the animation.
        fadeInAnimation.setFillAfter(true);
        frameLayoutBackground.startAnimation(fadeInAnimation);
    }

    /**
     * Hides the dim layer. Its callers also remove the training alert, so the two always disappear
     * together.
     */
    private void hideBackgroundView(){
        //Extraemos la vista que contiene el fondo oscuro:
        final FrameLayout frameLayoutBackground = (FrameLayout) findViewById(R.id.background_pop_up_view);
        //Escondemos la vista de manera efectiva:
        frameLayoutBackground.setVisibility(View.GONE);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_out);
        frameLayoutBackground.startAnimation(fadeOutAnimation);
    }

    /**
     * The user is marked as training before HomeActivity starts. Request code 4 lets a result of 5
     * from HomeActivity close this screen.
     */
    private void continueWithoutLogin(){
        //Entramos como modo entrenamiento:
        UserDAO.getInstance(mContext).markUserAsTrainingLogged(mContext);
        //Lanzamos la pantalla principal:
        Intent myIntent = new Intent(this, HomeActivity.class);
        // Every launch of HomeActivity from the login screens sends the same "calling-activity"
        // value, 1001.
        myIntent.putExtra("calling-activity", 1001);
        startActivityForResult(myIntent, 4);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    /**
     * Shows the training alert. Visibility is set first so the slide-in animation is drawn.
     */
    private void loadTrainingModeAlert(){
        //Extraemos la vista del relativeContinueTraining:
        RelativeLayout trainingAlert = (RelativeLayout) findViewById(R.id.no_register_alert_layout);
        //Preparamos la vista:
        trainingAlert.setVisibility(View.VISIBLE);
        //Cargamos el slide in de la vista:
        Animation slideInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_up);
        trainingAlert.startAnimation(slideInAnimation);
    }

    /**
     * Removes the training alert. It is called together with hideBackgroundView on every dismiss
     * path.
     */
    private void removeTrainingModeAlert(){
        //Extraemos la vista del relativeContinueTraining:
        RelativeLayout trainingAlert = (RelativeLayout) findViewById(R.id.no_register_alert_layout);
        //Preparamos la vista de desaparición:
        trainingAlert.setVisibility(View.GONE);
        //Lanzamos la animación de slide out:
        Animation slideOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_up);
        trainingAlert.startAnimation(slideOutAnimation);

    }
    //-----------------------------------------------------------------------------------

    //--------------------------------- FACEBOOK STUFF ----------------------------------
    /**
     * This functions makes the Facebook login request:
     */
    private void loginFacebook(){
        //Configuramos el listener:
        FacebookDAO.getInstance(this.mContext).addListener(this);
        //Lanzamos el intento de Login:
        FacebookDAO.getInstance(this.mContext).makeLoginFacebookRequest(mContext);
    }

    /**
     * needToWait adds this activity as listener, so onChangedSessionState can launch HomeActivity
     * once the session opens. Pass false when the caller already launches HomeActivity itself.
     */
    private void initFacebook(Bundle savedInstanceState, boolean needToWait){
        if(needToWait){
            FacebookDAO.getInstance(mContext).addListener(this);
        }
        //Iniciamos el estado Facebook:
        FacebookDAO.getInstance(mContext).initFacebookState(savedInstanceState, mContext);
    }
    //------------------------------------------------------------------------------------

    //---------------------------------  USER STUFF  ----------------------------------
    /**
     * Esta función revisa si hay usuario logeado o no.
     *
     * @return true si hay usuario conectado, y false si no hay ningún usuario conectado (o ningún
     * usuario que necesite continuar el login asíncronamente)
     */
    private boolean checkUserLogin(Bundle savedInstanceState){
        // Returns true when a stored session exists, email or Facebook, and HomeActivity has
        // already been started. An email user is updated with the stored user id and device id
        // first. A Facebook user gets its session restarted without a listener.
        boolean userLogged;
        if(UserDAO.getInstance(mContext).isUserLogged()){
            //COMPROBAMOS SI ES EMAIL O NO:
            if(UserDAO.getInstance(mContext).checkEmailSession()){
                //Es un usuario EMAIL y lo tenemos que actualizar:
                String userId = UserDAO.getInstance(mContext).getCurrentUserId(this);
                String deviceId = UserDAO.getInstance(mContext).getStoredDeviceId(this);
                UserDAO.getInstance(mContext).updateASTrivialUserWithEmailUser(userId, deviceId, this);
            }else{
                //Es un usuario FACEBOOK y necesitamos re iniciar facebook:
                initFacebook(savedInstanceState, false);
            }
            //Lanzamos HomeActivity para que cargue el juego:
            Intent myIntent = new Intent(this, HomeActivity.class);
            myIntent.putExtra("calling-activity", 1001);
            startActivityForResult(myIntent, 4);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            userLogged = true;
        }else{
            //Enviamos el omniture:
            OmnitureDAO.sendStatistics(getApplication(),
                    getString(R.string.omniture_sec_login),
                    getString(R.string.omniture_sec_portada),
                    null,
                    null,
                    getString(R.string.omniture_login),
                    null,
                    null);
            // The login screen statistic is sent only when no user is logged, that is, when this
            // screen stays on display.
            userLogged = false;
        }
        return userLogged;
    }
    //-------------------------------------------------------------------------------------

    /******************************************************
     * 												      *
     * 		    FacebookDAO.FacebookDAOListener 		  *
     * 												      *
     ******************************************************/

    @Override
    public void onChangedSessionState(Session currentSession) {
        //Cambio de estado de la sesión:
        if(currentSession.isOpened()){
            //Borramos el listener:
            FacebookDAO.getInstance(this.mContext).removeListener(this);
            //Comprobamos si podemos enviar una llamada a la pantalla principal o no:
            if(!UserDAO.getInstance(mContext).checkEmailSession() && !UserDAO.getInstance(mContext).isUserTrainingLogged()){
                //El usuario está logeado y es FACEBOOK:
                UserDAO.getInstance(mContext).markUserAsFacebookLogged(mContext);
                //Ahora enviamos la pantalla principal:
                Intent myIntent = new Intent(this, HomeActivity.class);
                // Only an opened session acts here; other states leave the listener in place. The
                // listener is removed first so a later state change cannot launch HomeActivity
                // again. A logged email or training user is not replaced by the Facebook login.
                myIntent.putExtra("calling-activity", 1001);
                startActivityForResult(myIntent, 4);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        }
    }
}

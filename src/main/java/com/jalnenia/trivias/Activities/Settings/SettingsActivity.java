/*
 * Shows the game's settings menu: navigation to the user's question packs, ranking, tutorial and
 * use conditions, a sound toggle, and, when a user is logged in, their points, photo, name and a
 * logout option. The two flags coordinate the shared menu music across screens: every in-app
 * navigation clears goToBackground before leaving, so onPause keeps the music playing, while
 * onResume re-arms it. Button backgrounds are attached in onStart and removed in onStop, so they
 * only hold memory while the screen is visible. Logout clears the Facebook and app sessions, swaps
 * the stored goods, and finishes with a result code for the caller.
 */
package com.jalnenia.trivias.Activities.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.jalnenia.trivias.Activities.Login.UseConditionsActivity;
import com.jalnenia.trivias.Activities.PackageSelection.PackageSelectionActivity;
import com.jalnenia.trivias.Activities.Ranking.RankingActivity;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.DAO.Reader.Settings.SettingsDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

public class SettingsActivity extends Activity {
	
	/**
	 * Holds this activity itself; the anonymous listeners and the DAO singletons receive it as
	 * their context.
	 */
	private Context mContext;
	/**
	 * False only until the first onResume after creation, so the first display does not start the
	 * menu music; every later resume restarts it.
	 */
	public boolean isFromBackground = false;
	/**
	 * When true, onPause stops the menu music; navigation methods set it to false just before
	 * leaving so the music continues into the next screen.
	 */
	public boolean goToBackground = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        mContext = this;
        
        // Runs once per creation, so the login-dependent views and the sound icon reflect the
        // state at creation time and are not refreshed on resume.
        configureView();
        
    }
	
	public void onBackPressed() {
    	
		super.onBackPressed();
    	// The reverse of the push_right_in/push_left_out transition used when opening screens from
    	// here.
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    	// Cleared after finishing so the pause that follows this back navigation leaves the music
    	// playing for the previous screen.
    	goToBackground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Facebook SDK install publishing, repeated on every resume.
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");

		// Example: create, then resume → flag becomes true, no music call; open the tutorial and
		// come back → resume plays the music, which a stop in onPause may have ended.
		if(isFromBackground)
			SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
		else
			isFromBackground = true;

		// Re-armed so that a pause not caused by one of this screen's navigations, such as leaving
		// the app, stops the music.
		goToBackground = true;
		
		 // Reports the settings section to Omniture using the cover and login strings; the null
		 // arguments are unused slots.
		 OmnitureDAO.sendStatistics(this.getApplication(),
				 	this.getString(R.string.omniture_sec_configuracion),
					this.getString(R.string.omniture_sec_portada), 
					null, null, this.getString(R.string.omniture_login),null,null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(goToBackground)
			SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
	}
	
    @Override
	protected void onStart() {
        super.onStart();
        // Backgrounds must be set again on every start because onStop strips them.
        enableDrawables();
    }
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    // Releases the button and top bar backgrounds while the screen is hidden; onStart restores
	    // them.
	    disableDrawables();
	    
	    System.gc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	    // Unbinds the whole layout tree at destruction, unlike the per-view, non-recursive release
	    // in disableDrawables.
	    RelativeLayout general_settings_layout =  (RelativeLayout)findViewById(R.id.general_settings_layout);
	    MemoryReleaseUtils.unbindDrawables(general_settings_layout);
	    System.gc();
	}
	
	private void configureView(){
		
		Button backButton = (Button)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click sound plays, then the same path as the hardware back key runs,
                // including clearing goToBackground.
                SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);               
                onBackPressed();
            }
        });
		
		Button myQuestionsButton = (Button)findViewById(R.id.myQuestionsButton);
		// Applies the custom font named by this string; the other menu buttons use the same one.
		FontUtils.setCustomfont(mContext, myQuestionsButton, "hel_bdcn");
        myQuestionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);               
               myQuestionsButtonPressed();
            }
        });
        
        Button rankingButton = (Button)findViewById(R.id.rankingButton);
        FontUtils.setCustomfont(mContext, rankingButton, "hel_bdcn");
        rankingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);               
               rankingButtonPressed();
            }
        });
        
        Button soundButton = (Button)findViewById(R.id.soundButton);
        FontUtils.setCustomfont(mContext, soundButton, "hel_bdcn");
        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);               
               soundButtonPressed();
            }
        }); 
        
        Button helpButton = (Button)findViewById(R.id.helpButton);
        FontUtils.setCustomfont(mContext, helpButton, "hel_bdcn");
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);               
               helpButtonPressed();
               
               // Sent after helpButtonPressed has called startActivity; the new screen only
               // appears later, so this statistic is still sent from here.
               OmnitureDAO.sendStatistics(SettingsActivity.this.getApplication(),
                   	SettingsActivity.this.getString(R.string.omniture_sec_configuracion),
                   	SettingsActivity.this.getString(R.string.omniture_sec_ayuda), 
 						null, null, null,null,null);
            }
        }); 
        
        Button aboutButton = (Button)findViewById(R.id.aboutButton);
        FontUtils.setCustomfont(mContext, aboutButton, "hel_bdcn");
        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);               
               aboutButtonPressed();
               
               OmnitureDAO.sendStatistics(SettingsActivity.this.getApplication(),
                   	SettingsActivity.this.getString(R.string.omniture_sec_configuracion),
                   	SettingsActivity.this.getString(R.string.omniture_sec_acerca_de), 
 						null, null, null,null,null);
            }
        }); 
        
       
        
        // The icon reflects the persisted sound preference; soundButtonPressed keeps it in sync
        // after each toggle.
        ImageView imageSound = (ImageView)findViewById(R.id.imagesound);
        if (SettingsDAO.getInstance(mContext).isSoundEnabled(this)) 
			imageSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_on_completo));
		else 
			imageSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_off_completo));
	
        boolean userLogged = UserDAO.getInstance(mContext).isUserLogged();
        
        // Logged-out views use INVISIBLE, so they keep their layout space and the rest of the
        // screen does not shift.
        if(!userLogged){
        	TextView userNameTextField = (TextView)findViewById(R.id.userNameTextField);
            userNameTextField.setVisibility(View.INVISIBLE);
            
            TextView pointsTextField = (TextView)findViewById(R.id.pointsTextField);
            pointsTextField.setVisibility(View.INVISIBLE);
            
            Button logoutButton = (Button)findViewById(R.id.logoutButton);
            logoutButton.setVisibility(View.INVISIBLE);
            
            RelativeLayout playerPhotoView = (RelativeLayout)findViewById(R.id.playerPhotoView);
            playerPhotoView.setVisibility(View.INVISIBLE);
            
        }
        else{
        	
        	TextView userNameTextField = (TextView)findViewById(R.id.userNameTextField);
            userNameTextField.setVisibility(View.VISIBLE);
            
            TextView pointsTextField = (TextView)findViewById(R.id.pointsTextField);
            pointsTextField.setVisibility(View.VISIBLE);
            
            Button logoutButton = (Button)findViewById(R.id.logoutButton);
            logoutButton.setVisibility(View.VISIBLE);
            
            RelativeLayout playerPhotoView = (RelativeLayout)findViewById(R.id.playerPhotoView);
            playerPhotoView.setVisibility(View.VISIBLE);
            
            // The logout listener is attached only in this branch; for logged-out users the button
            // is invisible and has no handler.
            logoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                   SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);               
                   logoutButtonPressed();
                }
            });
            
            // Fills the views just made visible; for a training login it hides them again with
            // GONE.
            configurePersonalInformation();
        }
        
	}
	
	/**
	 * Configura la informacion correspondiente al jugador
	 */
	private void configurePersonalInformation(){
		
		// Reached from configureView only after isUserLogged returned true, so the else branch is
		// what a training login gets.
		if(!UserDAO.getInstance(mContext).isUserTrainingLogged() && UserDAO.getInstance(mContext).isUserLogged()){
	        
	        TextView pointsTextView = (TextView)findViewById(R.id.pointsTextField);
	        FontUtils.setCustomfont(mContext, pointsTextView, "ds-digib");
	        // Points come from GoodsDAO and are shown as a plain integer string.
	        pointsTextView.setText(String.valueOf(GoodsDAO.getInstance(mContext).getUserPoints()));
	        
	        //Foto
	        ImageView playerPhoto = (ImageView)findViewById(R.id.playerPhoto);
	        // An email session always shows the fixed unknown-player drawable; otherwise the
	        // Facebook picture URL is loaded asynchronously with that drawable and a mask drawable
	        // passed in.
	        if(UserDAO.getInstance(mContext).checkEmailSession())
	        	playerPhoto.setImageResource(R.drawable.jugadordesconocido);
	        else{
	        	ImageLoader imageLoader = new ImageLoader(mContext);
	            imageLoader.DisplayImageWithMask(FacebookDAO.getInstance(mContext).getCurrentUserPictureUrl(), playerPhoto, R.drawable.jugadordesconocido, R.drawable.mascarajugador02);
	        }
	
	        
	        //Nombre
	        TextView userNameTextField = (TextView)findViewById(R.id.userNameTextField);
	        FontUtils.setCustomfont(mContext, userNameTextField, "hel_bdcn");
	        
	        UserASTrivial user = UserDAO.getInstance(mContext).getCurrentUser();
			// The name is set only when a current user with a non-null id exists; otherwise the
			// field keeps its layout text.
			if (user != null && user.getIdUser() != null)
				userNameTextField.setText(UserDAO.getInstance(mContext).getCurrentUser().getNameUser());
	
		}
		else{
			//Puntos del usuario
	        TextView pointsTextView = (TextView)findViewById(R.id.pointsTextField);
	        // GONE, unlike the INVISIBLE used for logged-out users, removes these views from the
	        // layout.
	        pointsTextView.setVisibility(View.GONE);
	        
	        TextView userNameTextField = (TextView)findViewById(R.id.userNameTextField);
	        userNameTextField.setVisibility(View.GONE);
	        
	        ImageView playerPhoto = (ImageView)findViewById(R.id.playerPhoto);
	        playerPhoto.setVisibility(View.GONE);
	        
	        // The photo border is hidden only here; the logged-out branch hides the enclosing
	        // playerPhotoView instead.
	        ImageView playerBorder = (ImageView)findViewById(R.id.playerPhotoBorder);
	        playerBorder.setVisibility(View.GONE);
	        
	        Button logoutButton = (Button)findViewById(R.id.logoutButton);
            logoutButton.setVisibility(View.GONE);
            
		}
	}
	
	/**
	 * Habilita los recursos dibujables de la vista
	 */
    @SuppressWarnings("deprecation")
	private void enableDrawables(){
		
		RelativeLayout topBarLayout = (RelativeLayout)findViewById(R.id.topBarLayout);
		// A fresh drawable is loaded on each start because disableDrawables nulls the previous
		// one.
		topBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.cabecera_pregunta_1player));
		
		Button myQuestionsButton = (Button)findViewById(R.id.myQuestionsButton);
		myQuestionsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_questions_button));
		
		Button rankingButton = (Button)findViewById(R.id.rankingButton);
		rankingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ranking_button));
		
		Button soundButton = (Button)findViewById(R.id.soundButton);
		soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.sound_button));
		
		Button helpButton = (Button)findViewById(R.id.helpButton);
		helpButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.help_button));
		
		Button aboutButton = (Button)findViewById(R.id.aboutButton);
		aboutButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.about_button));
    }
    
	/**
	 * Desabilita los recursos dibujables de la vista
	 */
    private void disableDrawables() {
            
    	RelativeLayout topBarLayout = (RelativeLayout)findViewById(R.id.topBarLayout);
    	// Child drawables are unbound before the background is cleared, so nothing on the view
    	// keeps a reference.
    	MemoryReleaseUtils.unbindDrawablesNotRecursive(topBarLayout);
    	topBarLayout.setBackgroundDrawable(null);
    	
    	Button myQuestionsButton = (Button)findViewById(R.id.myQuestionsButton);
    	MemoryReleaseUtils.unbindDrawablesNotRecursive(myQuestionsButton);
    	myQuestionsButton.setBackgroundDrawable(null);
    	
    	Button rankingButton = (Button)findViewById(R.id.rankingButton);
    	MemoryReleaseUtils.unbindDrawablesNotRecursive(rankingButton);
    	rankingButton.setBackgroundDrawable(null);
    	
    	Button soundButton = (Button)findViewById(R.id.soundButton);
    	MemoryReleaseUtils.unbindDrawablesNotRecursive(soundButton);
    	soundButton.setBackgroundDrawable(null);
    	
    	Button helpButton = (Button)findViewById(R.id.helpButton);
    	MemoryReleaseUtils.unbindDrawablesNotRecursive(helpButton);
    	helpButton.setBackgroundDrawable(null);
    	
    	Button aboutButton = (Button)findViewById(R.id.aboutButton);
    	MemoryReleaseUtils.unbindDrawablesNotRecursive(aboutButton);
    	aboutButton.setBackgroundDrawable(null);
    }
    
    /**
     * Muestra popup de cerrar session
     */
    private void logoutButtonPressed(){
    	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(R.string.close_session_title);
		// The confirmation dialog offers Yes and No; only Yes acts.
		alertDialogBuilder.setMessage(R.string.close_session_text).setIcon(R.drawable.ic_launcher);
		
		//Si
		alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				// The music is stopped before logging out because the screen finishes right after.
				SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
				logoutSession();
			}
	
		});
		
		//No
		alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			// No only closes the dialog; the session is untouched.
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
    
    /**
     * Action to pass to Pack Selection View
     */
	private void myQuestionsButtonPressed() {
		
		Intent myIntent = new Intent(this, PackageSelectionActivity.class);
		//Llamada cuanto tenemos que sacar los packetes de un usuario concreto.
		myIntent.putExtra("isShowingUserPackages", true);
		// Cleared before startActivity so the resulting onPause keeps the music playing.
		goToBackground = false;
		startActivity(myIntent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		
	}
	
	/**
     * Action to pass to Ranking View
     */
	private void rankingButtonPressed() {
		
		// In training mode there is no ranking: an error alert is shown and the user stays on this
		// screen.
		boolean trainingMode = UserDAO.getInstance(mContext).isTrainingMode();
		if(trainingMode){
			//Avisamos de que no tenemos rankings
			AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.ranking_not_available_without_session), this);
		}
		else{
			//Pasamos a la pantalla de ranking
			Intent myIntent = new Intent(this, RankingActivity.class);
			// Marks that the ranking screen was opened from settings.
			myIntent.putExtra("comesFromSettings", true);
			goToBackground = false;
			startActivity(myIntent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
		
	}
	
    /**
     * Toggles the sound setting
     */
	private void soundButtonPressed() {
        
		ImageView imageSound = (ImageView)findViewById(R.id.imagesound);
        // Toggles against the persisted value, not the icon. Example: sound enabled → saved as
        // false, music stopped, off icon shown.
        if (SettingsDAO.getInstance(mContext).isSoundEnabled(this)) {
        	
        	SettingsDAO.getInstance(mContext).setSound(false, this);
        	SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
        	imageSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_off_completo));
        	
        }
		else {
			
			SettingsDAO.getInstance(mContext).setSound(true, this);
			// Enabling starts the menu music immediately instead of waiting for the next resume.
			SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);				
			imageSound.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_on_completo));
		}			
	}
	
    /**
     * Action to pass to Tutorial View
     */
	private void helpButtonPressed() {
        
		Intent myIntent = new Intent(this, TutorialActivity.class);
		goToBackground = false;
		startActivity(myIntent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);		
	}
	
    /**
     * Action to pass to Use Conditions View
     */
	private void aboutButtonPressed() {
        
		Intent myIntent = new Intent(this, UseConditionsActivity.class);
		// Asks the use conditions screen to show its ad banner.
		myIntent.putExtra("showAdBanner", true); //Mostramos la publicidad
		goToBackground = false;
		startActivity(myIntent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);		
	}
	
	/**
	 * Cierra sessión
	 */
	private void logoutSession() {
		
		//Logout de Facebook
		if(UserDAO.getInstance(mContext).checkFacebookSession(this)){
			// Facebook logout is requested only when a Facebook session exists; email sessions
			// skip it.
			FacebookDAO.getInstance(mContext).makeLogoutFacebookRequest();
		}
				
		//Marcamos al usuario como no autentificado
		UserDAO.getInstance(mContext).markUserAsNotLogged(this);
				
		// The current goods are saved with flag false before the goods are reloaded from local
		// storage with flag true; swapping the calls would save the reloaded goods instead of the
		// user's.
		GoodsDAO.getInstance(mContext).saveGoodsToUserDefaults(false, mContext);
        GoodsDAO.getInstance(mContext).restoreUserGoodsFromLocal(true, mContext);
		
		//Cerramos la actividad
		setResult(4);
		finish();
		// The same backward transition as onBackPressed.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    	
	}
}

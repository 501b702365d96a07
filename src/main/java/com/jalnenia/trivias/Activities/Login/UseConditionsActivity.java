package com.jalnenia.trivias.Activities.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Settings;
import com.prisadigital.realmedia.adlib.AdView;
import com.prisadigital.realmedia.adlib.InterstitialAd;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.R;

/**
 * Clase que se ocupa de la vista que muestra los términos y condiciones del login
 *
 */
public class UseConditionsActivity extends Activity implements InterstitialAd.InterstitialAdViewListener {
	
	private Context mContext;
	
	/* Interstitial Ad */
	protected InterstitialAd adInterstitial;
	protected AdView adViewBanner;
		
	/* Boolean para marcar si el interstitial ya se mostro */
	protected boolean interstitialShown = false;
	/* Bandera para recargar todo */
	protected boolean needReloadAllAd = false;
		
	/* Bandera para marcar cuando la app se va a background o no */
	private boolean isFromBackground = false;
	/* Bandera para marcar cuando la app puede ir a background o no */
	private boolean goToBackground = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Same layout as the privacy screen, filled here with the use conditions text.
		setContentView(R.layout.use_conditions);
        mContext = this;
        configureView();
        
        // Inicializamos el interstitial solo si el usuario
        // esta logueado
        if (UserDAO.getInstance(mContext).isUserLogged()) {
        	// The interstitial starts another activity, which pauses this one. Clearing the flag
        	// keeps onPause from stopping the menu music while the ad is shown.
        	goToBackground = false;
			showInterstitial();
        }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
    protected void onPause() {
        super.onPause();
        
        // Paramos la música de menú si el usuario está logueado y la
        // app puede ir a background
    	if (UserDAO.getInstance(mContext).isUserLogged() && goToBackground) {
    		// Stops the music only for a logged-in user and only when the pause is not caused by
    		// going back or by the interstitial.
    		SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
    	}
    }
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
		// The first resume after creation only sets the flag, so music is restarted only when
		// coming back to this screen later.
		if (UserDAO.getInstance(mContext).isUserLogged() && isFromBackground) {
			SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
		} else {
			isFromBackground = true;
		}
		// Reset on every resume so a plain pause, such as leaving the app, stops the music.
		goToBackground = true;
	}
	
	// sobreescribimos el metodo onBackPressed de la clase Activity
	// para añadir la animación de salida
	@Override
	public void onBackPressed() {
	   super.onBackPressed();
	   overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	   // Set before the onPause that follows finishing, so going back to the previous screen keeps
	   // the menu music playing.
	   goToBackground = false;
	}
	
	/**
	 * Se configuran las vistas para realizar
	 * su inicialización
	 */
	private void configureView() {
			
		ImageButton backButton = (ImageButton) this.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				onBackPressed();
			}
		});
		
		TextView textuseConditions = (TextView) findViewById(R.id.textViewConditions);
		textuseConditions.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		textuseConditions.setText(getResources().getString(R.string.use_conditions));
	
		//Listeners de click en el logo 
		ImageView imageAs = (ImageView) this.findViewById(R.id.asLogo);
		imageAs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				Uri uri = Uri.parse("http://www.sports-daily.example"); 
				Intent it  = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(it);
			}
		});
		
		ImageView image4andgo = (ImageView) this.findViewById(R.id.andgoLogo);
		image4andgo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				Uri uri = Uri.parse("http://www.studio-dev.example"); 
				Intent it  = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(it);
			}
		});
	}
    
	protected void showBanner() {
    }
    
    /**
	 * Se muestra el interstitial
	 */
    public void showInterstitial() {
		
        // Creamos el interstitial que queremos mostrar proporcionándole un contexto,
		// una cadena que identifique la sección y el formato del mismo.
		String sectionAd = "YOUR_AD_NETWORK_ID/trivias_app/android/acerca_de";
		// The format string gives the ad size as width x height in the form "320x480". The ad only
		// shows if onAdRetrieved fires; onAdNotFound leaves interstitialShown false.
		adInterstitial = new InterstitialAd(this, sectionAd, "320x480");
		
		// Asignamos el listener para saber cuándo se reciben los eventos del interstitial.
		adInterstitial.setAdViewListener(this);

		// Solicitamos el acceso al anuncio
		adInterstitial.retrieveAd();
	}
	
	/**
	 * AdInterstitial delegates
	 */
	
	/**
	 * Permite saber cuándo se recibe el AdRetrieved por parte del adInterstitial
	 */
	@Override
	public void onAdRetrieved(Intent intent) {
		// Una vez recibido el AdRetrieved, podemos mostrar el interstitial.
		// De no recibirse, no se mostrará y no hará falta quitarlo
		if (adInterstitial != null) { 
			// Keeps onPause from stopping the menu music while the ad is shown.
			goToBackground = false;
			// Ejecutamos el intent de forma normal
			startActivity(intent);
			// Marcamos el interstitial para ser mostrado
			interstitialShown = true;
		}
	}
	
	/**
	 * Permite saber cuándo se recibe AdNotFound por parte del adInterstitial
	 */
	@Override
	public void onAdNotFound() {
		// En caso de no recibir el AdRetrieved, marcaremos el interstitial
		// para no ser mostrado
		interstitialShown = false;
	}

}

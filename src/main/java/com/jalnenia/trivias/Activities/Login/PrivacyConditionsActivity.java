/*
 * Shows the privacy conditions text in a scrollable view, with a back button and two logos that
 * open web pages in another app. Every click handler plays the menu button sound before acting,
 * and every exit, by button or back key, goes through onBackPressed to get the push animation.
 */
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
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.R;

/**
 * Clase que se ocupa de la vista que muestra las condiciones de privacidad
 *
 */
public class PrivacyConditionsActivity extends Activity {
	
	/**
	 * Keeps this activity so the anonymous listeners can pass it to SoundDAO when they are
	 * clicked.
	 */
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_conditions);
        mContext = this;
        configureView();	
	}
	
	// sobreescribimos el metodo onBackPressed de la clase Activity
	// para añadir la animación de salida
	@Override
	public void onBackPressed() {
	   super.onBackPressed();
	   // Set right after super.onBackPressed finishes the activity, so the exit uses the push
	   // animation instead of the default transition.
	   overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first one.
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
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
				// Going through onBackPressed gives this button the same exit animation as the
				// hardware back key.
				onBackPressed();
			}
		});
		
		TextView textuseConditions = (TextView) findViewById(R.id.textViewConditions);
		// Lets the TextView scroll the long conditions text itself, without a surrounding
		// ScrollView.
		textuseConditions.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		textuseConditions.setText(getResources().getString(R.string.privacy_conditions));
	
		//Listeners de click en el logo 
		ImageView imageAs = (ImageView) this.findViewById(R.id.asLogo);
		imageAs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				Uri uri = Uri.parse("http://www.sports-daily.example"); 
				// ACTION_VIEW on an http URI hands the page to whatever app is registered to view
				// it.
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
	
}

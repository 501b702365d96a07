package com.jalnenia.trivias.Activities.Login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.Fragments.Home.LoadingFragment;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.MailUtils;
import com.jalnenia.trivias.Utils.Reachability;
import com.jalnenia.trivias.Utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Clase que se ocupa de la vista en la que se registra un usuario
 *
 */
public class RegisterUserActivity extends FragmentActivity implements UserDAO.UserDAORegisterUserListener {

	/**
	 * Keeps the calling activity for singleton DAOs and dialogs; set in onCreate before any
	 * listener can run.
	 */
	private Context mContext;
	/**
	 * Filled once by createCountriesDialog. Its indices are the dialog item positions, so
	 * updateCountry relies on the order never changing after the dialog is built.
	 */
	private ArrayList<String> countries;
	/* Dialogo para mostrar los paises */
	AlertDialog alertCountries = null;
	
	/* Interruptor para aceptar o no los terminos y condiciones */
	private boolean conditionsEnabled = false;
	private boolean infoEnabled = false;
	
	/* Fragmento con la imagen de cargando */
	private LoadingFragment loadingFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
        mContext = this;
        configureView();
        configureLoadingView();
	}
	
	// sobreescribimos el metodo onBackPressed de la clase Activity
	// para añadir la animación de salida
	@Override
	public void onBackPressed() {
	   super.onBackPressed();
	   overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A registration still pending must not answer a destroyed screen.
		UserDAO.getInstance(mContext).removeRegisterUserListener(this);
	}
	
	/**
	 * Se configuran las vistas para realizar
	 * su inicialización
	 */
	private void configureView() {
		
		TextView textCountry = (TextView) findViewById(R.id.registerCountryEditText);
		// The shown text is "hint  |  value". registerUser strips exactly this prefix with the
		// two-space separator to recover the country, so both places must use the same format.
		textCountry.setText(getResources().getText(R.string.register_country_hint)
							+ "  |  "
							+ getResources().getString(R.string.default_country_picker_value));
		
		/* Creamos el dialogo para mostrar el listado de paises */
		createCountriesDialog();
		
		// alertCountries was created just above, so it is never null by the time this listener
		// fires.
		textCountry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				//Mostramos el dialogo de paises 
				alertCountries.show();
				
			}
		});
		
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				onBackPressed();
			}
		});
		
		ImageButton newUserButton = (ImageButton) findViewById(R.id.newUserButton);
		newUserButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				registerUser();
			}
		});
		
		ImageView infoButton = (ImageView) findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				ImageView imageInfo = (ImageView) v;
				// Toggles the email help. It shares errorView with validation errors, so hiding it
				// also hides any error on screen.
				if (infoEnabled) {
					infoEnabled = false;
					imageInfo.setBackgroundResource(R.drawable.btn_info_off);
					hideEmailInfoMessage();
				}
				else {
					infoEnabled = true;
					imageInfo.setBackgroundResource(R.drawable.btn_info_on);
					showEmailInfoMessage();
				}
			}
		});
		
		configureConditionsLayout();
	}
	
	/**
	 * Se crea el dialogo para que el usuario pueda elegir un pais
	 * de la lista de paises
	 */
	private void createCountriesDialog() {
		
		Locale[] locales = Locale.getAvailableLocales();
		countries = new ArrayList<String>();
		for (Locale locale : locales) {
			String country = locale.getDisplayCountry();
			// Locales without a country give an empty display name and are skipped. Several
			// locales can share one country, so duplicates are skipped too: two locales for the
			// same country add it only once.
			if (country.trim().length()>0 && !countries.contains(country)) {
				countries.add(country);
			}
		}
		// Plain String ordering, not locale collation, so accented or lower case names may sort
		// after unaccented ones.
		Collections.sort(countries);
		
		 /*create a dialog with the countries list */
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(getString(R.string.country_picker_title));

       // The adapter is backed by the same countries list, so a clicked position maps straight to
       // countries.get(item).
       ListAdapter adapter = new ArrayAdapter<String>(getApplicationContext(),
           R.layout.country_item, countries) {
           
       	// recuperamos el layout de las opciones que hemos creado de forma personalizada
       	@Override
       	public View getView(int position, View convertView, ViewGroup parent) {
           // Recycles convertView when the list offers one and inflates a new row only when it is
           // null.
           View v = convertView;
           if (v == null) {
               LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = vi.inflate(R.layout.country_item, null);
           }
           // seleccionamos el textView del layout donde añadimos el nombre del país y lo recuperamos
           TextView textName = (TextView) v.findViewById(R.id.text);
           textName.setText(countries.get(position));

           return v;
		}
       };
       
       builder.setAdapter(adapter, new 
               DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int item) 
        {
        	// item is the position in the sorted countries list.
        	updateCountry(item);
        }});
       
       alertCountries = builder.create();
       
	}
	
	/**
	 * Se configura la zona de de los terminos y condiciones
	 */
	private void configureConditionsLayout() {
		
		RelativeLayout condtitionsLayout = (RelativeLayout) findViewById(R.id.conditions_layout);
		condtitionsLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				RelativeLayout relativeConditions = (RelativeLayout) view;
				// conditionsEnabled is the only thing fieldsValidation checks for the terms; the
				// background just mirrors its state.
				if (conditionsEnabled) {
					conditionsEnabled = false;
					relativeConditions.setBackgroundResource(R.drawable.caja_advertencia02);
				}
				else {
					conditionsEnabled = true;
					relativeConditions.setBackgroundResource(R.drawable.caja_advertencia02b);
				}
			}
		});
		
		TextView conditionsWebView = (TextView) findViewById(R.id.textConditions);
		// Needed for the anchors below to respond to taps. A tap opens a view intent on the link's
		// URI, which uses the useConditions and privacyConditions schemes.
		conditionsWebView.setMovementMethod(LinkMovementMethod.getInstance());
		
		String htmlString =				"<font color=\"black\">"
										+ getResources().getString(R.string.conditions_1)
										+ "</font>"
										+ " "
										+ "<a href=\"useConditions://www.test.com\"><b><font color=\"blue\">"
										+ getResources().getString(R.string.conditions_2)
										+ "</font></b></a>"
										+ " "
										+ "<font color=\"black\">"
										+ getResources().getString(R.string.conditions_3)
										+ "</font>"
										+ " "
										+ "<a href=\"privacyConditions://www.test.com\"><b><font color=\"blue\">"
										+ getResources().getString(R.string.conditions_4)
										+ "</font></b></a>";
		
		conditionsWebView.setText(Html.fromHtml(htmlString));
		
	}
	
	/**
	 * Se actualiza en pantalla el pais escogido
	 * por el usuario
	 * 
	 * @param item El pais escogido
	 */
	private void updateCountry(int item) {
		
		 TextView textCountry = (TextView) findViewById(R.id.registerCountryEditText);
		 // Same "hint  |  value" format as configureView, so registerUser can strip the prefix.
		 textCountry.setText(getResources().getText(R.string.register_country_hint)
								 + "  |  "
								 + countries.get(item));
	}
	
	/**
	 * Me registro mediante mi propia API
	 */
	public void registerUser() {
	   
		// Offline users get an alert, and nothing is validated or sent.
		if (!Reachability.isOnline(mContext)) AlertUtils.showNoInternetAlertView(this);
		else {
			
			EditText newUserEditText = (EditText) this.findViewById(R.id.newUserEditText);
			EditText passEditText = (EditText) this.findViewById(R.id.registerPasswordEditText);
			EditText emailEditText = (EditText) this.findViewById(R.id.registerEmailEditText);
			TextView countryTextView = (TextView) this.findViewById(R.id.registerCountryEditText);
			
			// On failure fieldsValidation has already shown the error, so no request is made and
			// the loading view stays hidden.
			if(fieldsValidation()){
				
				// Shown before the request; both onSuccessfulUserRegister and
				// onFailureUserRegister hide it again.
				showLoadingFragment();
				
				String userMail = newUserEditText.getText().toString();
				String userPass = passEditText.getText().toString();
				
				// Built from the user name field and the password; the email field is set
				// separately below.
				UserASTrivial user = new UserASTrivial(userMail,userPass);
				
				
				String emailUser = emailEditText.getText().toString();
				user.setEmail(emailUser);
				
				// Removes the "hint  |  " prefix. "Country  |  Spain" becomes "Spain". If nothing
				// was picked, the default picker value from configureView is sent.
				String country = countryTextView.getText().toString().replace(getResources().getString(R.string.register_country_hint) + "  |  ", "");
				user.setCountry(country);
				
				// hacemos el registro de la forma clásica y nos quedamos a la espera
				UserDAO.getInstance(this).addRegisterUserListener(this);
				// The listener is registered just above, before the request, so a quick callback
				// is not missed.
				UserDAO.getInstance(mContext).requestRegisterUser(user, mContext);
				
			}
		}
		
	}
	
	/**
	 * Se valida la información para registrar al usuario
	 * 
	 * @return true si no hay error
	 */
	private boolean fieldsValidation() {
		
		// Checks run in order and only the first failing one shows its message.
		boolean validation = false;
		
		EditText newUserEditText = (EditText) this.findViewById(R.id.newUserEditText);
		EditText registerPasswordEditText = (EditText) this.findViewById(R.id.registerPasswordEditText);
		EditText registerEmailEditText = (EditText) this.findViewById(R.id.registerEmailEditText);
		
		// An empty user name is checked first, so it gets the empty fields message rather than the
		// numeric or length one.
		if(newUserEditText.getText().toString().length()==0){
			setErrorView(getString(R.string.register_empty_fields_error));			
		}
		
		
		else if (StringUtils.isNumeric(newUserEditText.getText().toString())){
			// Checked before the length rule, so "12" reports the numeric error, not the minimum
			// length error.
			setErrorView(getString(R.string.numeric_user_error));	
		}
		
		else if(newUserEditText.getText().toString().length()<3){
			setErrorView(getString(R.string.register_min_characters_error));		
		}
		
		else if(registerPasswordEditText.getText().toString().length()==0
				|| registerPasswordEditText.getText().toString().length()<4){
			// Any password under 4 characters, empty included, gets the same message; "abc" fails
			// and "abcd" passes.
			setErrorView(getString(R.string.empty_password_error));	
		}
		
		else if(registerEmailEditText.getText().toString().length()==0 
				|| !MailUtils.isValidEmailAddress(registerEmailEditText.getText().toString())){
			setErrorView(getString(R.string.empty_email_error));	
		}
		
		else if(!conditionsEnabled){
			// The terms are checked last, so field errors are reported before a missing
			// acceptance.
			setErrorView(getString(R.string.terms_and_cond_error));
		}
		
		else validation = true;
		
		return validation;
		
	}
	
	/**
	 * Se muestra la capa con la información del
	 * error producido
	 * 
	 * @param message El texto del error producido
	 */
	private void setErrorView(String message) {
		
		// Shares errorView and errorLabel with the email info message; red marks this text as an
		// error.
		TextView errorTextView = (TextView) findViewById(R.id.errorLabel);
		errorTextView.setText(message);
		errorTextView.setTextColor(getResources().getColor(R.color.red));
		RelativeLayout errorRelativeLayout = (RelativeLayout) findViewById(R.id.errorView);
		errorRelativeLayout.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Se muestra la capa con la información
	 * sobre el email
	 */
	private void showEmailInfoMessage() {
		
		TextView errorTextView = (TextView) findViewById(R.id.errorLabel);
		errorTextView.setText(getResources().getString(R.string.email_info));
		// Black marks this as help text, not an error, in the shared errorView.
		errorTextView.setTextColor(getResources().getColor(R.color.black));
		RelativeLayout errorRelativeLayout = (RelativeLayout) findViewById(R.id.errorView);
		errorRelativeLayout.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Se oculta la capa con la información
	 * sobre el email
	 */
	private void hideEmailInfoMessage() {
		
		RelativeLayout errorRelativeLayout = (RelativeLayout) findViewById(R.id.errorView);
		errorRelativeLayout.setVisibility(View.GONE);
		
	}
	
	/**
	 * El usuario se ha registrado satisfactoriamente
	 */
	@Override
	public void onSuccessfulUserRegister() {
		
		UserDAO.getInstance(mContext).removeRegisterUserListener(this);
		hideLoadingFragment();
		// Dismissing the alert runs comeBackToLogin, which leaves this screen with the back
		// animation.
		AlertUtils.showInfoAlertView(getString(R.string.register_ok), mContext, comeBackToLogin);
		
	}
	
	/**
	 * El usuario no se ha registrado correctamente
	 */
	@Override
	public void onFailureUserRegister(String message) {
		
		UserDAO.getInstance(mContext).removeRegisterUserListener(this);
		hideLoadingFragment();
		// The message comes from the register request and is shown in the shared error area.
		setErrorView(message);
		
	}
	
	private DialogInterface.OnClickListener comeBackToLogin = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			
			onBackPressed();
			
		}
	};
	
	/**
	 * Se configura el layout para los elementos de carga
	 */
	private void configureLoadingView() {
		
		// Access the FragmentManager 
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Create a new Fragment to be placed in the activity layout
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Add a fragment to the 'fragment_container' FrameLayout
		loadingFragment = new LoadingFragment();
		fragmentTransaction.add(R.id.fragmentContainerLoading, loadingFragment);
		// Added once in onCreate; afterwards only the container's visibility changes.
		fragmentTransaction.commit();
		
	}
	
	/**
	 * Se muestra el fragmento de loading
	 */
	private void showLoadingFragment() {
		
		// The isPlaying flag makes repeated calls no-ops, so a second tap on register does not
		// restart the animation.
		if (!loadingFragment.isPlaying()) {
			loadingFragment.setPlaying(true);
			loadingFragment.startAnimating();
			loadingFragment.enableRegularLoadingImage();
			FrameLayout frameLoadingFragment = (FrameLayout) findViewById(R.id.fragmentContainerLoading);
			frameLoadingFragment.setVisibility(View.VISIBLE);
			Animation pushIn = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_in);
			frameLoadingFragment.startAnimation(pushIn);
		}
		
	}
	
	/**
	 * Se oculta el fragmento de loading
	 */
	private void hideLoadingFragment() {
		
		// Does nothing if the loading view is not showing, so both callbacks can call it without
		// checking first.
		if (loadingFragment.isPlaying()) {
			loadingFragment.setPlaying(false);
			loadingFragment.stopAnimating();
			FrameLayout frameLoadingFragment = (FrameLayout) findViewById(R.id.fragmentContainerLoading);
			frameLoadingFragment.setVisibility(View.GONE);
			Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_out);
			frameLoadingFragment.startAnimation(pushOut);
		}
		
	}
	
}

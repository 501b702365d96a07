/*
 * Drives the home screen of the trivia app: it hosts loading, game-list, clock and week-recap
 * fragments, chooses between a logged session and a training session, and chains user-data
 * refresh, package synchronisation and game-list reload. The first load waits until both the clock
 * and game-list flags are set through loadInformationFromFragments, and only then does
 * loadInformation run. Refresh work goes to the singleton UserDAO, FacebookDAO and
 * DatabaseManagerDAO with this activity registered as listener. Each callback that continues the
 * chain removes that listener before the next step. Child screens are started for result, and the
 * goToBackground and isFromBackground flags decide whether menu music stops on pause and whether a
 * resume refreshes the interface and requests an interstitial ad.
 */
package com.jalnenia.trivias.Activities.Home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.prisadigital.realmedia.adlib.AdView;
import com.prisadigital.realmedia.adlib.InterstitialAd;
import com.jalnenia.trivias.Activities.PackageSelection.PackageSelectionActivity;
import com.jalnenia.trivias.Activities.Ranking.RankingActivity;
import com.jalnenia.trivias.Activities.Settings.SettingsActivity;
import com.jalnenia.trivias.Activities.Store.CoinsStoreActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.Fragments.Home.ClockFragment;
import com.jalnenia.trivias.Fragments.Home.GamesListFragment;
import com.jalnenia.trivias.Fragments.Home.LoadingFragment;
import com.jalnenia.trivias.Fragments.Home.WeekRecapFragment;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.Reachability;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 	Purpose: 	Manage home page
 */

public class HomeActivity extends FragmentActivity implements FacebookDAO.FacebookDAOUserListener, UserDAO.UserDAORefreshUserDataListener, DatabaseManagerDAO.DatabaseManagerDAOListener, Animation.AnimationListener, InterstitialAd.InterstitialAdViewListener{
	//Fragments controllers========================================================================
		//Loading fragment
			private boolean isGameListReady = false;
			/**
			 * Readiness flags set by loadInformationFromFragments; both start false and must both
			 * be true before loadInformation runs, so the first data load waits for the clock and
			 * game-list sides to report.
			 */
			private boolean isClockFragmentReady = false;
			/**
			 * Created in configureView from onCreate; showLoadingFragment and hideLoadingFragment
			 * use its playing flag so the overlay is not started or stopped twice.
			 */
			private LoadingFragment loadingFragment							= null;
			/**
			 * Stays null until configureWeekRecapView is called, which is why
			 * hideWeekRecapFragment checks it before releasing drawables.
			 */
			private WeekRecapFragment weekRecapFragment						= null;
		//Game List fragment
			private GamesListFragment gameListFragment						= null;
		//Clock fragment
			private ClockFragment clockFragment								= null;
	//Interstitial===============================================================================
			//Ad
			protected InterstitialAd adInterstitial;
			/**
			 * Replaced with a new ad view on every onResume by showBanner, which clears the banner
			 * container first.
			 */
			protected AdView adViewBanner;
			protected boolean interstitialShown								= false;
			protected boolean needReloadAllAd = false;
			/**
			 * Local broadcast receiver for REFRESH_GAMES_NOTIFICATION; built in onResume and
			 * unregistered and nulled in onPause, so it listens only while the activity is in the
			 * foreground.
			 */
			private BroadcastReceiver receiver;
			/**
			 * False until the first onResume, true afterwards, except that onActivityResult clears
			 * it so that returning from a child screen does not count as coming back from the
			 * background.
			 */
			public boolean isFromBackground									= false;
			/**
			 * Decides whether onPause stops the menu music: methods that launch a child screen set
			 * it false so the music keeps playing, and onResume and onBackPressed set it back to
			 * true.
			 */
			public boolean goToBackground									= true;
	//VALIDATIONS===================
			//Internet
				private boolean connectionIsLost							= false;

			/**
			 * Set when the intent's calling-activity extra is 1001 or 1002 and cleared again at
			 * the end of the online branch of loadInformation.
			 */
			private boolean isFirstExecution;
			//Timer
				int miliSecsTimeout											= 45000;
				/**
				 * One-shot fallback scheduled by enableTimeoutTimer: if no DatabaseManagerDAO
				 * callback cancels it within miliSecsTimeout (45000 ms, that is 45 seconds), it
				 * reloads the game list anyway.
				 */
				Timer timeoutTimer											= null;

	
	//HANDLERS=======================================================================================


	/**
	 * Create the main activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home);	
		// Needs the layout set first because configureView looks up views by id; it also adds the
		// fragments whose readiness later triggers loadInformation.
		configureView();
		
		//Interstitial
			showInterstitial();
	}
	
	/**
	 * Called once per side, with isClock true for the clock and false for the game list; the call
	 * that completes the pair runs loadInformation. A repeated call for the same side only sets
	 * its flag again, and once both are set every further call reruns loadInformation.
	 */
	public void loadInformationFromFragments(boolean isClock){
		if (isClock)
			isClockFragmentReady			= true;
		else
			isGameListReady					= true;
		if (isClockFragmentReady && isGameListReady)
			loadInformation();
	}
	/**
	 * Resume the current activity
	 * */
	@Override
	protected void onResume() {
		
		super.onResume();
		// Report the app install to Facebook
		Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
		
		//Banner
		//------------------
		showBanner();
		//------------------
		
		//Music
		SoundDAO.getInstance(getApplicationContext()).playBackgroundMenuMusic(getApplicationContext());
		// A new receiver is built on each resume because onPause unregisters and nulls the
		// previous one; any broadcast received reloads the games table.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				requestUserGames();
			}
		};
		// Registered through LocalBroadcastManager, so only broadcasts sent inside this app with
		// the REFRESH_GAMES_NOTIFICATION action reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver((receiver),  new IntentFilter("REFRESH_GAMES_NOTIFICATION"));

		// On the first resume after onCreate the flag is false, so startup is left to
		// loadInformation; on later resumes not preceded by onActivityResult, gameplay music
		// stops, an interstitial is requested and the interface is refreshed.
		if (isFromBackground) {
			
			SoundDAO.getInstance(getApplicationContext()).playBackgroundMenuMusic(getApplicationContext());
			SoundDAO.getInstance(getApplicationContext()).stopGameplayMusic();
			
			//Ads
			showInterstitial();
			refreshUserInterface();
		} else {
			// Marks that the next resume without an intervening child-screen result is a return
			// from the background.
			isFromBackground 						= true;
		}
		// Reset here so a pause that is not caused by launching a child screen stops the menu
		// music.
		goToBackground							= true;
		
	  /***Omniture***/
	  if (UserDAO.getInstance(getApplicationContext()).checkEmailSession())
	    {
	      // One statistics hit per resume; the second argument tells email session, Facebook
	      // session or no session apart, checked in that order, so an email session wins when both
	      // checks report true.
	      OmnitureDAO.sendStatistics(getApplication(),
				       getString(R.string.omniture_sec_portada),
				       getString(R.string.omniture_sec_logueado_email),
				       null,
				       null,
				       getString(R.string.omniture_portada),
				       null,
				       null);
	    }
	  else if(UserDAO.getInstance(getApplicationContext()).checkFacebookSession(this))
	    {
	      OmnitureDAO.sendStatistics(getApplication(),
				       getString(R.string.omniture_sec_portada),
				       getString(R.string.omniture_sec_logueado_facebook),
				       null,
				       null,
				       getString(R.string.omniture_portada),
				       null,
				       null);
	    }
	  else
	    {
	      OmnitureDAO.sendStatistics(getApplication(),
				       getString(R.string.omniture_sec_portada),
				       getString(R.string.omniture_sec_no_logueado),
				       null,
				       null,
				       getString(R.string.omniture_portada),
				       null,
				       null);
	    }
	  /****************/
	}
	
	@Override 
    protected void onPause() { 
        super.onPause();
        
        // Unregistering while paused keeps broadcasts sent during a child screen from reloading
        // the table behind it; nulling the field lets onDestroy skip a second unregister.
        if(receiver != null){
        	LocalBroadcastManager.getInstance(this).unregisterReceiver((receiver));
        	receiver = null;
        }
        
        //Stop music
        if (goToBackground)
        	SoundDAO.getInstance(getApplicationContext()).stopBackgroundMenuMusic();
    } 

	@Override 
    protected void onStart() { 
        super.onStart();
        // Pairs with disableDrawables in onStop: images are reattached each time the activity
        // becomes visible and released when it is hidden, so bitmaps are not held while child
        // screens are open.
        enableDrawables();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Drawable references are dropped before the collection request so the released bitmaps
		// can be reclaimed.
		disableDrawables();
		System.gc();
	}
	
	/**
	 * Set actions to take when back button is pressed
	 */
	public void onBackPressed() {
       	// Result 5 is set before super.onBackPressed, which finishes the activity and hands the
       	// result to the caller.
       	setResult(5);
        super.onBackPressed();
        // Menu music is stopped explicitly because the activity is leaving rather than opening a
        // child screen.
        goToBackground							= true;
        SoundDAO.getInstance(getApplicationContext()).stopBackgroundMenuMusic();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases loading images and the clock timer, then runs MemoryReleaseUtils over the whole
		// view tree from the root layout before requesting a collection.
		if (loadingFragment != null){
			loadingFragment.disableDrawables();
		}
		stopClockFragment();
		RelativeLayout root_home_layout 				= (RelativeLayout) findViewById(R.id.root_home_layout);
		MemoryReleaseUtils.unbindDrawables(root_home_layout);
		System.gc();
		// Non-null here only if onDestroy is reached without onPause having cleared the receiver.
		if (receiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}

	}
	
	/**
	 * Take actions after child activities execution
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Android delivers this before onResume, so clearing isFromBackground here keeps the
		// following resume off the background-refresh path.
		super.onActivityResult(requestCode, resultCode, data);
		
		//Flags
		isFromBackground						= false;
		
		//UI
		TextView coinsTextView 					= (TextView) findViewById(R.id.coinsTextValue);
		// Coins are redrawn after every child screen, whatever the request code or result.
		coinsTextView.setText(String.valueOf(GoodsDAO.getInstance(getApplicationContext()).getAvailableCoins()));	
		//User updates it's games. 
	    if( (requestCode == 2 || 
	    		requestCode == 1 ||
	    		requestCode == 3) && resultCode == 1){			
			//Update games list
			requestUserGames();
			// Leaves after the reload; other request codes, such as 11 (store), 12 (ranking) and
			// 13 (interstitial), get only the coins update above, apart from settings with result
			// 4 below.
			return;
		}
	    //User returns to menu screen
	    else if (requestCode == 8 && resultCode == 4){
	    	// Settings (request 8) returning result 4 passes 4 on to this activity's caller and
	    	// closes home, the same result trainingButtonAction sets.
	    	setResult(4);
	    	finish();
	    }
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}
	
	/**
	 * Configure the view components
	 */
	private void configureView() {
			
		//Loading View
			configureLoadingView();
			
		//Games list
			configureGameListFragment();
		
		//Clock Fragment
			configureClockFragment();
		
		//Add font to coins text view
			TextView coinsTextView 				= (TextView) findViewById(R.id.coinsTextValue);
			// Applies the ds-digi font to the coins counter; the value itself is written by
			// updateInformationView and onActivityResult.
			FontUtils.setCustomfont(getApplicationContext(), coinsTextView, "ds-digi");
			
		//Button new game
			Button buttonNewGame 				= (Button) findViewById(R.id.newGameButton);
			buttonNewGame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundDAO.getInstance(getApplicationContext()).playMenuButtonSound(getApplicationContext());
					newGameButtonPressed();
				}
			});

		//Also create awards view button
			ImageView buttonHideAwards 				= (ImageView) findViewById(R.id.backFromAwards);
			buttonHideAwards.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundDAO.getInstance(getApplicationContext()).playMenuButtonSound(getApplicationContext());
					hideAnimatedAwardsView();
					UserDAO.getInstance(getApplicationContext()).hideAwardsView(getApplicationContext());
				}
			});
			
		//Also configure setting button
			ImageView settingsButton 				= (ImageView) findViewById(R.id.settingsButton);
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundDAO.getInstance(getApplicationContext()).playMenuButtonSound(getApplicationContext());
					settingsButtonPressed();	
				}
			});
			
		//Also configure store button
			ImageButton coinsButton 				= (ImageButton) findViewById(R.id.coinsButton);
			coinsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundDAO.getInstance(getApplicationContext()).playMenuButtonSound(getApplicationContext());
					// The store opens only when a connection is available; otherwise the
					// no-internet alert is shown and nothing is launched.
					if (Reachability.isOnline(getApplicationContext()))
						loadCoinsStoreView();
					else
						AlertUtils.showNoInternetAlertView(HomeActivity.this);
				}	
			});
			
	}
	
	/**
	 * Opens the store under request code 11; goToBackground is cleared first so the onPause that
	 * follows keeps the menu music playing.
	 */
	public void loadCoinsStoreView(){
		Intent myIntent;
        myIntent 					= new Intent(this, CoinsStoreActivity.class);
        goToBackground				= false;
        startActivityForResult(myIntent, 11);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	private void settingsButtonPressed(){
		Intent myIntent;
        myIntent = new Intent(this, SettingsActivity.class);
        goToBackground				= false;
        // Request code 8 is the one onActivityResult checks for result 4 to close home.
        startActivityForResult(myIntent, 8);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	/**
	 * Load game choice activity on new game button pressed
	 */
	private void newGameButtonPressed(){
		Intent myIntent;
        // Starts game selection with a fresh Game in the game extra under request code 3, which
        // onActivityResult turns into a games reload when the result is 1.
        myIntent 					= new Intent(this, GameSelectionActivity.class);
        Game game					= new Game();
        myIntent.putExtra("game", game);
        goToBackground				= false;
        startActivityForResult(myIntent, 3);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//VIEW RELATED ================================================================================			
	/**
	 * Update the view
	 * @param needToHideLoading
	 */
	public void updateInformationView(final boolean needToHideLoading){
		// Posts to the UI thread so it can be called from any thread, including DAO callbacks;
		// views are looked up inside the runnable.
		runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() 
	        {
	        	//Update coins
	    		TextView coinsTextView 				= (TextView) findViewById(R.id.coinsTextValue);
	    		// Coins, clock information and, on request, the loading overlay are updated in
	    		// that order on each call.
	    		if (coinsTextView != null)
	    			coinsTextView.setText(String.valueOf(GoodsDAO.getInstance(getApplicationContext()).getAvailableCoins()));	
	    		
	    		//Update clockFragment
	    		if (clockFragment != null)
	    			clockFragment.updateInformation();
	    		
	    		//Hide loading
	    		if (needToHideLoading)
	    			hideLoadingFragment();
	    		
	        }
		});
		
	}
	
	/**
	 * If no memory yet enable views
	 */
	@SuppressWarnings("deprecation")
	private void enableDrawables() {
		//Banner
			ImageView backgroundTop						= (ImageView) findViewById(R.id.backgroundTop);
			// Each image is reloaded from resources, undoing disableDrawables; the clock and
			// game-list fragments are asked to do the same for their own views when they exist.
			backgroundTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondorojohome));
		//TOP Section
			ImageButton settingsButton					= (ImageButton) findViewById(R.id.settingsButton);
			settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.settings_button));
			ImageButton coinsButton						= (ImageButton) findViewById(R.id.coinsButton);
			coinsButton.setImageDrawable(getResources().getDrawable(R.drawable.coins_button));
			ImageView logo_trivias_home					= (ImageView) findViewById(R.id.logo_trivias_home);
			logo_trivias_home.setImageDrawable(getResources().getDrawable(R.drawable.logo_home));
		//Stadium Section
			ImageView backgroundStadium					= (ImageView) findViewById(R.id.background_stadium);
			backgroundStadium.setBackgroundDrawable(getResources().getDrawable(R.drawable.deco_home));
			Button newGameButton						= (Button) findViewById(R.id.newGameButton);
			newGameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_game_button));
		//Footbal fiend
			RelativeLayout bottomSection				= (RelativeLayout) findViewById(R.id.bottomSection);
			bottomSection.setBackgroundDrawable(getResources().getDrawable(R.drawable.cesped));
		//Clock layout
			if (clockFragment != null)
				clockFragment.enableDrawables();
		//Game table
			if (gameListFragment != null)
				gameListFragment.enableDrawables();
	}

	/**
	 * Disable all drawable views
	 */
	private void disableDrawables() {
		//Banner
			ImageView backgroundTop						= (ImageView) findViewById(R.id.backgroundTop);
			// For each view MemoryReleaseUtils is run on it first and then its drawable is set to
			// null, so the view no longer references the bitmap until enableDrawables restores it.
			MemoryReleaseUtils.unbindDrawablesNotRecursive(backgroundTop);
			backgroundTop.setBackgroundDrawable(null);
		//TOP Section
			ImageButton settingsButton					= (ImageButton) findViewById(R.id.settingsButton);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(settingsButton);
			settingsButton.setImageDrawable(null);
			ImageButton coinsButton						= (ImageButton) findViewById(R.id.coinsButton);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(coinsButton);
			coinsButton.setImageDrawable(null);
			ImageView logo_trivias_home					= (ImageView) findViewById(R.id.logo_trivias_home);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(logo_trivias_home);
			logo_trivias_home.setImageDrawable(null);
		//Stadium Section
			ImageView backgroundStadium					= (ImageView) findViewById(R.id.background_stadium);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(backgroundStadium);
			backgroundStadium.setBackgroundDrawable(null);
			Button newGameButton						= (Button) findViewById(R.id.newGameButton);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(newGameButton);
			newGameButton.setBackgroundDrawable(null);
		//Footbal fiend
			RelativeLayout bottomSection				= (RelativeLayout) findViewById(R.id.bottomSection);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(bottomSection);
			bottomSection.setBackgroundDrawable(null);
		//Clock layout
			if (clockFragment != null)
				clockFragment.disableDrawables();
		//Game table
			if (gameListFragment != null)
				gameListFragment.disableDrawables();
	}
	
	//LOADING RELATED=============================================================================
	/**
	 * Configure the loading fragment view
	 */
	private void configureLoadingView() {
		// Added with commitAllowingStateLoss, unlike the other fragments, so the transaction is
		// not rejected if the activity state has already been saved.
		FragmentManager fragmentManager 			= getSupportFragmentManager();
		FragmentTransaction fragmentTransaction 	= fragmentManager.beginTransaction();
		loadingFragment								= new LoadingFragment();
		fragmentTransaction.add(R.id.fragmentContainerLoading, loadingFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * Show the loading fragment
	 */
	private void showLoadingFragment() {
		// Guarded by the playing flag so repeated calls do not restart the animation; when it
		// starts, the regular loading image is shown and the container fades in.
		if (!loadingFragment.isPlaying()){
			//Flag
				loadingFragment.setPlaying(true);
			//Animation
				loadingFragment.startAnimating();
			//Image
				loadingFragment.enableRegularLoadingImage();
			//Frame
				FrameLayout frameLoadingFragment 			= (FrameLayout) findViewById(R.id.fragmentContainerLoading);
				frameLoadingFragment.setVisibility(View.VISIBLE);
				Animation pushIn = AnimationUtils.loadAnimation(getApplicationContext(),
		                R.anim.push_fade_in);
				frameLoadingFragment.startAnimation(pushIn);
		}
	}

	/**
	 * Hide the loading fragment
	 */
	private void hideLoadingFragment() {

			// Acts only while the overlay is playing, so the several finish paths such as
			// hideLoadingView and updateInformationView can all call it and only the first has an
			// effect.
			if (loadingFragment.isPlaying()){
				//Flag
				loadingFragment.setPlaying(false);
					//Animation
				loadingFragment.stopAnimating();
					//Frame
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FrameLayout frameLoadingFragment 			= (FrameLayout) findViewById(R.id.fragmentContainerLoading);
						frameLoadingFragment.setVisibility(View.GONE);
						Animation pushOut = AnimationUtils.loadAnimation(getApplicationContext(),
				                R.anim.push_fade_out);
						frameLoadingFragment.startAnimation(pushOut);
					}
				});

			}
		
	}
	
	//WEEK RECAP RELATED==========================================================================
	/**
	 * Configure week fragment recap
	 */
	public void configureWeekRecapView() {
		// Creates a new recap fragment on each call and stores it in weekRecapFragment, which
		// hideWeekRecapFragment later uses to release its images.
		FragmentManager fragmentManager 			= getSupportFragmentManager();
		FragmentTransaction fragmentTransaction 	= fragmentManager.beginTransaction();
		weekRecapFragment											= new WeekRecapFragment();
		fragmentTransaction.add(R.id.fragmentWeekRecap, weekRecapFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Show week fragment recap
	 */
	public void showWeekRecapFragment() {
		//Frame
			FrameLayout frameWeekRecapFragment 			= (FrameLayout) findViewById(R.id.fragmentWeekRecap);
			// Makes the container visible and fades it in, then sends a weekly-summary statistics
			// hit.
			frameWeekRecapFragment.setVisibility(View.VISIBLE);
			Animation pushIn = AnimationUtils.loadAnimation(getApplicationContext(),
	                R.anim.push_fade_in);
			frameWeekRecapFragment.startAnimation(pushIn);
			
			/***Omniture***/
			OmnitureDAO.sendStatistics(getApplication(),
						   getString(R.string.omniture_sec_portada),
						   getString(R.string.omniture_sec_resumen_semanal),
						   null,
						   null,
						   getString(R.string.omniture_portada),
						   null,
						   null);
			
			/*****************************/			
	}

	/**
	 * Hide week fragment recap
	 */
	public void hideWeekRecapFragment() {
		//Release resources
		if (weekRecapFragment != null){
			// Releases the recap images before hiding; the GameDAO call then records that the
			// tournament summary has been viewed.
			weekRecapFragment.disableDrawables();
		}
		FrameLayout frameWeekRecapFragment 			= (FrameLayout) findViewById(R.id.fragmentWeekRecap);
		frameWeekRecapFragment.setVisibility(View.GONE);
		GameDAO.getInstance(getApplicationContext()).requestUpdateGameTournamentResumeViewed(getApplicationContext());
		//Animation
		Animation pushOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.push_fade_out);
		frameWeekRecapFragment.startAnimation(pushOut);
	}
	
	//GAME LIST RELATED===========================================================================
	/**
	 * Configure game list fragment
	 */
	private void configureGameListFragment() {
		// gameListFragment is assigned before the commit, so requestUserGames and the timeout
		// timer can reach it even before it is attached.
		FragmentManager fragmentManager 			= getSupportFragmentManager();
		FragmentTransaction fragmentTransaction 	= fragmentManager.beginTransaction();
		gameListFragment											= new GamesListFragment();
		fragmentTransaction.add(R.id.fragmentContainerGamesList, gameListFragment);
		fragmentTransaction.commit();
	}

	/**************************************************************************************************************************************************************************
	* Request user games and refresh the games table
	**************************************************************************************************************************************************************************/
	public void requestUserGames() {
		// Delegates unconditionally to the games fragment; used by the broadcast receiver,
		// onActivityResult, loadInformation and the package-sync outcomes.
		gameListFragment.reloadGamesAndRefreshTable();
	}
	
	/**
	 * Set user as not logged and close home
	 */
	public void trainingButtonAction() {
		//Update model
		UserDAO.getInstance(getApplicationContext()).markUserAsNotLogged(getApplicationContext());
        //Return
        setResult(4);
	    // Marks the user as not logged and returns result 4 to the caller before closing, the same
	    // result used when settings asks to leave home.
	    this.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	//CLOCK RELATED===========================================================================
	/**
	 * Configure clock fargment
	 */
	private void configureClockFragment() {
		FragmentManager fragmentManager 			= getSupportFragmentManager();
		FragmentTransaction fragmentTransaction 	= fragmentManager.beginTransaction();
		// clockFragment is assigned before the commit, so configureTimer and the session-view
		// methods can reach it.
		clockFragment								= new ClockFragment();
		fragmentTransaction.add(R.id.fragmentContainerClock, clockFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Stop clock timer
	 */
    private void stopClockFragment(){
    	// Stops the clock fragment's timer; called from onDestroy and from hideLoadingView
    	// whenever a loading phase ends.
    	if (clockFragment != null)
    		clockFragment.stopTimer();
    }
    
	/**
	 * Configure clock timer
	 */
	private void configureTimer() {
		// Starts the weekly countdown in the clock fragment; runs each time the logged session
		// view is shown.
		if (clockFragment != null)
			clockFragment.configureWeekTimer();
	}
	
	/**
	 * Chooses the startup path. Online with a pending refresh: show loading, then refresh by email
	 * user id, by Facebook graph (fetching it first if missing) or, with no session, enter
	 * training and sync packages. Online after a lost connection: restore online goods and games
	 * for a logged user. Otherwise the session checks pick the training or logged view. Offline:
	 * training view, and the lost connection is remembered.
	 */
	private void loadInformation(){
		
		// A calling-activity of 1001 or 1002 forces a user-data refresh on this load; any other
		// value, including the default 0, leaves the stored flag as it is.
		int callingActivity										= getIntent().getIntExtra("calling-activity", 0);
		if (callingActivity == 1001 || callingActivity == 1002){
			isFirstExecution									= true;
			UserDAO.getInstance(getApplicationContext()).setNeedToRefreshUserData(true);
		}
			
		if (Reachability.isOnline(getApplicationContext())){
			if (UserDAO.getInstance(getApplicationContext()).isNeedToRefreshUserData()){
				showLoadingFragment();
				if(UserDAO.getInstance(getApplicationContext()).checkEmailSession()){
					showLoggedSessionView();
					String userId										= UserDAO.getInstance(getApplicationContext()).getCurrentUserId(HomeActivity.this);
					reloadInfoUserDataByUserId(userId);
				}
				else if (UserDAO.getInstance(getApplicationContext()).checkFacebookSession(HomeActivity.this)){
					showLoggedSessionView();
					GraphUser user							= FacebookDAO.getInstance(getApplicationContext()).getUserGraph();
					// A missing or empty graph id means the Facebook profile must be fetched
					// first; the flow then continues in onFacebookUserGraphReceived or
					// onFacebookUserGraphDidNotReceived.
					if(user== null || user.getId() == null || user.getId().length() == 0 ){
						FacebookDAO.getInstance(getApplicationContext()).addListenerUser(HomeActivity.this);
						FacebookDAO.getInstance(getApplicationContext()).requestPersonalInformationFacebook();
						FacebookDAO.getInstance(getApplicationContext()).prepareFriendsRequest();
					}
					else{
						reloadInfoUserByFacebook();
					}
				}
				else{
					// No session: training mode plus a package sync guarded by the 45 second
					// timeout; the refresh flag is cleared directly because no user refresh runs
					// on this path.
					showTrainingSessionView();
					enableTimeoutTimer();
					DatabaseManagerDAO.getInstance(getApplicationContext()).addDatabaseManagerDAOListener(HomeActivity.this);
					DatabaseManagerDAO.getInstance(getApplicationContext()).synchronizePackages(getApplicationContext());
					UserDAO.getInstance(getApplicationContext()).setNeedToRefreshUserData(false);
				}
			}
			else if (connectionIsLost){
				// Cleared so the recovery below runs once per lost connection; only a logged,
				// non-training user gets loading, online goods and a games reload.
				connectionIsLost								= false;
				if (UserDAO.getInstance(getApplicationContext()).isUserLogged() && !UserDAO.getInstance(getApplicationContext()).isUserTrainingLogged()){
					//Show loading
					showLoadingFragment();
					//User is logged so, recover goods		
					recoverOnlineModeGoods();
					//Show main view 
					showLoggedSessionView();
					//Request games
					requestUserGames();
				}
			}
			else if (!UserDAO.getInstance(getApplicationContext()).checkEmailSession() && !UserDAO.getInstance(getApplicationContext()).checkFacebookSession(this)){
				// Online but with no session at all: the training view, which also restores
				// training goods.
				showTrainingSessionView();
			}
			else{
				showLoggedSessionView();
			}
			// Reset here so only the first online load after a 1001 or 1002 launch sees it set.
			if (isFirstExecution)
				isFirstExecution								= false;
		}
		else{
			showTrainingSessionView();
			// Remembered so the next online loadInformation takes the recovery branch, and so
			// refreshUserInterface does not repeat the no-internet alert while still offline.
			connectionIsLost 						= true;
		}
	}
	
	/**
	 * Updates the email user with the stored APNS_TOKEN_KEY token (null when none is stored);
	 * then, if pendingToAddCoins is above 0, asks whether to transfer them, with yes leading to
	 * refreshUserDataWithCoinsTransfer and no to refreshUserData, and with no pending coins
	 * refreshUserData runs directly.
	 */
	private void reloadInfoUserDataByUserId(String userId) {
      SharedPreferences pref 						= getApplicationContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
      String token_apns									= pref.getString("APNS_TOKEN_KEY", null);
      UserDAO.getInstance(getApplicationContext()).updateASTrivialUserWithEmailUser(userId, token_apns, getApplicationContext());
      //Read from preferences if there are coins in pending to add
		  int pendingToAddCoins 				= pref.getInt("pendingToAddCoins", 0);
		  if(pendingToAddCoins > 0){
		      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		      alertDialogBuilder.setTitle(R.string.atention_string);
		      alertDialogBuilder.setMessage(R.string.transfer_coins).setIcon(R.drawable.ic_launcher);
		      alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog,int id) {
					      refreshUserDataWithCoinsTransfer();
				      }
			      });
		      alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog,int id) {
					      refreshUserData();
				      }
			      });
		      AlertDialog alertDialog = alertDialogBuilder.create();
		      alertDialog.show();
		    }
		  else
		    refreshUserData();
	}
	
	/**
	 * Order matters: the coin count is set to 0, non-training local goods are restored, then the
	 * pending amount (for example 30) is added, and only after that is the user data refresh
	 * requested.
	 */
	private void refreshUserDataWithCoinsTransfer(){
		//Read from preferences if there are coins in pending to add
		SharedPreferences pref 				= getApplicationContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
    int pendingToAddCoins 				= pref.getInt("pendingToAddCoins", 0);
		//Reset coins amount to 0 (for add all the coins to logged in user_id)
		GoodsDAO.getInstance(getApplicationContext()).updateCoinsAmount(0, true, getApplicationContext());
		//Restore user goods from local store
		GoodsDAO.getInstance(getApplicationContext()).restoreUserGoodsFromLocal(false, getApplicationContext());
		//Add pending coins
		GoodsDAO.getInstance(getApplicationContext()).addCoins(pendingToAddCoins, false, getApplicationContext());
		
		//Always update user data
		UserASTrivial currentUser										= UserDAO.getInstance(getApplicationContext()).getCurrentUser();
		// The listener is added before the request so even an immediate answer reaches
		// onRefreshUserDataOK or onRefreshUserDataERR, which remove it again.
		UserDAO.getInstance(getApplicationContext()).addRefreshUserDataListener(HomeActivity.this);
		//Request refresh user data
		UserDAO.getInstance(getApplicationContext()).requestRefreshUserData(currentUser, true, getApplicationContext());
		//Flag, for next execution
		UserDAO.getInstance(getApplicationContext()).setNeedToRefreshUserData(false);
	}
	
	/**
	 * Same as refreshUserDataWithCoinsTransfer without the coin reset and transfer: restores
	 * non-training goods, requests the refresh and clears the refresh flag.
	 */
	private void refreshUserData(){
		//Restore user goods from local store
		GoodsDAO.getInstance(getApplicationContext()).restoreUserGoodsFromLocal(false, getApplicationContext());
		//Always update user data
		UserASTrivial currentUser										= UserDAO.getInstance(getApplicationContext()).getCurrentUser();
		UserDAO.getInstance(getApplicationContext()).addRefreshUserDataListener(HomeActivity.this);
		//Request refresh user data
		UserDAO.getInstance(getApplicationContext()).requestRefreshUserData(currentUser, true, getApplicationContext());
		//Flag, for next execution
		UserDAO.getInstance(getApplicationContext()).setNeedToRefreshUserData(false);
	}
	
	/**
	 * restoreUserGoodsFromLocal receives true here and false in recoverOnlineModeGoods, and
	 * UserDAO's training-mode flag is set to match; the coins view is updated without hiding
	 * loading.
	 */
	private void recoverTrainingModeGoods(){
		GoodsDAO.getInstance(getApplicationContext()).restoreUserGoodsFromLocal(true, getApplicationContext());
		updateInformationView(false);
		UserDAO.getInstance(getApplicationContext()).setTrainingMode(true);
	}
	
	private void recoverOnlineModeGoods(){
		GoodsDAO.getInstance(getApplicationContext()).restoreUserGoodsFromLocal(false, getApplicationContext());
		updateInformationView(false);
		UserDAO.getInstance(getApplicationContext()).setTrainingMode(false);
	}
	
	/**
	 * Next step after a successful refresh: redraws coins, updates the clock's name (and picture
	 * for Facebook), shows the awards view when needed, then switches the loading image and starts
	 * a timed package sync.
	 */
	private void refreshUserDataFinishedOK() {
		updateInformationView(false);
		UserASTrivial user								= UserDAO.getInstance(getApplicationContext()).getCurrentUser();
		//Update name based on type of user
		if(UserDAO.getInstance(getApplicationContext()).checkEmailSession()){
			if (clockFragment != null)
				clockFragment.updateName(user);
		}
		else if (UserDAO.getInstance(getApplicationContext()).checkFacebookSession(this)){
			if (clockFragment != null){
				clockFragment.updateName(user);
				clockFragment.updatePicture();
			}
		}				
		//Show awards view if needed
		UserASTrivial currentUser								= UserDAO.getInstance(getApplicationContext()).getCurrentUser();
		// A winner URL shows the awards view on every successful refresh; a plain award URL shows
		// it only when UserDAO allows it, which the back-from-awards button feeds through
		// hideAwardsView.
		if(!currentUser.getAwardWinnerUrl().equalsIgnoreCase("")){
			showAwardsView();
		}
		else if(!currentUser.getAwardUrl().equalsIgnoreCase("")){
			if(UserDAO.getInstance(getApplicationContext()).shouldShowAwardsView(getApplicationContext()))
				showAwardsView();	
		}
			
		if (loadingFragment != null)
			loadingFragment.enableSyncQuestionsImage();
		// The sync outcome arrives in onSuccessfulPackagesUpdate, packagesPendingToUpdate or
		// onFailureGetPackagesDBDefinition; if none arrives within 45 seconds the timer reloads
		// the games anyway.
		enableTimeoutTimer();
		DatabaseManagerDAO.getInstance(getApplicationContext()).addDatabaseManagerDAOListener(HomeActivity.this);
		DatabaseManagerDAO.getInstance(getApplicationContext()).synchronizePackages(getApplicationContext());
	}
	
	/**
	 * Without a session the training view is shown and loading hidden; with one, the games are
	 * reloaded, the last step of the logged startup chain.
	 */
	private void packagesSyncedOK() {
		//Update image loading
		if (loadingFragment != null)
			loadingFragment.enableRegularLoadingImage();
		if (!UserDAO.getInstance(getApplicationContext()).checkEmailSession() && !UserDAO.getInstance(getApplicationContext()).checkFacebookSession(HomeActivity.this)){
			showTrainingSessionView();
			hideLoadingView();
		}
		else{
			requestUserGames();
		}
	}
	
    /**
     * Handle hide loading view calls
     */
    private void hideLoadingView() {
    	// Common end of a loading phase: stops the clock timer and hides the overlay.
    	stopClockFragment();
        hideLoadingFragment();
    }
	
	/**
	 * Load ranking activity
	 */
	public void loadRankingView() {
		// As in settings: training mode has no rankings (RankingActivity needs a current user).
		if (UserDAO.getInstance(getApplicationContext()).isTrainingMode()) {
			AlertUtils.showErrorAlertView(getString(R.string.ranking_not_available_without_session), this);
			return;
		}
		Intent myIntent;
        myIntent 				= new Intent(this, RankingActivity.class);
        goToBackground			= false;
        // Request code 12; onActivityResult only refreshes the coins for it.
        startActivityForResult(myIntent, 12);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//ENABLE/DISABLE TIMER========================================================================
	/**
	 * Enable time out timer
	 */
	private void enableTimeoutTimer() {
		// Any earlier timer is cancelled first so at most one timeout is pending in this field; a
		// cancelled Timer cannot schedule again, hence the new instance.
		if (timeoutTimer != null){
    		timeoutTimer.cancel();
    		timeoutTimer 		= null;
    	}
		timeoutTimer 			= new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own background thread, not the UI thread, 45 seconds after
				// scheduling.
				gameListFragment.reloadGamesAndRefreshTable();
			}
		}, miliSecsTimeout);
	}
	
	/**
	 * Disable timeout timer and invalidate it to avoid memory leaks
	 */
	private void disableTimeoutTimer() {
    	// Called by the three package-sync outcomes that continue the flow, so the fallback reload
    	// does not also run after a real answer.
    	if (timeoutTimer != null){
    		timeoutTimer.cancel();
    		timeoutTimer 		= null;
    	}  
	}
	
	//-----------------------------------------------
	//SESSION STATUS ELEMENTS VIEWING----------------------------------------------------------------------------------------------------------------------------------------------------
	//-----------------------------------------------
	/**
	 * Show logged elements of home view
	 */
	private void showLoggedSessionView() {
		// Both fragments switch to their logged layout and the weekly timer is configured again on
		// each call.
		if (clockFragment != null){
			clockFragment.showLoggedSessionView();
		}
		if (gameListFragment != null){
			gameListFragment.showLoggedSessionView();
		}
		configureTimer();
	}
	
	/**
	 * Show training elements of home view
	 */
	private void showTrainingSessionView() {
		// Restores training goods and sets training mode before the fragments switch to their
		// no-connection and training views.
		recoverTrainingModeGoods();
		if (clockFragment != null){
			clockFragment.enableNoInternetConectionView();
		}
		if (gameListFragment != null)
			gameListFragment.showTrainingView();
	}
	
	//-----------------------------------------------
	//AWARDS ELEMENTS----------------------------------------------------------------------------------------------------------------------------------------------------
	//-----------------------------------------------
	public void showAwardsView(){
		
		// The winner URL takes precedence over the award URL; with no user, or both URLs null or
		// empty, nothing is shown.
		String url					= null;
		UserASTrivial user			= UserDAO.getInstance(getApplicationContext()).getCurrentUser();
		//Get url
		if(user != null && user.getAwardWinnerUrl() != null && user.getAwardWinnerUrl().length() > 0){
			url						= user.getAwardWinnerUrl();
		}
		else if(user != null && user.getAwardUrl() != null && user.getAwardUrl().length() > 0){
			url						= user.getAwardUrl();
		}
	
		//Show only if needed
		if(url != null){
			//Initialize vars
			final ProgressBar progressBarWebView 			= (ProgressBar) findViewById(R.id.progressBarWebView);
			final WebView webViewAwards 					= (WebView) findViewById(R.id.webView_awards);
			// Cache and previous content are cleared so an earlier award page is not shown while
			// the new one loads; the progress bar stays visible until onPageFinished.
			webViewAwards.setBackgroundColor(Color.TRANSPARENT);
			webViewAwards.clearCache(true);
			webViewAwards.clearView();
			webViewAwards.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					progressBarWebView.setVisibility(ProgressBar.INVISIBLE);
				}
			});
			progressBarWebView.setVisibility(ProgressBar.VISIBLE);
			webViewAwards.loadUrl(url);
			
			//Background animation
			ImageView imageBackground			= (ImageView)findViewById(R.id.image_background_awards);
			// The background image set here is released again in onAnimationEnd once the hide
			// animation finishes.
			imageBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondobuscador));
			
			// The slide-in goes through runOnUiThread so showAwardsView can be called from refresh
			// callbacks on any thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAnimatedAwardsView();
				}
			});
		}

	}
	
	private void showAnimatedAwardsView() {
		RelativeLayout relativeAwards		= (RelativeLayout)findViewById(R.id.awardsLayout);
		relativeAwards.setVisibility(View.VISIBLE);
		Animation slideInAnimation 						= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_up);
		relativeAwards.startAnimation(slideInAnimation);
	}
	
	/**
	 * The layout is set GONE at once and then slides out; this activity is the animation listener
	 * so onAnimationEnd can drop the background image.
	 */
	private void hideAnimatedAwardsView() {
		RelativeLayout relativeAwards							= (RelativeLayout)findViewById(R.id.awardsLayout);
		relativeAwards.setVisibility(View.GONE);
		Animation slideOutAnimation 							= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_up);
		slideOutAnimation.setAnimationListener(this);
		relativeAwards.startAnimation(slideOutAnimation);
	}
	
	//-----------------------------------------------
	//ERROR HANDLING----------------------------------------------------------------------------------------------------------------------------------------------------
	//-----------------------------------------------
    /**
     * Handle no internet connection error view
     * @param isServerError - check if internet connection is not available or we have problems with server connection
     */
    public void handleNoInternetErrorView(boolean isServerError){
    	//Hide loading view
    	hideLoadingView();
    	//Show no internet alert
    	if (isServerError)
    		AlertUtils.showErrorAlertView(getApplicationContext().getResources().getString(R.string.server_no_response), HomeActivity.this);
    	else
    		AlertUtils.showErrorAlertView(getApplicationContext().getResources().getString(R.string.no_internet_home_page), HomeActivity.this);
    	// The connection is marked lost and training mode entered after the alert, whether the
    	// cause was the server or the device.
    	connectionIsLost 						= true;
		showTrainingSessionView();

    }
	
    /**
     * Show packages pending to update error if no previous games
     */
    public void handlePackagesPendingToUpdateError(){
    	//If user was previously logged
    	if (UserDAO.getInstance(getApplicationContext()).isUserLogged() && !UserDAO.getInstance(getApplicationContext()).isUserTrainingLogged()){
    		//Retrieve games
    		requestUserGames();
    	}
    	else
    		hideLoadingView();
    	//Show error alert
    	AlertUtils.showErrorAlertView(getApplicationContext().getResources().getString(R.string.pending_to_update_packages), HomeActivity.this);
    }
    
    /**
     * Handle packages db definition error
     */
    public void handlePackagesDBDefinitionError() {
		//Update image loading
		if (loadingFragment != null)
			loadingFragment.enableRegularLoadingImage();
		// Same split as packagesSyncedOK, except that the training view is not shown again for a
		// user without a session.
		if (!UserDAO.getInstance(getApplicationContext()).checkEmailSession() && !UserDAO.getInstance(getApplicationContext()).checkFacebookSession(HomeActivity.this))
			hideLoadingView();
		else
			requestUserGames();
	}
    
    /**
     * Handle user data refresh error
     */
    public void handleRefreshDataFinishedERR(){
    	//Shows training view
    	showTrainingSessionView();
    	//Hide loading
    	hideLoadingView();
    	//Alert to user
    	AlertUtils.showErrorAlertView(getApplicationContext().getResources().getString(R.string.error_refreshing_user), HomeActivity.this);
    }
	
	//UI RELATED=====================================================================================
    /**
     * Check internet com
     * @param view
     */
    public void startGame(View view){
    	// Shows the no-internet alert when offline; online it does nothing.
    	if (!Reachability.isOnline(getApplicationContext())){
    		AlertUtils.showNoInternetAlertView(HomeActivity.this);
		}
    }
    
  //FACEBOOK RELATED===========================================================================
	@Override
	public void onFacebookUserGraphReceived(GraphUser user) {
		// The listener is removed before continuing so a later graph answer does not start the
		// refresh a second time.
		FacebookDAO.getInstance(getApplicationContext()).removeListenerUser(HomeActivity.this);
		reloadInfoUserByFacebook();
	}
	
	@Override
	public void onFacebookUserGraphDidNotReceived() {
		// A failed graph fetch is handled as a server error: loading is hidden, the alert shown
		// and training mode entered.
		FacebookDAO.getInstance(getApplicationContext()).removeListenerUser(HomeActivity.this);
		handleNoInternetErrorView(true);
	}
	
	/**
	 * Reload user info by facebook id
	 */
	private void reloadInfoUserByFacebook() {
		//This instance always has a graph user
			GraphUser user									= FacebookDAO.getInstance(getApplicationContext()).getUserGraph();
		//New device token can be assigned
			SharedPreferences pref 						= getApplicationContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
			// Token read from UserPreferences; null when absent, and passed on as is.
			String token_apns								= pref.getString("APNS_TOKEN_KEY", null);
		//Update user and notify remote update
			UserDAO.getInstance(getApplicationContext()).updateASTrivialUserWithFbUser(user, token_apns, getApplicationContext());
		// Same pending-coins prompt as reloadInfoUserDataByUserId, so both session types end in
		// refreshUserData or refreshUserDataWithCoinsTransfer.
		int pendingToAddCoins 							= pref.getInt("pendingToAddCoins", 0);
		if(pendingToAddCoins > 0){
			AlertDialog.Builder alertDialogBuilder 			= new AlertDialog.Builder(HomeActivity.this);
			alertDialogBuilder.setTitle(R.string.atention_string);
			alertDialogBuilder.setMessage(R.string.transfer_coins).setIcon(R.drawable.ic_launcher);
			alertDialogBuilder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					refreshUserDataWithCoinsTransfer();
		    	}
			});
			alertDialogBuilder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					refreshUserData();
				}
		    });
			AlertDialog alertDialog 							= alertDialogBuilder.create();
			alertDialog.show();
		}
	    else
	    	refreshUserData();

	}
	
	public void startPreviousGame(Game game) {
		Intent myIntent;
		//Load package selection activity with current game if user did not read summary. show game table first
		//Get current user id
		String currentUserId						= UserDAO.getInstance(getApplicationContext()).getCurrentUserId(HomeActivity.this);
		// Example: a finished game whose summary was already viewed, or whose summary belongs to
		// another player, opens package selection as a new game. A finished game still waiting for
		// this user's summary is also marked new but, like an unfinished game, is sent with
		// continueToGame true.
		if (game.isFinished() && (game.isGameResumeViewed() || !game.getPlayerToReadSummary().equalsIgnoreCase(currentUserId))){
			game.setNewGame(true);
			myIntent = new Intent(this, PackageSelectionActivity.class);
			//Create package selection view
			myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        //Pass game type
	        myIntent.putExtra("game", game);
			myIntent.putExtra("comesFromHome", true);
	        goToBackground				= false;
	        // Request code 2: a result of 1 reloads the games list in onActivityResult.
	        startActivityForResult(myIntent, 2);
	        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);  
		}
		else{
			if (game.isFinished())
				game.setNewGame(true);
	        myIntent= new Intent(this, PackageSelectionActivity.class);
			//Create package selection view
			myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        //Pass game type
	        myIntent.putExtra("game", game);
	        myIntent.putExtra("continueToGame", true);
			myIntent.putExtra("comesFromHome", true);
	        goToBackground				= false;
	        startActivityForResult(myIntent, 2);
	        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}

	}
	
	//REFRESH USERS SYNCRO RELATED============================================================
	//REFRESH USER DATA SUCCESSFUL--------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onRefreshUserDataOK() {
		    // Removed before continuing so this activity handles only one answer per request.
		    UserDAO.getInstance(getApplicationContext()).removeRefreshUserDataListener(HomeActivity.this);
		    refreshUserDataFinishedOK();
	}
	//REFRESH USER DATA ERROR-----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onRefreshUserDataERR(String err) {
		UserDAO.getInstance(getApplicationContext()).removeRefreshUserDataListener(HomeActivity.this);
		handleRefreshDataFinishedERR();
	}
	
	//PACKAGES SYNCRO RELATED=======================================================================
	@Override
	public void onSuccessfulPackagesUpdate() {
		// Each final sync outcome cancels the fallback timer and removes the listener before
		// continuing.
		disableTimeoutTimer();
		DatabaseManagerDAO.getInstance(getApplicationContext()).removeDatabaseManagerDAOListener(HomeActivity.this);
		packagesSyncedOK();
	}
	
	@Override
	public void packagesPendingToUpdate() {
		disableTimeoutTimer();
		DatabaseManagerDAO.getInstance(getApplicationContext()).removeDatabaseManagerDAOListener(HomeActivity.this);
		handlePackagesPendingToUpdateError();
	}
	
	@Override
	public void onFailureGetPackagesDBDefinition() {
		disableTimeoutTimer();
		DatabaseManagerDAO.getInstance(getApplicationContext()).removeDatabaseManagerDAOListener(HomeActivity.this);
		handlePackagesDBDefinitionError();
	}
	
	/**
	 * Per-package and progress notifications are ignored; home reacts only to the overall outcomes
	 * above.
	 */
	@Override
	public void onSuccessfulPackageUpdate() {
		
	}
	@Override
	public void onFailurePackageUpdate() {
		
	}
	@Override
	public void onFailurePackagesUpdate() {
		
	}
	@Override
	public void onSuccessfulAddUserPurchasedPackage() {
		
	}
	@Override
	public void onFailurePackageImagesDownload() {
		
	}
	@Override
	public void onFailurePackageDownload() {
		
	}

	@Override
	public void incrementProgressBar(int total) {
		
	}
	
	//REFRESH USER INTERFACE==================================================================
	/*******************************************************************************************************************************************************************
	* Refresh user interface
	*******************************************************************************************************************************************************************/
	void refreshUserInterface(){
		// Skipped entirely while GameDAO is updating a game. Online, a logged non-training user
		// gets loading, a rebuilt user if UserDAO has none, online goods and a user-data refresh,
		// and anyone else gets the training view. Offline, the first call shows the no-internet
		// error and later calls only the training view.
		if(!GameDAO.getInstance(getApplicationContext()).isUpdatingGame()){
			HomeActivity actualActivity 								= HomeActivity.this;
			if (Reachability.isOnline(getApplicationContext())){
				connectionIsLost 										= false;
				//User logged & not training mode
				if (UserDAO.getInstance(getApplicationContext()).isUserLogged() && !UserDAO.getInstance(getApplicationContext()).isUserTrainingLogged()){
					//Show loading
					showLoadingFragment();
					showLoggedSessionView();
					UserASTrivial user										= UserDAO.getInstance(getApplicationContext()).getCurrentUser();
					// With no current user in UserDAO, it is rebuilt from the email user id or the
					// Facebook graph before the refresh.
					if(user == null){
						//Load image of user
						if(UserDAO.getInstance(getApplicationContext()).checkEmailSession()){
							String userId									= UserDAO.getInstance(getApplicationContext()).getCurrentUserId(HomeActivity.this);
							SharedPreferences pref 				= getApplicationContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
				  				String token_apns								= pref.getString("APNS_TOKEN_KEY", null);
				  				UserDAO.getInstance(getApplicationContext()).updateASTrivialUserWithEmailUser(userId, token_apns, actualActivity);
						}
						else{
							GraphUser user_fb								= FacebookDAO.getInstance(getApplicationContext()).getUserGraph();
							if(user_fb== null || user_fb.getId() == null || user_fb.getId().length() == 0 ){
								FacebookDAO.getInstance(getApplicationContext()).addListenerUser(actualActivity);
								FacebookDAO.getInstance(getApplicationContext()).requestPersonalInformationFacebook();
								FacebookDAO.getInstance(getApplicationContext()).prepareFriendsRequest();
								// Stops here when the graph must be fetched;
								// onFacebookUserGraphReceived then continues through
								// reloadInfoUserByFacebook.
								return;
							}
							//New device token can be assigned
							SharedPreferences pref 				= getApplicationContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
				  				String token_apns					= pref.getString("APNS_TOKEN_KEY", null);
				  				UserDAO.getInstance(getApplicationContext()).updateASTrivialUserWithFbUser(user_fb, token_apns,getApplicationContext());
						}
					}
						
					//Regular refresh
					recoverOnlineModeGoods();
					// The refresh callbacks continue the same chain as startup:
					// onRefreshUserDataOK leads to package sync and a games reload.
					refreshUserData();
				}
				//User is training mode - regular flux
				else{
					showTrainingSessionView();
				}
			}
			else if (!connectionIsLost){
				// Set before the alert so a second offline call goes to the training-only branch
				// below.
				connectionIsLost 											= true;
				//Show no internet error
				handleNoInternetErrorView(false);
			}
			else{
				showTrainingSessionView();
			}
		}
	}

	/**
	 * Fires when the awards slide-out ends, the only animation given this listener here, and
	 * releases the background image set in showAwardsView.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		((ImageView)findViewById(R.id.image_background_awards)).setBackgroundDrawable(null);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
	
	
	//##########################################################################
	//Show banner
	//##########################################################################
	protected void showBanner()
	{
		String sectionAd 					= "7811748/trivias_app/android/portada";	
		// A new 320x50 banner is built on each resume; removeAllViews keeps only one banner in the
		// container.
		adViewBanner 									 	= new AdView(this, 0, sectionAd, "320x50");
	        RelativeLayout rlMain 				= (RelativeLayout)findViewById(R.id.banner_homePage_layout);
	        rlMain.removeAllViews();
	        rlMain.addView(adViewBanner);	
	}
	
	
	
	/**
	 * Show interstitial
	 */	
	public void showInterstitial()
	{

		String sectionAd 					= "7811748/trivias_app/android/portada";	
		adInterstitial 						= new InterstitialAd(this, sectionAd, "320x480");
		// The outcome arrives in onAdRetrieved or onAdNotFound.
		adInterstitial.setAdViewListener(this);
		adInterstitial.retrieveAd();

	}
	
	@Override
	public void onAdRetrieved(Intent adIntent){
			// The ad is launched as an activity under request code 13; clearing goToBackground
			// keeps the music on, and the return through onActivityResult keeps the next resume
			// from requesting another interstitial.
			if (adInterstitial != null){			
				goToBackground					= false;	
		        startActivityForResult(adIntent, 13);
				interstitialShown 				= true;
			}			  
	}
	
    @Override
    public void onAdNotFound(){
    	// Records that no interstitial was launched for this request.
    	interstitialShown = false;
    }
}

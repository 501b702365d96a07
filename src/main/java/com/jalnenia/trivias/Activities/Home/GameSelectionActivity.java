/*
 * Runs the game-mode screen, where a player starts a training game, opens a popup to pick or
 * search for a friend, or asks the backend for a random rival. The heavy images are built in
 * onStart and released in onStop, and onResume starts the looping frame animations, so those
 * backgrounds must exist before any start or stop call casts them. A random-rival request
 * registers the activity as a listener on the shared game DAO, shows the loading fragment, and
 * carries on in the success or failure callback. Child screens are opened for a result with codes
 * 2, 9 and 10, and onActivityResult passes their outcome up by finishing this screen. The
 * goToBackground flag lets onPause stop the menu music only when the app leaves, not when a child
 * screen opens.
 */
package com.jalnenia.trivias.Activities.Home;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.Settings;
import com.prisadigital.realmedia.adlib.AdView;
import com.prisadigital.realmedia.adlib.InterstitialAd;
import com.jalnenia.trivias.Activities.PackageSelection.PackageSelectionActivity;
import com.jalnenia.trivias.Activities.SelectOpponent.SearchOpponentActivity;
import com.jalnenia.trivias.Activities.SelectOpponent.SelectOpponentActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.Fragments.Home.LoadingFragment;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.Reachability;

public class GameSelectionActivity extends FragmentActivity implements GameDAO.GameDAOGetRandomPlayerListener, InterstitialAd.InterstitialAdViewListener {
	
	/**
	 * Created and attached once by configureLoadingView during onCreate; showLoadingFragment and
	 * hideLoadingFragment dereference it, so they only work after onCreate has run.
	 */
	private LoadingFragment loadingFragment = null;
	
    protected AdView adViewBanner;
    /**
     * Set to true when an interstitial intent is launched and back to false when no ad is found.
     */
    protected boolean interstitialShown = false;
	protected boolean needReloadAllAd = false;
	protected InterstitialAd adInterstitial;
	
	private Context mContext;
	/**
	 * Starts false, so the first onResume plays no menu music and only flips this to true; once
	 * true it stays true, and every later resume restarts the music.
	 */
	public boolean isFromBackground=false;
	/**
	 * When true, onPause stops the menu music. Each path that opens a child screen or an ad clears
	 * it first, so the music keeps playing there, and onResume sets it back to true.
	 */
	public boolean goToBackground=true;
	
    /**
     * The layout must be set before configureView and showBanner, because both look up views by id
     * in it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_selection);
        mContext=this;
        configureView();
        showBanner();
    }
    @Override
    protected void onResume() {
   	 super.onResume();
    	 // Reports the app install asynchronously on every resume, using the given app id.
    	 Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
         
    	 if(isFromBackground){
    		 SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
    	 }
    	 else{
    		isFromBackground = !isFromBackground; 
    	 }
       goToBackground=true;
       
	    // onResume already runs on the UI thread, so the runnable runs at once; onStart has
	    // already put the AnimationDrawable backgrounds in place that it starts.
	    runOnUiThread(new Runnable() {
			public void run() {
				startButtonAnimation();
			}
		});
     // Sends one screen-view statistics call on every resume, built from string resources; the
     // null arguments are fields this screen leaves empty.
     OmnitureDAO.sendStatistics(getApplication(),
 			                            getString(R.string.omniture_sec_nuevo_juego),
 			                            getString(R.string.omniture_sec_portada),
 			                            null,
 			                            null,
 			                            getString(R.string.omniture_nuevo_juego),
 			                            null,
 			                            null);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();   	
      // The music is not stopped when a child screen of this app is opening, because the launching
      // code cleared goToBackground just before.
      if(goToBackground) SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();    	
    }

    public void onBackPressed(){
    	// The result must be set before super.onBackPressed finishes the activity, or it is lost.
    	setResult(2); 
    	super.onBackPressed();
    	// finish only schedules the pause, so the flag is already false when onPause runs and the
    	// music keeps playing on the screen being returned to.
    	goToBackground=false;
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
        // Rebuilds the backgrounds, logo and all five frame animations each time the screen
        // becomes visible, undoing what onStop released.
        enableDrawables();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// Stops the animations and frees their bitmaps while the screen is hidden; onStart
    	// rebuilds them all if the user comes back.
    	disableDrawables();
    	// Only a hint to the runtime to collect the bitmaps just dropped.
    	System.gc();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	RelativeLayout general_layout_game_selection = (RelativeLayout) findViewById(R.id.general_layout_game_selection);
        MemoryReleaseUtils.unbindDrawables(general_layout_game_selection);	
        // A random rival still pending must not answer a destroyed screen.
        GameDAO.getInstance(mContext).removeGetRandomPlayerListener(this);
		System.gc();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data); 
    	// Code 2 is shared by training games and random-rival games. A result of 0, which is also
    	// what a child closed without setting a result returns, ends this screen and passes 0 to
    	// its parent.
    	if ((requestCode == 2)&&(resultCode == 0)){
    		setResult(0);
		 	finish();
    	}else if (((requestCode == 2)||(requestCode == 9)||(requestCode == 10))&&(resultCode == 1)){
    	 	setResult(1);
    		finish();
    	}
    }
    
    /**
     * Order matters: the five configure calls must finish before startButtonAnimation runs in
     * onResume, since it casts each view's background to AnimationDrawable.
     */
    private void enableDrawables(){
    	RelativeLayout general_layout_game_selection = (RelativeLayout) findViewById(R.id.general_layout_game_selection);
    	general_layout_game_selection.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_seleccionjuego));
    	
    	ImageView background_selection = (ImageView) findViewById(R.id.background_selection);
    	background_selection.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_seleccion));
    	
    	ImageView game_selection_logo = (ImageView) findViewById(R.id.game_selection_logo);
    	game_selection_logo.setImageDrawable(getResources().getDrawable(R.drawable.logo_home));
    	
        // Each of these builds its frames from scratch, so every onStart decodes all 67 frame
        // bitmaps again.
        configureSelectFriendsAnimation();
        configureAleatAnimation();
        configuretrainingAnimation();
        configureMyFriendsSelection();
        configureSearchSelection();
    }
    
    /**
     * Builds a looping 25-frame animation for the friends button; at 50 ms per frame one loop
     * lasts 25 × 50 = 1250 ms.
     */
    private void configureSelectFriendsAnimation(){
        AnimationDrawable animationDrawable = new AnimationDrawable();
        int[] drawables = {R.drawable.balon0000,
            		R.drawable.balon0001,
            		R.drawable.balon0002,
            		R.drawable.balon0003,
            		R.drawable.balon0004,
            		R.drawable.balon0005,
            		R.drawable.balon0006,
            		R.drawable.balon0007,
            		R.drawable.balon0008,
            		R.drawable.balon0009,
            		R.drawable.balon0010,
            		R.drawable.balon0011,
            		R.drawable.balon0012,
            		R.drawable.balon0013,
            		R.drawable.balon0014,
            		R.drawable.balon0015,
            		R.drawable.balon0016,
            		R.drawable.balon0017,
            		R.drawable.balon0018,
            		R.drawable.balon0019,
            		R.drawable.balon0020,
            		R.drawable.balon0021,
            		R.drawable.balon0022,
            		R.drawable.balon0023,
            		R.drawable.balon0024};
        BitmapDrawable[] bitmaps = new BitmapDrawable[drawables.length];
        BitmapFactory.Options options=new BitmapFactory.Options();
        // inScaled false decodes each frame at its stored pixel size, without scaling it to the
        // screen density.
        options.inScaled = false;
        options.inDither=false;
        // Purgeable bitmaps let the system drop their pixel memory under pressure and decode it
        // again when drawn.
        options.inPurgeable=true;
        for(int i = 0; i < drawables.length; i++){
        	bitmaps[i] = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), drawables[i], options));
        	animationDrawable.addFrame(bitmaps[i], 50);
        }
        // Not one-shot, so once started the frames loop until stop is called.
        animationDrawable.setOneShot(false);
        
        ImageView imageButtonMyFriends = (ImageView) findViewById(R.id.image_my_friends);
        imageButtonMyFriends.setBackgroundDrawable(animationDrawable);
    }
    
    /**
     * Same construction as the friends animation, with 12 frames looping every 12 × 50 = 600 ms on
     * the random-rival button.
     */
    private void configureAleatAnimation(){
        AnimationDrawable animationDrawable = new AnimationDrawable();
        int[] drawables = {R.drawable.c000aleatorio,
	        		R.drawable.c001aleatorio,
	        		R.drawable.c002aleatorio,
	        		R.drawable.c003aleatorio,
	        		R.drawable.c004aleatorio,
	        		R.drawable.c005aleatorio,
	        		R.drawable.c006aleatorio,
	        		R.drawable.c007aleatorio,
	        		R.drawable.c008aleatorio,
	        		R.drawable.c009aleatorio,
	        		R.drawable.c010aleatorio,
	        		R.drawable.c011aleatorio,
    	        };
	    BitmapDrawable[] bitmaps = new BitmapDrawable[drawables.length];
	    BitmapFactory.Options options=new BitmapFactory.Options();
	    options.inScaled = false;
	    // A sample size of 1 keeps every pixel, which matches what the other animations get by
	    // default.
	    options.inSampleSize=1;
	    options.inDither=false;
	    options.inPurgeable=true;
	    for(int i = 0; i < drawables.length; i++){
	    	bitmaps[i] = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), drawables[i], options));
	    	animationDrawable.addFrame(bitmaps[i], 50);
	    }
        animationDrawable.setOneShot(false);
        
    	ImageView imageAleat = (ImageView) findViewById(R.id.image_aleat);
    	imageAleat.setBackgroundDrawable(animationDrawable);
    }
    
    /**
     * Builds the 8-frame loop (8 × 50 = 400 ms) for the friend-list option inside the friends
     * popup.
     */
    private void configureMyFriendsSelection(){
        AnimationDrawable animationDrawable = new AnimationDrawable();
        int[] drawables = {R.drawable.animacionamigos01,
	        		R.drawable.animacionamigos02,
	        		R.drawable.animacionamigos03,
	        		R.drawable.animacionamigos04,
	        		R.drawable.animacionamigos05,
	        		R.drawable.animacionamigos06,
	        		R.drawable.animacionamigos07,
	        		R.drawable.animacionamigos08};
        BitmapDrawable[] bitmaps = new BitmapDrawable[drawables.length];
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither=false;
        options.inPurgeable=true;
        for(int i = 0; i < drawables.length; i++){
        	bitmaps[i] = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), drawables[i], options));
        	animationDrawable.addFrame(bitmaps[i], 50);
        }
                
        animationDrawable.setOneShot(false);
        
        ImageView imageButtonMyFriendsSelection = (ImageView) findViewById(R.id.image_my_friends_selection);
        imageButtonMyFriendsSelection.setBackgroundDrawable(animationDrawable);
    }
    
    /**
     * Builds the 8-frame loop (400 ms) for the search-rival option inside the friends popup.
     */
    private void configureSearchSelection(){
        AnimationDrawable animationDrawable = new AnimationDrawable();
        int[] drawables = {R.drawable.animacionbuscador01,
	        		R.drawable.animacionbuscador02,
	        		R.drawable.animacionbuscador03,
	        		R.drawable.animacionbuscador04,
	        		R.drawable.animacionbuscador05,
	        		R.drawable.animacionbuscador06,
	        		R.drawable.animacionbuscador07,
	        		R.drawable.animacionbuscador08};
        BitmapDrawable[] bitmaps = new BitmapDrawable[drawables.length];
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither=false;
        options.inPurgeable=true;
        for(int i = 0; i < drawables.length; i++){
         	bitmaps[i] = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), drawables[i], options));
         	animationDrawable.addFrame(bitmaps[i], 50);
        }
        animationDrawable.setOneShot(false);
        
    	 ImageView imageSearch = (ImageView) findViewById(R.id.image_search_rival);
         imageSearch.setBackgroundDrawable(animationDrawable);
    }
    
    /**
     * Builds the 14-frame training loop, 14 × 50 = 700 ms per cycle.
     */
    private void configuretrainingAnimation(){
        AnimationDrawable animationDrawable = new AnimationDrawable();
        int[] drawables = {R.drawable.b000entrenamiento,
	        		R.drawable.b001entrenamiento,
	        		R.drawable.b002entrenamiento,
	        		R.drawable.b003entrenamiento,
	        		R.drawable.b004entrenamiento,
	        		R.drawable.b005entrenamiento,
	        		R.drawable.b006entrenamiento,
	        		R.drawable.b007entrenamiento,
	        		R.drawable.b008entrenamiento,
	        		R.drawable.b009entrenamiento,
	        		R.drawable.b010entrenamiento,
	        		R.drawable.b011entrenamiento,
	        		R.drawable.b012entrenamiento,
	        		R.drawable.b013entrenamiento};
        BitmapDrawable[] bitmaps = new BitmapDrawable[drawables.length];
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither=false;
        options.inPurgeable=true;
        for(int i = 0; i < drawables.length; i++){
        	bitmaps[i] = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), drawables[i], options));
        	animationDrawable.addFrame(bitmaps[i], 50);
        }
        
        animationDrawable.setOneShot(false);
        
    	ImageView imageTraining = (ImageView) findViewById(R.id.image_training);
    	imageTraining.setBackgroundDrawable(animationDrawable);
    }

	/**
	 * Undoes enableDrawables: each view's drawable is released and then detached, so later lookups
	 * of these backgrounds see null until onStart runs again.
	 */
	private void disableDrawables(){
    	RelativeLayout general_layout_game_selection = (RelativeLayout) findViewById(R.id.general_layout_game_selection);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(general_layout_game_selection);
        general_layout_game_selection.setBackgroundDrawable(null);
        
        ImageView background_selection = (ImageView) findViewById(R.id.background_selection);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(background_selection);
        background_selection.setBackgroundDrawable(null);
        
        ImageView game_selection_logo = (ImageView) findViewById(R.id.game_selection_logo);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(game_selection_logo);
        game_selection_logo.setImageDrawable(null);
    	
        // Must run before the backgrounds are set to null, because it casts and stops each view's
        // current AnimationDrawable.
        stopButtonsAnimation();
        
        ImageView imageButtonMyFriends = (ImageView) findViewById(R.id.image_my_friends);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageButtonMyFriends.getBackground();
        // Releases the frame bitmaps held by the animation before the view lets go of it.
        MemoryReleaseUtils.releaseAnimationDrawables(frameAnimation, true);
        imageButtonMyFriends.setBackgroundDrawable(null);
        
    	ImageView imageAleat = (ImageView) findViewById(R.id.image_aleat);
    	AnimationDrawable frameAnimationAleat = (AnimationDrawable) imageAleat.getBackground();
    	MemoryReleaseUtils.releaseAnimationDrawables(frameAnimationAleat, true);
    	imageAleat.setBackgroundDrawable(null);
    	
    	ImageView imageTraining = (ImageView) findViewById(R.id.image_training);
    	AnimationDrawable frameAnimationTraining = (AnimationDrawable) imageTraining.getBackground();
    	MemoryReleaseUtils.releaseAnimationDrawables(frameAnimationTraining, true);
    	imageTraining.setBackgroundDrawable(null);
    	
        ImageView imageButtonMyFriendsSelection = (ImageView) findViewById(R.id.image_my_friends_selection);
        AnimationDrawable frameAnimationMyFriendsSelection = (AnimationDrawable) imageButtonMyFriendsSelection.getBackground();
        MemoryReleaseUtils.releaseAnimationDrawables(frameAnimationMyFriendsSelection, true);
        imageButtonMyFriendsSelection.setBackgroundDrawable(null); 
        
    	ImageView imageSearch = (ImageView) findViewById(R.id.image_search_rival);
    	AnimationDrawable frameAnimationSearch = (AnimationDrawable) imageSearch.getBackground();
    	MemoryReleaseUtils.releaseAnimationDrawables(frameAnimationSearch, true);
    	imageSearch.setBackgroundDrawable(null); 
    }
    
    /**
     * Wires every tap on the screen once, in onCreate; the online and login state is read only
     * here, so a change later is not seen until the activity is created again.
     */
    private void configureView(){
    	ImageButton backButton = (ImageButton)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				onBackPressed();
			}
		});
    	
    	RelativeLayout relativeTraining = (RelativeLayout) findViewById(R.id.layout_training);
    	relativeTraining.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playGameModeSelectionSound(mContext);
				trainingAction();
			}
		});
    	
    	RelativeLayout relativeMyFriends = (RelativeLayout) findViewById(R.id.layout_my_friends);
    	RelativeLayout relativeAleat = (RelativeLayout) findViewById(R.id.layout_aleat);
    	
    	// The friends and random modes need a connection and a full login. When offline, in a
    	// training session, or logged out, both are greyed out and get no click listener, so
    	// tapping them does nothing.
    	if (!Reachability.isOnline(mContext)
    			||UserDAO.getInstance(mContext).isUserTrainingLogged()
				||!UserDAO.getInstance(mContext).isUserLogged()){
    		// A zero-length alpha animation kept after it ends acts as a fixed 50% opacity on both
    		// layouts.
    		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
        	alpha.setDuration(0);
        	alpha.setFillAfter(true);
            relativeMyFriends.startAnimation(alpha);
            relativeAleat.startAnimation(alpha);
    	}
    	else{
    		// The friends tile only opens the popup; the actual choice of friend list or search
    		// happens in the popup's own handlers.
    		relativeMyFriends.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				SoundDAO.getInstance(mContext).playGameModeSelectionSound(mContext);
    				myFriendsAction();
    			}
    		});
    		
    		relativeAleat.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				SoundDAO.getInstance(mContext).playGameModeSelectionSound(mContext);
    				getRandomPlayerAction();
    			}
    		});	
    	}
    	
    	// The popup handlers and the loading fragment are set up whichever branch ran above.
    	configureMyFriendsSelectionView();
    	configureLoadingView();
    }
    
    private void myFriendsAction(){
		showMyFriendsSelection();
    }
    
    /**
     * Starts package selection for a training game marked on a new Game object; request code 2 is
     * the one random-rival games use too, so onActivityResult handles both alike.
     */
    private void trainingAction(){
		Intent myIntent = new Intent(this, PackageSelectionActivity.class);
		Game game = new Game();
		game.setTrainingGame(true);
		myIntent.putExtra("game", game);
		goToBackground=false;
        startActivityForResult(myIntent, 2);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
    
    /**
     * The three main buttons always animate; the two popup animations are restarted only if the
     * popup was left open, so a hidden popup does not cycle.
     */
    private void startButtonAnimation(){
    	ImageView img = (ImageView) findViewById(R.id.image_my_friends);
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
        frameAnimation.start();
        
        ImageView imageAleat = (ImageView) findViewById(R.id.image_aleat);
        AnimationDrawable frameAnimationAleat = (AnimationDrawable) imageAleat.getBackground();
        frameAnimationAleat.start();
        
        ImageView imageTraining = (ImageView) findViewById(R.id.image_training);
        AnimationDrawable frameAnimationTraining = (AnimationDrawable) imageTraining.getBackground();
        frameAnimationTraining.start();
        
        RelativeLayout relativeMyFriendsSelection = (RelativeLayout) findViewById(R.id.select_my_friends);
		if (relativeMyFriendsSelection.getVisibility() == View.VISIBLE){        
        	ImageView imageButtonMyFriendsSelection = (ImageView) findViewById(R.id.image_my_friends_selection);
            AnimationDrawable frameAnimationMyFriendsSelection = (AnimationDrawable) imageButtonMyFriendsSelection.getBackground();
            frameAnimationMyFriendsSelection.start();
        	        
        	ImageView imageSearch = (ImageView) findViewById(R.id.image_search_rival);
            AnimationDrawable frameAnimationSearch = (AnimationDrawable) imageSearch.getBackground();
            frameAnimationSearch.start();
		}
    }
    
    /**
     * Mirrors startButtonAnimation, stopping the popup animations only when the popup is visible.
     */
    private void stopButtonsAnimation(){
    	ImageView img = (ImageView) findViewById(R.id.image_my_friends);
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
        frameAnimation.stop();
        
        ImageView imageAleat = (ImageView) findViewById(R.id.image_aleat);
        AnimationDrawable frameAnimationAleat = (AnimationDrawable) imageAleat.getBackground();
        frameAnimationAleat.stop();
        
        ImageView imageTraining = (ImageView) findViewById(R.id.image_training);
        AnimationDrawable frameAnimationTraining = (AnimationDrawable) imageTraining.getBackground();
        frameAnimationTraining.stop();
        
        RelativeLayout relativeMyFriendsSelection = (RelativeLayout) findViewById(R.id.select_my_friends);
        if (relativeMyFriendsSelection.getVisibility() == View.VISIBLE){      
        	ImageView imageButtonMyFriendsSelection = (ImageView) findViewById(R.id.image_my_friends_selection);
        	AnimationDrawable frameAnimationMyFriendsSelection = (AnimationDrawable) imageButtonMyFriendsSelection.getBackground();
        	frameAnimationMyFriendsSelection.stop();
        	
        	ImageView imageSearch = (ImageView) findViewById(R.id.image_search_rival);
        	AnimationDrawable frameAnimationSearch = (AnimationDrawable) imageSearch.getBackground();
        	frameAnimationSearch.stop();
        }
    }
    
    /**
     * The popup's dark backdrop is fixed at 80% opacity by a zero-length alpha animation; tapping
     * the backdrop closes the popup, and its two options open child screens.
     */
    private void configureMyFriendsSelectionView(){
    	AlphaAnimation alphaBackground = new AlphaAnimation(1.0f, 0.8f);
    	alphaBackground.setDuration(0);
    	alphaBackground.setFillAfter(true);
    		
    	FrameLayout frameBackGroundMyFriends = (FrameLayout) findViewById(R.id.frame_black_background_my_friends);
    	frameBackGroundMyFriends.startAnimation(alphaBackground);  	
    	frameBackGroundMyFriends.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				hideMyFriendsSelection();
			}
		});
    	
    	RelativeLayout myFriendsSelectionLayout = (RelativeLayout) findViewById(R.id.layout_my_friends_selection);
    	myFriendsSelectionLayout.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				myFriendsSelectionAction();
			}
		});
    	
    	RelativeLayout searchRivalLayout = (RelativeLayout) findViewById(R.id.layout_search_rival);
    	searchRivalLayout.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				searchRivalAction();
			}
		});
    	
    }
    
    /**
     * Opens the friend list for a result with code 10; onActivityResult finishes this screen only
     * when it returns 1.
     */
    private void myFriendsSelectionAction(){
        Intent myIntent = new Intent(this, SelectOpponentActivity.class);
		goToBackground=false; 
    	startActivityForResult(myIntent, 10);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
    
    /**
     * Opens the rival search for a result with code 9; onActivityResult finishes this screen only
     * when it returns 1.
     */
    private void searchRivalAction(){
        Intent myIntent = new Intent(this, SearchOpponentActivity.class);
        goToBackground=false;
    	startActivityForResult(myIntent, 9);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }
    
    
    /**
     * Runs a chain of checks, each showing an alert and returning early: training mode, no
     * connection, then too many games. Only when all pass does it show the loader and send the
     * request, whose answer comes back through onSuccessfulGetRandomPlayer or
     * onFailureGetRandomPlayer.
     */
    private void getRandomPlayerAction(){
        
    	boolean trainingMode = UserDAO.getInstance(mContext).isTrainingMode();
		if (trainingMode) {
			AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.ranking_not_available_without_session), this);
			return;
		} 
		
    	
    	if(!Reachability.isOnline(mContext)){
			AlertUtils.showNoInternetAlertView (this);
    		return;
    	}
    	
    	
    	// The limit applies only above 100: with 100 games a new random game is still allowed,
    	// with 101 it is refused.
    	if (GameDAO.getInstance(mContext).getUserGames().size() > 100){
    		AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.max_games_reached), this);
    		return;
    	}
    	
    	
    	// The loader is shown before the request so the user sees it while waiting;
    	// showLoadingFragment ignores the call if the loader is already playing.
    	showLoadingFragment();
    	
    	UserASTrivial userASTrivial = UserDAO.getInstance(mContext).getCurrentUser();
    	String userOpponents = GameDAO.getInstance(mContext).getCurrentOpponentsIds(mContext);
    	String userOpponentsWithUserId = "";
    	
    	// The user's own id is wrapped in double quotes and joined to the list of current
    	// opponents. With id 42 and no opponents the result is "42" in quotes; with an opponent
    	// list X it is X,"42".
    	if (userOpponents.length() == 0){
    		userOpponentsWithUserId = "\"" + userASTrivial.getIdUser() + "\"";
    	}else {
    		userOpponentsWithUserId = userOpponents + "," + "\"" + userASTrivial.getIdUser() + "\"";
    	}
    	
    	// The listener is registered before the request is sent, so the answer cannot arrive with
    	// no one listening; each callback path below removes it again.
    	GameDAO.getInstance(mContext).addGetRandomPlayerListener(this);
		GameDAO.getInstance(mContext).requestGetRandomPlayer(userOpponentsWithUserId, mContext);
    }
    
    /**
     * Shows the popup with a fade-in and starts its two frame animations, which enableDrawables
     * built but left stopped.
     */
    private void showMyFriendsSelection(){
    	RelativeLayout relativeMyFriendsSelection = (RelativeLayout) findViewById(R.id.select_my_friends);
    	relativeMyFriendsSelection.setVisibility(View.VISIBLE);
    	
    	Animation slideInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_in);
    	relativeMyFriendsSelection.startAnimation(slideInAnimation);
    	
    	ImageView imageButtonMyFriendsSelection = (ImageView) findViewById(R.id.image_my_friends_selection);
    	AnimationDrawable frameAnimation = (AnimationDrawable) imageButtonMyFriendsSelection.getBackground();
    	frameAnimation.start();
    	
    	ImageView imageSearch = (ImageView) findViewById(R.id.image_search_rival);
    	AnimationDrawable frameAnimationSearch = (AnimationDrawable) imageSearch.getBackground();
    	frameAnimationSearch.start();
    }
    
    private void hideMyFriendsSelection(){
    	RelativeLayout relativeMyFriendsSelection = (RelativeLayout) findViewById(R.id.select_my_friends);
    	// Visibility is set to GONE once the fade-out has started, so the fade is still drawn. The
    	// frame animations are stopped as well, so hidden views do not keep cycling.
    	Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_out);
    	relativeMyFriendsSelection.startAnimation(fadeOutAnimation);
    	relativeMyFriendsSelection.setVisibility(View.GONE);
    	
    	ImageView imageButtonMyFriendsSelection = (ImageView) findViewById(R.id.image_my_friends_selection);
    	AnimationDrawable frameAnimation = (AnimationDrawable) imageButtonMyFriendsSelection.getBackground();
    	frameAnimation.stop();
    	
    	ImageView imageSearch = (ImageView) findViewById(R.id.image_search_rival);
    	AnimationDrawable frameAnimationSearch = (AnimationDrawable) imageSearch.getBackground();
    	frameAnimationSearch.stop();
    }
	
	/**
	 * Hides the loader first, then reads the rival the DAO picked. A null or empty id counts as a
	 * failure and goes through the failure handler, which hides the loader again; that second call
	 * does nothing, because the loader is no longer playing.
	 */
	public void onSuccessfulGetRandomPlayer() {
		hideLoadingFragment();	
		
		String opponentId = GameDAO.getInstance(mContext).getRandomPlayerIdSelected();
		String opponentName = GameDAO.getInstance(mContext).getRandomPlayerNameSelected();
		
		
		if(opponentId == null || opponentId.length() == 0) {
			onFailureGetRandomPlayer("");
		}else{
			// The listener is removed before leaving, so a later answer from the DAO does not
			// reach this screen.
			GameDAO.getInstance(mContext).removeGetRandomPlayerListener(this);
			UserASTrivial currentUser = UserDAO.getInstance(mContext).getCurrentUser();
			Game game = new Game();
			// The current user is the home side and the random rival the away side of the new game
			// passed to package selection under request code 2.
			game.setHomeUserId(currentUser.getIdUser());
			game.setHomeUserName(currentUser.getNameUser());
			game.setAwayUserId(opponentId);
			game.setAwayUserName(opponentName);
			
			Intent myIntent = new Intent(this, PackageSelectionActivity.class);
			myIntent.putExtra("game", game);
			goToBackground=false; 
	        startActivityForResult(myIntent, 2);
	        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
	}

	/**
	 * The message argument is not shown to the user; a fixed error string is used for every
	 * failure, including the empty-id case from the success callback.
	 */
	public void onFailureGetRandomPlayer(String message) {
		GameDAO.getInstance(mContext).removeGetRandomPlayerListener(this);
		
		
		AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.get_random_player_error), this);
		
		hideLoadingFragment();
	}
	
	
    
    /**
     * The loading fragment is added to its container once; show and hide only toggle the
     * container's visibility and the fragment's animation and do not add or remove the fragment
     * again.
     */
    private void configureLoadingView(){
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	loadingFragment = new LoadingFragment();
    	fragmentTransaction.add(R.id.fragmentContainerLoading, loadingFragment);
    	fragmentTransaction.commit();
    }
    
    /**
     * The isPlaying flag guards against starting the animation twice when the loader is requested
     * while it is already shown.
     */
    private void showLoadingFragment(){
    	if (!loadingFragment.isPlaying()){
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
     * Guarded by isPlaying, so calling it twice, or before the loader was shown, changes nothing.
     */
    private void hideLoadingFragment(){
    	if (loadingFragment.isPlaying()){
    		loadingFragment.setPlaying(false);
    		loadingFragment.stopAnimating();
    		
    		FragmentManager fragmentManager = getSupportFragmentManager();
    		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    		fragmentTransaction.commit();
    		
    		FrameLayout frameLoadingFragment = (FrameLayout) findViewById(R.id.fragmentContainerLoading);
    		frameLoadingFragment.setVisibility(View.GONE);
    		
    		Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_out);
    		frameLoadingFragment.startAnimation(pushOut);
    	}
    }

    /**
     * Builds a 320x50 banner ad for this screen's ad section and puts it in the banner layout.
     */
    protected void showBanner() {
        String sectionAd = "7811748/trivias_app/android/modo_juego";
        
        adViewBanner = new AdView(this, 0, sectionAd, "320x50");
        RelativeLayout rlMain=(RelativeLayout) findViewById(R.id.banner_layout);
        // Clearing the container first leaves only the newly created banner in it.
        rlMain.removeAllViews();
        rlMain.addView(adViewBanner);
    }
    
    /**
     * Requests a 320x480 interstitial; the result arrives through onAdRetrieved or onAdNotFound,
     * since the activity registers itself as the listener.
     */
    public void showInterstitial(){
    	String sectionAd = "7811748/trivias_app/android/ayuda";
    	adInterstitial = new InterstitialAd(this, sectionAd, "320x480");
    	adInterstitial.setAdViewListener(this);
    	adInterstitial.retrieveAd();
    }

	/**
	 * The intent is launched only if an interstitial was requested first, so a callback with no
	 * request does nothing.
	 */
	public void onAdRetrieved(Intent intent) {
		if (adInterstitial != null){
			// Keeps the menu music on while the ad is shown, as the other child screens do.
			goToBackground=false;
			startActivity(intent);
			interstitialShown = true;
		}
	}

	/**
	 * A missing ad just clears the flag; the screen stays as it is.
	 */
	public void onAdNotFound() {
		interstitialShown = false;
	}
}

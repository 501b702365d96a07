/*
 * Shows an eight-page swipeable tutorial with a row of page indicator images, and keeps the menu
 * background music going while the user is logged in. createViewPager fills an insertion-ordered
 * map with eight fragments keyed "0_fragment" to "7_fragment", and TutorialPagerAdapter looks
 * pages up again by the same key pattern. Each page change goes through onPageSelected to
 * selectPageControl, which redraws all eight indicators. The flags goToBackground and
 * isFromBackground are shared between the lifecycle callbacks, back handling and the interstitial
 * ad callbacks to decide when music stops or restarts.
 */
package com.jalnenia.trivias.Activities.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.Settings;
import com.prisadigital.realmedia.adlib.AdView;
import com.prisadigital.realmedia.adlib.InterstitialAd;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.Fragments.Settings.TutorialViewPagerFragment;
import com.jalnenia.trivias.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class TutorialActivity extends FragmentActivity  implements ViewPager.OnPageChangeListener, InterstitialAd.InterstitialAdViewListener{
	
    /**
     * Page count reported by the adapter; it must equal the number of map entries made in
     * createViewPager, because a position with no entry makes getItem fail on a null fragment.
     */
    static final int NUM_ITEMS = 8;
    
	protected InterstitialAd adInterstitial; // Intertsial Ad
	protected AdView adViewBanner = null;
	protected boolean interstitialShown = false; // When WE SHOW IT IS TRUE
	protected boolean needReloadAllAd = false;
	/**
	 * Starts false so the first onResume after creation only arms it and does not restart music
	 * that is already playing.
	 */
	public boolean isFromBackground = false; // Control if the music has to resume in onResume()
	/**
	 * Reset to true on every onResume and cleared just before a deliberate exit (back press,
	 * interstitial, logged-in start), so onPause stops the music only when the app itself is
	 * leaving the foreground.
	 */
	public boolean goToBackground = true; // Control if we go to another activity
    
    ViewPager mPager;
    TutorialPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private Map<String,Fragment> fragmens;
    private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		mContext = this;
		
		configureView();
		// Control music
		if( UserDAO.getInstance(mContext).isUserLogged() ){
			this.goToBackground = false;
			showInterstitial();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both conditions are needed: users who are not logged in never get music from this
		// screen, and a false goToBackground means the pause comes from our own navigation.
		if( UserDAO.getInstance(mContext).isUserLogged() && goToBackground ){
			SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
		// The first resume after onCreate only sets isFromBackground; any later resume, for
		// example on return from the ad or from the home screen, restarts the music for a
		// logged-in user.
		if( UserDAO.getInstance(mContext).isUserLogged() && isFromBackground ){
			SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
		}else{
			isFromBackground = true;
		}
		
		this.goToBackground = true;
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		// Cleared after finishing is requested but before the resulting onPause runs, so leaving
		// by back keeps the menu music playing.
		goToBackground = false;
    }
	
	private void configureView(){
		// Set button back click
        ImageButton backButton = (ImageButton)findViewById( R.id.backButton );
        // The back button is optional in the layout; without it only the system back key closes
        // the screen.
        if( null != backButton ){
        	backButton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					 onBackPressed();
				}
			});
        }
                        
		// Create ViewPager
        createViewPager();
	}
	
	private void createViewPager(){
        // A LinkedHashMap keeps the insertion order, although lookups are by key only. Each key
        // must be the page index followed by "_fragment", the form the adapter rebuilds in
        // getItem.
        fragmens =  new LinkedHashMap<String,Fragment>();
        
        // Every page is the same fragment class; it tells the pages apart by the "pos" argument
        // the adapter sets later.
        Fragment tutorialFragment = Fragment.instantiate(this, TutorialViewPagerFragment.class.getName());
        fragmens.put("0_fragment", tutorialFragment);
        
        tutorialFragment = Fragment.instantiate(this, TutorialViewPagerFragment.class.getName());
        fragmens.put("1_fragment", tutorialFragment);
        
        tutorialFragment = Fragment.instantiate(this, TutorialViewPagerFragment.class.getName());
        fragmens.put("2_fragment", tutorialFragment);
        
        tutorialFragment = Fragment.instantiate(this, TutorialViewPagerFragment.class.getName());
        fragmens.put("3_fragment", tutorialFragment);
        
        tutorialFragment = Fragment.instantiate(this, TutorialViewPagerFragment.class.getName());
        fragmens.put("4_fragment", tutorialFragment);
        
        tutorialFragment = Fragment.instantiate(this, TutorialViewPagerFragment.class.getName());
        fragmens.put("5_fragment", tutorialFragment);
        
        tutorialFragment = Fragment.instantiate(this, TutorialViewPagerFragment.class.getName());
        fragmens.put("6_fragment", tutorialFragment);
        
        tutorialFragment = Fragment.instantiate(this, TutorialViewPagerFragment.class.getName());
        fragmens.put("7_fragment", tutorialFragment);
        
        mViewPager =(ViewPager) findViewById(R.id.pager);
        FragmentPagerAdapter adapter = new TutorialActivity.TutorialPagerAdapter(fragmens,getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // Page changes are sent to this activity's onPageSelected, which updates the indicators.
        mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		selectPageControl(position);
	}
	
	/**
	 * Every indicator is first reset to inactive and then only the one whose index matches is set
	 * active, so one image is active at a time. For example, position 2 leaves pageControl3 active
	 * and the other seven inactive. An indicator missing from the layout is skipped.
	 */
	private void selectPageControl(int position){
        ImageView pageControl1Image = (ImageView)findViewById( R.id.pageControl1 );
        if( null != pageControl1Image ){
        	pageControl1Image.setImageDrawable( getResources().getDrawable( R.drawable.inactivo ) );
        	if( position == 0 ){
        		pageControl1Image.setImageDrawable( getResources().getDrawable( R.drawable.activo ) );
        	}
        }
        ImageView pageControl2Image = (ImageView)findViewById( R.id.pageControl2 );
        if( null != pageControl2Image ){
        	pageControl2Image.setImageDrawable( getResources().getDrawable( R.drawable.inactivo ) );
        	if( position == 1 ){
        		pageControl2Image.setImageDrawable( getResources().getDrawable( R.drawable.activo ) );
        	}
        }
        ImageView pageControl3Image = (ImageView)findViewById( R.id.pageControl3 );
        if( null != pageControl3Image ){
        	pageControl3Image.setImageDrawable( getResources().getDrawable( R.drawable.inactivo ) );
        	if( position == 2 ){
        		pageControl3Image.setImageDrawable( getResources().getDrawable( R.drawable.activo ) );
        	}
        }
        ImageView pageControl4Image = (ImageView)findViewById( R.id.pageControl4 );
        if( null != pageControl4Image ){
        	pageControl4Image.setImageDrawable( getResources().getDrawable( R.drawable.inactivo ) );
        	if( position == 3 ){
        		pageControl4Image.setImageDrawable( getResources().getDrawable( R.drawable.activo ) );
        	}
        }
        ImageView pageControl5Image = (ImageView)findViewById( R.id.pageControl5 );
        if( null != pageControl5Image ){
        	pageControl5Image.setImageDrawable( getResources().getDrawable( R.drawable.inactivo ) );
        	if( position == 4 ){
        		pageControl5Image.setImageDrawable( getResources().getDrawable( R.drawable.activo ) );
        	}
        }
        ImageView pageControl6Image = (ImageView)findViewById( R.id.pageControl6 );
        if( null != pageControl6Image ){
        	pageControl6Image.setImageDrawable( getResources().getDrawable( R.drawable.inactivo ) );
        	if( position == 5 ){
        		pageControl6Image.setImageDrawable( getResources().getDrawable( R.drawable.activo ) );
        	}
        }
        ImageView pageControl7Image = (ImageView)findViewById( R.id.pageControl7 );
        if( null != pageControl7Image ){
        	pageControl7Image.setImageDrawable( getResources().getDrawable( R.drawable.inactivo ) );
        	if( position == 6 ){
        		pageControl7Image.setImageDrawable( getResources().getDrawable( R.drawable.activo ) );
        	}
        }
        ImageView pageControl8Image = (ImageView)findViewById( R.id.pageControl8 );
        if( null != pageControl8Image ){
        	pageControl8Image.setImageDrawable( getResources().getDrawable( R.drawable.inactivo ) );
        	if( position == 7 ){
        		pageControl8Image.setImageDrawable( getResources().getDrawable( R.drawable.activo ) );
        	}
        }
	}
	
	protected void showBanner(){
	}
	
	/*
	 * Interstitial ad
	 */
	
	public void showInterstitial(){
		// The ad section path and the "320x480" size identify the full-screen slot requested from
		// the ad library.
		String sectionAd = "AD_NETWORK_ID/trivias_app/android/ayuda";
		adInterstitial = new InterstitialAd( this, sectionAd, "320x480");
		// Registering this activity as the listener routes the result to onAdRetrieved on success
		// or to onAdNotFound when no ad is available.
		adInterstitial.setAdViewListener(this);
		adInterstitial.retrieveAd();
	}
	
	@Override
	public void onAdRetrieved(Intent intent) {
		if( adInterstitial != null ){ 
			// Opening the ad pauses this activity; goToBackground is cleared here, as onResume
			// may have set it again since onCreate, so the music keeps playing.
			this.goToBackground = false;
			startActivity(intent);
			// Records that the ad was actually opened; onAdNotFound clears it again.
			interstitialShown = true;
		}
		
	}

	@Override
	public void onAdNotFound() {
		interstitialShown = false;
	}
	
	/**
	 * Static, so the adapter holds no reference to the activity and works only on the fragment map
	 * passed in.
	 */
	public static class TutorialPagerAdapter extends FragmentPagerAdapter {
        private Map<String,Fragment>  mfragments; 
        public TutorialPagerAdapter(Map<String,Fragment>  fragmentsCreated,FragmentManager fm) {
            super(fm);
            mfragments = fragmentsCreated;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int pos) {
            // The key is rebuilt from the position: pos 3 gives "3_fragment". FragmentPagerAdapter
            // calls getItem only when the fragment manager has no fragment for that position yet.
            Fragment newFragment = mfragments.get(pos + "_fragment");

            Bundle args = new Bundle();
            // The fragment reads its page index from this argument; it is set on every call, just
            // before the fragment is handed to the pager.
            args.putInt("pos", pos);
            newFragment.setArguments(args);

            return newFragment;
        }
    }
}

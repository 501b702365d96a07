/*
 * Lets the signed-in player search other users by name and pick one to start a new game against.
 * When the player enters at least three non-numeric characters and presses Done or Enter, the
 * screen shows the loading overlay and registers itself as a search listener on UserDAO. It then
 * sends the query along with a quoted, comma-separated exclusion list of ids built at startup.
 * When UserDAO reports back, the listener is removed, the overlay hidden, and the adapter refills
 * itself from UserDAO's shared searched-opponents list. Tapping Invite on a row builds a Game and
 * opens package selection for a result; a result of 1 closes this screen with result 1 as well.
 */
package com.jalnenia.trivias.Activities.SelectOpponent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.jalnenia.trivias.Activities.PackageSelection.PackageSelectionActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.Opponent;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.Fragments.Home.LoadingFragment;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.StringUtils;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.ArrayList;

public class SearchOpponentActivity extends FragmentActivity implements UserDAO.UserDAOSearchUsersListener{
	
	private Context mContext;
	private OpponentsListAdapter mAdapter;
	private ListView opponentsListView;
	private LoadingFragment loadingFragment;
	/**
	 * Stays false until the first onResume, so menu music is only restarted on later resumes, not
	 * on first display.
	 */
	public boolean isFromBackground = false;
	/**
	 * Cleared by onBackPressed so onPause keeps the music playing while leaving for the previous
	 * screen; onResume sets it back to true.
	 */
	public boolean goToBackground = true;
	/**
	 * Exclusion list passed with every search, such as "7","9","3", built once in loadInformation;
	 * requestSearch depends on it being set first.
	 */
	private String userOpponentsWithUserId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.search_opponent);
    	mContext = this;
    	
    	// configureView must run first: it creates the adapter and the loading fragment that
    	// requestSearch and the search callbacks use.
    	configureView();
    	loadInformation();
    }
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Plays the reverse of the slide used when opening package selection.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		// onPause runs later than this call, so clearing the flag after super still keeps the
		// music from being stopped on the way back.
		goToBackground=false;
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        
        // Install published notifier for Facebook ADS
        Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
        
        // First resume only arms the flag; each resume after that restarts the menu music.
        if(isFromBackground){
    		SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
        }
        else{
        	isFromBackground=true;
        }     
        goToBackground=true;
       //Start Omniture
       OmnitureDAO.sendStatistics(
               getApplication(), 
               getString(R.string.omniture_sec_nuevo_juego),
               getString(R.string.omniture_sec_buscar_rival),
               null, 
               null, 
               getString(R.string.omniture_nuevo_juego), 
               null, 
               null
       );//End Omniture
    }

    @Override
    protected void onPause() {
        super.onPause();  
        // Music is stopped only when the activity goes away without the back button, such as when
        // another screen opens or the app leaves the foreground.
        if(goToBackground){
        	SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
        }      
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Restores the three backgrounds that onStop drops, so the screen is never shown without
        // them.
        enableDrawables();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Backgrounds are released while the activity is not visible and set again in onStart.
        disableDrawables();
        System.gc();
    }
    
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener so a search reply arriving after destruction does not reach this
        // activity.
        UserDAO.getInstance(mContext).removeSearchUsersListener(this);
        
        if(loadingFragment != null){
        	loadingFragment.disableDrawables();
        }
        RelativeLayout general_settings_layout = (RelativeLayout)findViewById(R.id.generalLayoutSearchOponent);
		// Releases drawables for the whole view tree rooted at the main layout.
		MemoryReleaseUtils.unbindDrawables(general_settings_layout);
        System.gc();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 is the package-selection launch in OpponentsOnClickListener; when it
		// returns result 1, that result is passed up to this screen's caller and the screen
		// closes.
		if(requestCode == 2 && resultCode == 1){
			this.setResult(1);
			finish();
		}
	}
	
	private void enableDrawables(){
		RelativeLayout generalLayoutSearchOponent = (RelativeLayout)findViewById(R.id.generalLayoutSearchOponent);
		generalLayoutSearchOponent.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondobuscador));
		
		RelativeLayout searchView = (RelativeLayout)findViewById(R.id.searchView);
        searchView.setBackgroundDrawable(getResources().getDrawable(R.drawable.buscador_amigos));
        
        RelativeLayout topBarLayout = (RelativeLayout)findViewById(R.id.topBarLayout);
        topBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.cabecera_pregunta_1player));
	}
	
    private void disableDrawables(){
    	RelativeLayout generalLayoutSearchOponent = (RelativeLayout)findViewById(R.id.generalLayoutSearchOponent);
		// Each container's background is unbound and then set to null so it can be reclaimed;
		// enableDrawables loads it again from resources.
		MemoryReleaseUtils.unbindDrawablesNotRecursive(generalLayoutSearchOponent);
		generalLayoutSearchOponent.setBackgroundDrawable(null);
		
		RelativeLayout searchView = (RelativeLayout)findViewById(R.id.searchView);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(searchView);
		searchView.setBackgroundDrawable(null);
		
		RelativeLayout topBarLayout = (RelativeLayout)findViewById(R.id.topBarLayout);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(topBarLayout);
		topBarLayout.setBackgroundDrawable(null);
    }
    
	private void configureView() {
		//--------------------------------Cabecera-------------------------
		ImageView userImage = (ImageView)findViewById(R.id.playerPhoto);
		
		// Email-session users get the fixed placeholder picture; others get their Facebook picture
		// drawn with the mask resource, with the placeholder resource given as the default.
		if(UserDAO.getInstance(mContext).checkEmailSession()){
			userImage.setImageResource(R.drawable.jugadordesconocido);
		}else{
			ImageLoader mgr = new ImageLoader(mContext);
			mgr.DisplayImageWithMask(FacebookDAO.getInstance(mContext).getCurrentUserPictureUrl(), userImage, 
					R.drawable.jugadordesconocido, R.drawable.mascarajugador02);
		}
		
		TextView playerName = (TextView)findViewById(R.id.playerName);
		FontUtils.setCustomfont(mContext, playerName, "hel_bdcn");
		playerName.setText(UserDAO.getInstance(mContext).getCurrentUser().getNameUser());
		
		//-------------------------------Buscador-----------------------------
		final EditText searchEditText = (EditText)findViewById(R.id.searchEditText);
		FontUtils.setCustomfont(mContext, searchEditText, "hel_bdcn");
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Either the Done key or a hardware Enter starts a search.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			            || (actionId == EditorInfo.IME_ACTION_DONE)) {
					String searchText = v.getText().toString();
					// Text shorter than three characters gets an error whose message has 3
					// inserted by String.format; for example "ab" is rejected, "123" is rejected
					// as numeric, and "ana" is searched.
					if(searchText.length() < 3){
						AlertUtils.showErrorAlertView(String.format(getResources().getString(R.string.search_min_characters_error), 3), SearchOpponentActivity.this);
					}else{
						if(StringUtils.isNumeric(searchText)){
							AlertUtils.showErrorAlertView(getResources().getString(R.string.numeric_user_error), SearchOpponentActivity.this);
						}else{
							requestSearch(v.getText().toString());
						}
					}
		          }
				// Returning false leaves the event unconsumed, so the editor's default handling of
				// the action still runs.
				return false;
			}
			
		});
		
		//---------------------------------Botonera ----------------------------------
		Button backButton = (Button)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				onBackPressed();
			}
			
		});
		
		opponentsListView = (ListView) findViewById(R.id.opponents_list);
		
		// The divider is removed because each cell draws its own top, middle or bottom table
		// piece.
		opponentsListView.setDividerHeight(0);
		opponentsListView.setDivider(null);
		
		mAdapter = new OpponentsListAdapter(mContext);
        // The shared list is emptied before being copied, so the adapter starts with no rows and
        // earlier results are not shown.
        UserDAO.getInstance(mContext).getSearchedOpponents().clear();
        ArrayList<Opponent> opponents = UserDAO.getInstance(mContext).getSearchedOpponents();
		for(int i=0; i < opponents.size(); i++){
			mAdapter.addItem(opponents.get(i));
		}

		opponentsListView.setAdapter(mAdapter);
		
		// The loading fragment has to exist before the first search, because showLoadingFragment
		// reads its state.
		this.configureLoadingView();
	}
	
	private void loadInformation(){
		UserDAO.getInstance(mContext).getSearchedOpponents().clear();
		// The player's own id is always appended, so it is part of the exclusion list sent with
		// each search.
		String userId = UserDAO.getInstance(mContext).getCurrentUserId(this);
		userOpponentsWithUserId = GameDAO.getInstance(mContext).getCurrentOpponentsIds(mContext);
		// With no current opponents the list is just the quoted user id, for example "3";
		// otherwise it is appended, turning "7","9" into "7","9","3".
		if(userOpponentsWithUserId.length()==0){
			userOpponentsWithUserId = "\""+userId+"\"";
		}else{
			userOpponentsWithUserId = userOpponentsWithUserId + ",\""+userId+"\"";
		}
	}
    
    public void requestSearch( String searchId ){
    	this.showLoadingFragment();
    	// The listener is added for each request and removed again in both the success and the
    	// failure callback.
    	UserDAO.getInstance(mContext).addSearchUsersListener(this);
    	UserDAO.getInstance(mContext).requestSearchUsers(searchId, userOpponentsWithUserId, mContext);
    }
    
	private void configureLoadingView(){
    	FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		loadingFragment = new LoadingFragment();
    	fragmentTransaction.add(R.id.fragmentContainerLoading, loadingFragment);
    	fragmentTransaction.commit();
    }
    
    private void showLoadingFragment(){
    	// The isPlaying guard keeps a second search during a pending one from restarting the
    	// animation and fade-in.
    	if(!loadingFragment.isPlaying()){
			loadingFragment.setPlaying(true);
			loadingFragment.startAnimating();
			loadingFragment.enableRegularLoadingImage();
			FrameLayout frameLoadingFragment = (FrameLayout)this.findViewById(R.id.fragmentContainerLoading);
			frameLoadingFragment.setVisibility(View.VISIBLE);
			Animation pushIn = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_in);
			frameLoadingFragment.startAnimation(pushIn);
		}
    }
    
    private void hideLoadingFragment(){
    	// Hides only when showing, so a reply that comes after the overlay is already hidden does
    	// nothing.
    	if(loadingFragment.isPlaying()){
			loadingFragment.setPlaying(false);
			loadingFragment.stopAnimating();
			FrameLayout frameLoadingFragment = (FrameLayout)this.findViewById(R.id.fragmentContainerLoading);
			frameLoadingFragment.setVisibility(View.GONE);
			Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_out);
			frameLoadingFragment.startAnimation(pushOut);
		}
    }
        	
	//----------INTERFACE METHODS----------
	
	@Override
	public void onSuccessfulSearchUsers() {
		UserDAO.getInstance(mContext).removeSearchUsersListener(this);
		hideLoadingFragment();
		// Results are already in UserDAO's shared list; reloadData copies them into the adapter.
		mAdapter.reloadData();
	}

	@Override
	public void onFailureSearchUsers( String error ) {
		// On failure only the overlay is hidden, and the list keeps showing whatever rows it had
		// before.
		UserDAO.getInstance(mContext).removeSearchUsersListener(this);
		hideLoadingFragment();
	}
    
  //----------------LIST ADAPTER-----------------------
	
	private class OpponentsListAdapter extends BaseAdapter {
        /**
         * Adapter-owned list of references to the Opponent objects from UserDAO, rebuilt on each
         * reload.
         */
        private ArrayList<Opponent> mData = new ArrayList<Opponent>();
        private LayoutInflater mInflater;
        private Context ctx;

        public OpponentsListAdapter(Context context) {
        	ctx = context;
            mInflater = (LayoutInflater)SearchOpponentActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void reloadData(){
        	mData.clear();
        	// A null list from UserDAO leaves the adapter empty instead of failing.
        	ArrayList<Opponent> opponents = UserDAO.getInstance(ctx).getSearchedOpponents();
    		if(opponents!=null){
    			for (Opponent opponent : opponents) {
    				addItem(opponent);
    			}
    		}
    		notifyDataSetChanged();
        }
        
        public void addItem(final Opponent item) {
            mData.add(item);
            // Each addition notifies the list, so a reload of n items triggers n+1 notifications,
            // including the final one in reloadData.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Opponent getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Opponent currentItem = getItem(position);
            View view = null;
            // Recycled rows are reused, which is why every branch below sets both margins and the
            // background explicitly, so no stale state remains.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.search_opponent_list_cell, null);
            } else {
                view = convertView;
            }
            
            TextView playerName = (TextView)view.findViewById(R.id.playerName);
            FontUtils.setCustomfont(mContext, playerName, "hel_bdcn");
    		playerName.setText(currentItem.getName());
    		TextView textInvite = (TextView)view.findViewById(R.id.textInvite);
    		FontUtils.setCustomfont(mContext, textInvite, "hel_bdcn");
    		
    		RelativeLayout relativeBackground = (RelativeLayout)view.findViewById(R.id.general_background_cell_search);
    		FrameLayout frameMarginSup = ((FrameLayout)view.findViewById(R.id.offsetSup));
    		FrameLayout frameMarginInf = (FrameLayout)view.findViewById(R.id.offsetInf);
    		// Background depends on row position: a single row gets the one-piece table with the
    		// top margin. With three rows, row 0 gets the top piece, row 1 the middle piece and
    		// row 2 the bottom piece with the bottom margin.
    		if(mData.size() == 1){
    			frameMarginSup.setVisibility(View.VISIBLE);
    			frameMarginInf.setVisibility(View.GONE);
    			relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablaunica));
    			
    		}else if(position == 0){
    			frameMarginSup.setVisibility(View.VISIBLE);
    			frameMarginInf.setVisibility(View.GONE);
    			relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablasuperior002_amigos));
    			
    		}else if(position == mData.size()-1){
    			frameMarginSup.setVisibility(View.GONE);
    			frameMarginInf.setVisibility(View.VISIBLE);
    			relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablainferior002_amigos));
    			
    		}else{
    			frameMarginSup.setVisibility(View.GONE);
    			frameMarginInf.setVisibility(View.GONE);
    			relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablaintermedia002_amigos));
    		}
    		
    		Button inviteButton = (Button)view.findViewById(R.id.inviteButton);
    		// A new listener is bound on every getView, so a recycled row's button always carries
    		// its current position.
    		inviteButton.setOnClickListener(new OpponentsOnClickListener(position));
    		
            return view;
        }
    }
	
	public class OpponentsOnClickListener implements View.OnClickListener{
		
		/**
		 * Position of the row whose button was tapped, used to index UserDAO's searched-opponents
		 * list.
		 */
		int index = 0;
		
		public OpponentsOnClickListener(int index){
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
			
			// The opponent is looked up in UserDAO's shared list by row position, not in the
			// adapter's own copy.
			ArrayList<Opponent> searchedOpponents = UserDAO.getInstance(mContext).getSearchedOpponents();
			Opponent opponent = searchedOpponents.get(index);
			
			String userDevice = UserDAO.getInstance(mContext).getStoredDeviceId(mContext);
			// The same-device error appears only when the opponent's device id matches the stored
			// one ignoring case and the stored id is not the fixed constant below.
			if(opponent.getDeviceId().equalsIgnoreCase(userDevice) 
					&& !userDevice.equalsIgnoreCase("0000000000000000000000000000000000000000000000000000000000000000")){
				AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.same_deviceId_error), SearchOpponentActivity.this);
			}else{
				UserASTrivial user = UserDAO.getInstance(mContext).getCurrentUser();
				
				String opponentId = opponent.getUserId();
				// The current user becomes the home side and the chosen opponent the away side of
				// the new game.
				Game game = new Game();
				game.setHomeUserId(user.getIdUser());
				game.setHomeUserName(user.getNameUser());
				game.setAwayUserId(opponentId);
				game.setAwayUserName(opponent.getName());
				
				Intent myIntent = new Intent(SearchOpponentActivity.this, PackageSelectionActivity.class);
                myIntent.putExtra("game", game);
                // Request code 2 is matched in onActivityResult to close this screen when package
                // selection returns result 1.
                SearchOpponentActivity.this.startActivityForResult(myIntent, 2);
                
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                
                // The opponent is saved as a recent friend after package selection is launched.
                DatabaseManagerDAO.getInstance(mContext).storeNewRecentFriend(opponent, mContext);
			}
		}
	}
}

/*
 * Shows a ranking screen with four leaderboards, chosen by two pairs of tabs: all players or
 * friends, and all time or this week. A tab click changes the two selection fields and calls
 * updateListInformationWithCurrentSelection, which shows a loading panel, resets the tab images,
 * registers this activity as a listener on the RankingDAO singleton and requests the matching
 * ranking. A success callback unregisters, writes the user's position and points into the header,
 * copies the DAO's list into selectedRanking and makes the inner adapter rebuild its rows from it.
 * A failure callback only unregisters and hides the loading panel. The isFromBackground and
 * goToBackground flags decide when the menu music stops and restarts.
 */
package com.jalnenia.trivias.Activities.Ranking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.jalnenia.trivias.DAO.Model.Backend.RankingPlayerInfo;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.GameDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.RankingDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Facebook.FacebookDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.StringUtils;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.ArrayList;

/**
 * Implements all four RankingDAO listener interfaces so one instance can receive whichever ranking
 * it asked for; each success or failure callback removes this instance as a listener for that
 * ranking again.
 */
public class RankingActivity extends Activity implements RankingDAO.GetAllPlayersAllTimeRankingListener, RankingDAO.GetAllPlayersWeekRankingListener,
RankingDAO.GetFriendsAllTimeRankingListener, RankingDAO.GetFriendsWeekRankingListener{

	//Variables
	private Context mContext;
	/**
	 * Built in configureView; the adapter below feeds its rows.
	 */
	private ListView rankingListView;
	/**
	 * Created once in configureView; its reloadData is called only from the success callbacks.
	 */
	private RankingListAdapter mAdapter;
	/**
	 * List that the adapter copies in reloadData; it may be null, and the adapter then shows no
	 * rows.
	 */
	ArrayList<RankingPlayerInfo> selectedRanking = null;
	/**
	 * True from enableLoading until disableLoading; the tab handlers ignore clicks while it is
	 * set, so the tabs cannot start a second request before the first one answers.
	 */
	boolean isLoading = false;
	/**
	 * False until the first onResume; every later resume restarts the menu music, so the resume
	 * that follows onCreate does not start it.
	 */
	public boolean isFromBackground = false;
	/**
	 * Reset to true on each resume and cleared by onBackPressed; onPause stops the menu music only
	 * while it is true, so leaving with back keeps the music playing.
	 */
	public boolean goToBackground = true;
	/**
	 * Read from the "comesFromSettings" intent extra; markOmnitureSection uses it to choose the
	 * content type it reports.
	 */
	private boolean comesFromSettings = false;
	
	//Interface with constants
	public interface RankingUsersTypes{
		/**
		 * Values compared against currentRankingUsersSelected.
		 */
		static final int FRIENDS = 0;
		static final int ALLPLAYERS = 1;
    }
	/**
	 * Values compared against currentRankingTimeSelected.
	 */
	public interface RankingTimeTypes{
		static final int WEEK = 0;
		static final int ALLTIMES = 1;
    }
	
	/**
	 * Together with the next field, makes the first load fetch the all-players, all-time ranking.
	 */
	int currentRankingUsersSelected = RankingUsersTypes.ALLPLAYERS;
	int currentRankingTimeSelected = RankingTimeTypes.ALLTIMES;
	
	//Methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking);
		mContext = this;
		//Check if user comes from settings
				if (getIntent().hasExtra("comesFromSettings")){
				    //This activity call comes from settings
					comesFromSettings = getIntent().getExtras().getBoolean("comesFromSettings");
				}
		// configureView must run before loadInformation: the load changes the tab backgrounds and
		// the later callback calls reloadData on mAdapter, which configureView creates.
		configureView();
		loadInformation();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// False only after a back press, so the music keeps playing in that case.
		if (goToBackground){
			SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
	    //Start background music
			if (isFromBackground == true){
				// Reached only on resumes after the first one, for example after returning from
				// another screen or app.
				SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
			}else{
				isFromBackground = true;
			}
			// Re-armed on every resume so the next pause stops the music unless back is pressed
			// again.
			goToBackground = true;
			//Omniture marking
			markOmnitureSection();
	}
	
	@Override
	public void onBackPressed(){
		// super.onBackPressed finishes the activity; the transition set after it gives the slide
		// animation, and clearing goToBackground stops the following onPause from stopping the
		// music.
		super.onBackPressed();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		goToBackground = false;
	}
	
	//Configure the view
	private void configureView(){
		//Back button listener
				ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
				// Plays the button sound and then follows the same path as the hardware back key.
				backButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
		                onBackPressed();
		            }
		        });
		// Fills the header before the first ranking loads; the callbacks later overwrite its
		// position and points.
		configurePlayerRankingView();
		//Configure buttons
		configureButtons();
		//List
		this.rankingListView = (ListView) findViewById(R.id.ranking_list);
		// Both divider calls remove the gaps between rows; the cell backgrounds draw the table
		// edges instead.
		rankingListView.setDividerHeight(0);
		rankingListView.setDivider(null);
		this.mAdapter = new RankingListAdapter(this.mContext);
		this.rankingListView.setAdapter(this.mAdapter);
		// Applies the font to the tab area as a whole rather than to each button.
		FontUtils.setCustomfont(mContext, findViewById(R.id.buttonsLayout), "hel_bdcn");
	}
	
	private void configurePlayerRankingView(){
		TextView currentUserPosition = (TextView) findViewById(R.id.currentUserPosition);
		FontUtils.setCustomfont(mContext, currentUserPosition, "rocc");
		TextView textUserPoints = (TextView) findViewById(R.id.pointsTextField);
		FontUtils.setCustomfont(mContext, textUserPoints, "ds-digi");
		// Until a ranking arrives the header shows the points stored by GoodsDAO; each success
		// callback replaces them with the points from RankingDAO.
		String userPoints = String.valueOf(GoodsDAO.getInstance(mContext).getUserPoints());
		textUserPoints.setText(userPoints);
		//Get player picture
		ImageView userImage = (ImageView) findViewById(R.id.playerPhoto);
		// An email session gets the fixed unknown-player image; any other session loads the
		// current Facebook picture through the loader, with the same placeholder and mask that the
		// list cells use.
		if (UserDAO.getInstance(mContext).checkEmailSession()){
			//User has been logged with email
			userImage.setImageResource(R.drawable.jugadordesconocido);
		}else{
			//Use Facebook
			ImageLoader imageLoader = new ImageLoader(mContext);
			imageLoader.DisplayImageWithMask(FacebookDAO.getInstance(mContext).getCurrentUserPictureUrl(), userImage,R.drawable.jugadordesconocido,R.drawable.mascarajugador02);
		}
		TextView textUserName = (TextView) findViewById(R.id.userNameTextField);
		textUserName.setText(UserDAO.getInstance(mContext).getCurrentUser().getNameUser());
	}
	
	private void configureButtons(){
		//All players
		RelativeLayout allPlayersButton = (RelativeLayout) findViewById(R.id.general_button);
		// Each of the four handlers plays the click sound and reports the section on every click,
		// but reloads only when the selection really changes and no request is still loading.
		allPlayersButton.setOnClickListener(new View.OnClickListener(){
			@Override
            public void onClick(View view) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				if (currentRankingUsersSelected != RankingUsersTypes.ALLPLAYERS){
					if (!isLoading){
						currentRankingUsersSelected = RankingUsersTypes.ALLPLAYERS;
						updateListInformationWithCurrentSelection();
					}
				}
				markOmnitureSection();
			}
		});
		//Friends button
		RelativeLayout friendsButton = (RelativeLayout) findViewById(R.id.friends_button);
		friendsButton.setOnClickListener(new View.OnClickListener(){
			@Override
            public void onClick(View view) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				if (currentRankingUsersSelected != RankingUsersTypes.FRIENDS){
					if (!isLoading){
						currentRankingUsersSelected = RankingUsersTypes.FRIENDS;
						updateListInformationWithCurrentSelection();
					}
				}
				markOmnitureSection();
			}
		});
		//Always button
		RelativeLayout alwaysButton = (RelativeLayout) findViewById(R.id.always_button);
		alwaysButton.setOnClickListener(new View.OnClickListener(){
			@Override
            public void onClick(View view) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				if (currentRankingTimeSelected != RankingTimeTypes.ALLTIMES){
					if (!isLoading){
						currentRankingTimeSelected = RankingTimeTypes.ALLTIMES;
						updateListInformationWithCurrentSelection();
					}
				}
				markOmnitureSection();
			}
		});
		//Week button
		RelativeLayout weekButton = (RelativeLayout) findViewById(R.id.week_button);
		weekButton.setOnClickListener(new View.OnClickListener(){
			@Override
            public void onClick(View view) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				if (currentRankingTimeSelected != RankingTimeTypes.WEEK){
					if (!isLoading){
						currentRankingTimeSelected = RankingTimeTypes.WEEK;
						updateListInformationWithCurrentSelection();
					}
				}
				markOmnitureSection();
			}
		});
	}
	
	/**
	 * Sets all four tabs to the inactive image; updateListInformationWithCurrentSelection then
	 * marks exactly one tab of each pair as active again.
	 */
	private void disableTabButtons(){
		//Update images
				RelativeLayout allPlayersButton = (RelativeLayout) findViewById(R.id.general_button);
				allPlayersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.inactivo01));
				RelativeLayout friendsButton = (RelativeLayout) findViewById(R.id.friends_button);
				friendsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.inactivo02));
				RelativeLayout alwaysButton = (RelativeLayout) findViewById(R.id.always_button);
				alwaysButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.inactivo01));
				RelativeLayout weekButton = (RelativeLayout) findViewById(R.id.week_button);
				weekButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.inactivo02));
	}
	
	//Loading
	private void enableLoading(){
		// Shows the progress panel and hides the list, so the rows from the previous ranking are
		// not seen while a request runs.
		RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.progress_relative);
		loadingLayout.setVisibility(View.VISIBLE);
		RelativeLayout listLayout = (RelativeLayout) findViewById(R.id.listLayout);
		listLayout.setVisibility(View.GONE);
		isLoading = true;
	}
	
	/**
	 * Reverses enableLoading and releases the tab lock; every success and failure callback calls
	 * it.
	 */
	private void disableLoading(){
		RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.progress_relative);
		loadingLayout.setVisibility(View.GONE);
		RelativeLayout listLayout = (RelativeLayout) findViewById(R.id.listLayout);
		listLayout.setVisibility(View.VISIBLE);
		isLoading = false;
	}
	
	//Load information depending on the current tabs selected	
	private void loadInformation(){
		//Update info for the current selection. Starts with all players and all time
		updateListInformationWithCurrentSelection();
	}
	
	/**
	 * Picks one of four branches from the two selection fields; each one stores the DAO's current
	 * list in selectedRanking, adds this activity as a listener, sends the request and marks its
	 * time tab, and then the users tab is marked. The adapter is not reloaded here, so the hidden
	 * list keeps its old rows until a success callback rebuilds it.
	 */
	private void updateListInformationWithCurrentSelection(){
		enableLoading();
		disableTabButtons();
		//Check if it is friends ranking or all players
		if (currentRankingUsersSelected == RankingUsersTypes.FRIENDS){
			//Get friends id's (plus user id) and send it to the server
			UserASTrivial currentUser = UserDAO.getInstance(mContext).getCurrentUser();
			// Builds the comma-separated list of quoted ids sent to the server: with an empty
			// opponents string and user id 42 the result is "42" in quotes; with a non-empty
			// string, a comma and the quoted "42" are appended, so the user always ranks among the
			// friends.
			String userOpponents = GameDAO.getInstance(mContext).getCurrentOpponentsIds(mContext);
			if (userOpponents.length() == 0){
				userOpponents = "\""+currentUser.getIdUser()+"\"";
			 }else{
			     userOpponents+=","+"\""+currentUser.getIdUser()+"\"";
			 }
			//Check time enabled
			if (currentRankingTimeSelected == RankingTimeTypes.WEEK){
				//Update week for friends
				//Get current info
				selectedRanking = RankingDAO.getInstance(mContext).getFriendWeeklyRanking();
				// The listener is added first and the request sent after; the matching success or
				// failure callback removes it.
				RankingDAO.getInstance(mContext).addGetFriendsWeekRankingListener(this);
				RankingDAO.getInstance(mContext).requestGetFriendsWeekRanking(userOpponents,this);
				RelativeLayout weekButton = (RelativeLayout) findViewById(R.id.week_button);
				weekButton.setBackgroundResource(R.drawable.activo02);
			}else{
				//Update all times for friends
				//Get current info
				selectedRanking = RankingDAO.getInstance(mContext).getFriendAllTimeRanking();
				RankingDAO.getInstance(mContext).addGetFriendsAllTimeRankingListener(this);
				RankingDAO.getInstance(mContext).requestGetFriendsAllTimeRanking(userOpponents,this);
				RelativeLayout alwaysButton = (RelativeLayout) findViewById(R.id.always_button);
				alwaysButton.setBackgroundResource(R.drawable.activo01);
			}
			RelativeLayout friendsButton = (RelativeLayout) findViewById(R.id.friends_button);
			friendsButton.setBackgroundResource(R.drawable.activo02);
		}else{
			//Check time enabled
			if (currentRankingTimeSelected == RankingTimeTypes.WEEK){
				//Update week for all players
				//Get current info
				selectedRanking = RankingDAO.getInstance(mContext).getAllPlayersWeeklyRanking();
				// The all-players branches send no id list, unlike the friends branches.
				RankingDAO.getInstance(mContext).addGetAllPlayersWeekRankingListeners(this);
				RankingDAO.getInstance(mContext).requestGetAllPlayersWeekRanking(this);
				RelativeLayout weekButton = (RelativeLayout) findViewById(R.id.week_button);
				weekButton.setBackgroundResource(R.drawable.activo02);
			}else{
				//Update all times for all players
				//Get current info
				selectedRanking = RankingDAO.getInstance(mContext).getAllPlayersAllTimeRanking();
				RankingDAO.getInstance(mContext).addGetAllPlayersAllTimeRankingListeners(this);
				RankingDAO.getInstance(mContext).requestGetAllPlayersAllTimeRanking(this);
				RelativeLayout alwaysButton = (RelativeLayout) findViewById(R.id.always_button);
				alwaysButton.setBackgroundResource(R.drawable.activo01);
			}
			RelativeLayout general_button = (RelativeLayout) findViewById(R.id.general_button);
			general_button.setBackgroundResource(R.drawable.activo01);
		}
	}
	
	/**
	 * All four success callbacks follow the same steps: unregister, header position and points,
	 * copy the DAO list, reload the adapter, hide loading.
	 */
	@Override
	public void onSuccessfulGetAllPlayersAllTimeRanking() {
		//Update user position
		RankingDAO.getInstance(mContext).removeGetAllPlayersAllTimeRankingListeners(this);
		String rankingPosition = String.valueOf(RankingDAO.getInstance(mContext).getAllPlayersAllTimeUserPosition());
		TextView playerRankingPosition = (TextView) findViewById(R.id.currentUserPosition);
		playerRankingPosition.setText(rankingPosition);
		// Points depend only on the time tab: both all-time callbacks use getAllTimeUserPoints and
		// both weekly ones use getWeeklyUserPoints, while the position is specific to each of the
		// four rankings.
		String scorePoints = String.valueOf(RankingDAO.getInstance(mContext).getAllTimeUserPoints());
		TextView scoreLabel = (TextView) findViewById(R.id.pointsTextField);
		scoreLabel.setText(scorePoints);
		//Fill table information
		selectedRanking = RankingDAO.getInstance(mContext).getAllPlayersAllTimeRanking();
		mAdapter.reloadData();
		disableLoading();
	}

	/**
	 * On failure the header and the list keep whatever they showed before the request; the list
	 * only becomes visible again.
	 */
	@Override
	public void onFailureGetAllPlayersAllTimeRanking(String errorType) {
		RankingDAO.getInstance(mContext).removeGetAllPlayersAllTimeRankingListeners(this);
		disableLoading();
	}

	@Override
	public void onSuccessfulGetFriendsWeekRanking() {
		//Update user position
		RankingDAO.getInstance(mContext).removeGetFriendsWeekRankingListener(this);
		String rankingPosition = String.valueOf(RankingDAO.getInstance(mContext).getFriendsWeeklyUserPosition());
		TextView playerRankingPosition = (TextView) findViewById(R.id.currentUserPosition);
		playerRankingPosition.setText(rankingPosition);
		String scorePoints = String.valueOf(RankingDAO.getInstance(mContext).getWeeklyUserPoints());
		TextView scoreLabel = (TextView) findViewById(R.id.pointsTextField);
		scoreLabel.setText(scorePoints);
		//Fill table information
		selectedRanking = RankingDAO.getInstance(mContext).getFriendWeeklyRanking();
		mAdapter.reloadData();
		disableLoading();
	}

	@Override
	public void onFailureGetFriendsWeekRanking(String errorType) {
		RankingDAO.getInstance(mContext).removeGetFriendsWeekRankingListener(this);
		disableLoading();
	}

	@Override
	public void onSuccessfulGetFriendsAllTimeRanking() {
		//Update user position
		RankingDAO.getInstance(mContext).removeGetFriendsAllTimeRankingListener(this);
		String rankingPosition = String.valueOf(RankingDAO.getInstance(mContext).getFriendsAllTimeUserPosition());
		TextView playerRankingPosition = (TextView) findViewById(R.id.currentUserPosition);
		playerRankingPosition.setText(rankingPosition);
		// Same all-time points as the all-players callback; only the position comes from the
		// friends ranking.
		String scorePoints = String.valueOf(RankingDAO.getInstance(mContext).getAllTimeUserPoints());
		TextView scoreLabel = (TextView) findViewById(R.id.pointsTextField);
		scoreLabel.setText(scorePoints);
		//Fill table information
		selectedRanking = RankingDAO.getInstance(mContext).getFriendAllTimeRanking();
		mAdapter.reloadData();
		disableLoading();
	}

	@Override
	public void onFailureGetFriendsAllTimeRanking(String errorType) {
		RankingDAO.getInstance(mContext).removeGetFriendsAllTimeRankingListener(this);
		disableLoading();
	}

	@Override
	public void onSuccessfulGetAllPlayersWeekRanking() {
		//Update user position
		RankingDAO.getInstance(mContext).removeGetAllPlayersWeekRankingListeners(this);
		String rankingPosition = String.valueOf(RankingDAO.getInstance(mContext).getAllPlayersWeeklyUserPosition());
		TextView playerRankingPosition = (TextView) findViewById(R.id.currentUserPosition);
		playerRankingPosition.setText(rankingPosition);
		// Weekly points, shared with the friends weekly callback.
		String scorePoints = String.valueOf(RankingDAO.getInstance(mContext).getWeeklyUserPoints());
		TextView scoreLabel = (TextView) findViewById(R.id.pointsTextField);
		scoreLabel.setText(scorePoints);
		//Fill table information
		selectedRanking = RankingDAO.getInstance(mContext).getAllPlayersWeeklyRanking();
		mAdapter.reloadData();
		disableLoading();
	}

	@Override
	public void onFailureGetAllPlayersWeekRanking(String errorType) {
		RankingDAO.getInstance(mContext).removeGetAllPlayersWeekRankingListeners(this);
		disableLoading();
	}
	
	//Private methods
	private void markOmnitureSection(){
		//Section the user came from
		String contentType;
		// The content type reports where the screen was opened from: the settings value when the
		// extra was true, the cover value otherwise.
		if (comesFromSettings == true){
			contentType = getString(R.string.omniture_configuracion);
		}else{
			contentType = getString(R.string.omniture_portada);
		}
		// Sends one statistic per call; the first two section strings are the same in every
		// branch, the third is friends or general and the fourth is week or always, so the four
		// branches match the four rankings.
		if (currentRankingUsersSelected == RankingUsersTypes.FRIENDS){
			if (currentRankingTimeSelected == RankingTimeTypes.WEEK){
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_configuracion), getString(R.string.omniture_sec_ranking), getString(R.string.omniture_sec_amigos), getString(R.string.omniture_sec_semana), contentType, null,null);
			}else{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_configuracion), getString(R.string.omniture_sec_ranking), getString(R.string.omniture_sec_amigos), getString(R.string.omniture_sec_siempre), contentType, null,null);
			}
		}else{
			if (currentRankingTimeSelected == RankingTimeTypes.WEEK){
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_configuracion), getString(R.string.omniture_sec_ranking), getString(R.string.omniture_sec_general), getString(R.string.omniture_sec_semana), contentType, null,null);
			}else{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_configuracion), getString(R.string.omniture_sec_ranking), getString(R.string.omniture_sec_general), getString(R.string.omniture_sec_siempre), contentType, null,null);
			}
		}
	}

	//Internal classes
	//Ranking list adapter
	private class RankingListAdapter extends BaseAdapter {

		/**
		 * Private copy of the rows; reloadData refills it from selectedRanking, so later changes
		 * to the DAO's list are not seen until the next reload.
		 */
		private ArrayList<RankingPlayerInfo> mData = new ArrayList<RankingPlayerInfo>();
		private Context ctx;
		/**
		 * One image loader shared by every row's Facebook picture.
		 */
		ImageLoader imageLoader = null;
		private LayoutInflater mInflater;
		public RankingListAdapter(Context threadContext) {
			super();
			this.ctx = threadContext;
			this.imageLoader = new ImageLoader(ctx);
			// getSystemService here is the enclosing activity's method, not one of the adapter's.
			this.mInflater = (LayoutInflater) getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Clears the rows, then appends every entry of selectedRanking in order; a null ranking
		 * leaves the list empty, and the final notify redraws it even then.
		 */
		public void reloadData(){
			this.mData.clear();
			ArrayList<RankingPlayerInfo> rankingInfoArray = selectedRanking;
			if (rankingInfoArray != null){
				for(RankingPlayerInfo rankingInfo : rankingInfoArray){
					addItem(rankingInfo);
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Notifies on each item, so a full reload sends one notification per row plus the one at
		 * the end of reloadData.
		 */
		public void addItem(final RankingPlayerInfo item) {
			this.mData.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.mData.size();
		}

		@Override
		public RankingPlayerInfo getItem(int position) {
			return this.mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row index serves as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list hands one back and inflates a new cell only when it
			// is null, so every field below must be set on each call.
			RankingPlayerInfo item = getItem(position);
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.ranking_cell, null);
			}
			//Change background images
			ImageView bottomBarBackground = (ImageView) v.findViewById(R.id.bottomBarBackground);
			// Row 0 gets the top image and the last row the bottom one; with a single row the
			// first test wins, so it shows the top image.
			if (position == 0){
				bottomBarBackground.setBackgroundResource(R.drawable.tablasuperior002);
			}else if (position == mData.size()-1){
				bottomBarBackground.setBackgroundResource(R.drawable.tablainferior002);
			}else{
				bottomBarBackground.setBackgroundResource(R.drawable.tablaintermedia002);
			}
			TextView rankingPosition = (TextView) v
	            .findViewById(R.id.currentUserPosition);
			FontUtils.setCustomfont(mContext, rankingPosition, "rocc");
			// The rank shown is the row index plus one (row 0 shows 1), not a value from the item,
			// so it relies on the server list being in ranking order.
			rankingPosition.setText(String.valueOf(position+1));
			TextView playerPoints = (TextView) v
	            .findViewById(R.id.pointsTextField);
			FontUtils.setCustomfont(mContext, playerPoints, "ds-digi");
			playerPoints.setText(String.valueOf(item.getPlayerScore()));
			ImageView playerPhoto = (ImageView) v
		            .findViewById(R.id.playerPhoto);
			// A fully numeric user id is treated as a Facebook id and its picture is loaded from
			// the Graph API with the shared mask; any other id gets the unknown-player image,
			// which also replaces any picture left in a reused cell.
			if (StringUtils.isNumeric(item.getUserId())){
				//Facebook users
				String url = "http://graph.facebook.com/"+item.getUserId()+"/picture?type=normal&widht=100&height=100";
				imageLoader.DisplayImageWithMask(url, playerPhoto,R.drawable.jugadordesconocido,R.drawable.mascarajugador02);
			}else{
				//E-mail users
				playerPhoto.setImageResource(R.drawable.jugadordesconocido);
			}
			TextView playerName = (TextView) v
		            .findViewById(R.id.userNameTextField);
			playerName.setText(item.getPlayerName());
			return v;
		}
		
	}
	
}

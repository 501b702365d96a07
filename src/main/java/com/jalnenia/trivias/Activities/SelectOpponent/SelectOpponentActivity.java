/*
 * Shows a list of possible opponents for a new game and opens package selection for the one
 * picked. Opponents come from locally stored recent friends and, for Facebook sessions, from the
 * Facebook friend list, whose ids are sent to the server; the opponents it returns form the
 * installed list and the remaining friends the non-installed list. Both master lists drop anyone
 * already in a game with the user and are sorted by name, then copied into searched lists that the
 * search box rewrites. The adapter copies the searched lists on each reload and shows installed
 * users first, then the rest, each group under its own header.
 */
package com.jalnenia.trivias.Activities.SelectOpponent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.jalnenia.trivias.Activities.PackageSelection.PackageSelectionActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Backend.Opponent;
import com.jalnenia.trivias.DAO.Model.Backend.UserASTrivial;
import com.jalnenia.trivias.DAO.Model.Database.RecentFriend;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SelectOpponentActivity extends FragmentActivity implements FacebookDAO.FacebookDAOFriendsListener, UserDAO.UserDAOGetFacebookContactsListener {

	private ListView oponentsListView;
	private OpponentsAdapter oponentsAdapter;
	private Context mContext;
	
	
	/**
	 * Master lists, rebuilt only by loadInformation and the contacts callbacks; the search always
	 * filters from these so clearing the query restores every opponent.
	 */
	ArrayList<Opponent> arrayInstalledUsers;
	ArrayList<Opponent> arrayNonInstalledUsers;
	
	/**
	 * Filtered views shown by the list; OpponentsOnClickListener indexes into these directly, so
	 * they must stay in the same order as the adapter's copies.
	 */
	ArrayList<Opponent> arraySearchedInstalledUsers;
	ArrayList<Opponent> arraySearchedNonInstalledUsers;
	
	private LoadingFragment loadingFragment;
	/**
	 * False until the first onResume, so background music is restarted only when returning to an
	 * already shown screen.
	 */
	public boolean isFromBackground=false;
	/**
	 * Set false by onBackPressed so onPause leaves the menu music running when leaving by Back;
	 * reset to true on every resume.
	 */
	public boolean goToBackground=true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_opponent);
        // Kept as a field because the anonymous listeners and inner classes below pass it to the
        // DAO singletons.
        mContext=this;
        
        // Must run before loadInformation: it creates the adapter and loading fragment that
        // loadInformation uses. The adapter is built while the searched lists are still null,
        // hence the null checks in its constructor.
        configureView();
        loadInformation();
    }
    
    @Override 
    public void onBackPressed() {
    	super.onBackPressed();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out); 
        // Runs after super, so it only affects the following onPause, which then skips stopping
        // the music.
        goToBackground=false;
    }
    
    @Override 
    protected void onResume() {
    	super.onResume(); 
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");

        // On the first resume the flag is only flipped, so a fresh start does not call
        // playBackgroundMenuMusic; later resumes do.
        if (isFromBackground) {
        	SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
        }
        else {
        	isFromBackground=true;
        }
        
        goToBackground=true;
        
		OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_mis_amigos), null, null, getString(R.string.omniture_nuevo_juego), null, null);
    }
    
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Opening package selection from a row does not clear goToBackground, so the music is
    	// stopped in that case but kept when going back.
    	if (goToBackground) {
        	SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
    	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Background drawables are loaded on start and released in onStop, so they occupy memory
    	// only while the screen is visible.
    	enableDrawables();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	disableDrawables();
    	System.gc();
    }
    
    @Override
    protected void onDestroy() {	
		super.onDestroy();
		// Unregisters from both singletons so a late Facebook or server callback cannot reach this
		// destroyed activity.
		FacebookDAO.getInstance(mContext).removeListenerFriends(this);
		UserDAO.getInstance(mContext).removeGetFacebookContactsListener(this);
		
		if (loadingFragment!=null) {
			loadingFragment.disableDrawables();
		}
		
		RelativeLayout general_settings_layout = (RelativeLayout) findViewById(R.id.generalLayoutSelectOponent);
        MemoryReleaseUtils.unbindDrawables(general_settings_layout);
        System.gc();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 2 matches the startActivityForResult call in OpponentsOnClickListener; a
		// result of 1 is passed on to this screen's caller and the screen closes.
		if(requestCode == 2 && resultCode == 1) {
			setResult(1);
			finish();
		}
	}
    
    
    private void enableDrawables() {
    	/* Set Background layout */
        RelativeLayout generalLayoutSearchOponent = (RelativeLayout) findViewById(R.id.generalLayoutSelectOponent);
        generalLayoutSearchOponent.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondobuscador));
        
        RelativeLayout searchView = (RelativeLayout) findViewById(R.id.searchView);
        searchView.setBackgroundDrawable(getResources().getDrawable(R.drawable.buscador_amigos));
        
        RelativeLayout topBarLayout = (RelativeLayout) findViewById(R.id.topBarLayout);
        topBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.cabecera_pregunta_1player));
        
        ImageView imageNoOppnents=(ImageView) findViewById(R.id.imageNoOpponents);
        imageNoOppnents.setBackgroundDrawable(getResources().getDrawable(R.drawable.buscador01c));
    }
    
    private void disableDrawables() {
    	/* Release background drawables */
        RelativeLayout generalLayoutSearchOponent = (RelativeLayout) findViewById(R.id.generalLayoutSelectOponent);
        // Each view is unbound non-recursively and then has its background cleared, mirroring the
        // four views set in enableDrawables.
        MemoryReleaseUtils.unbindDrawablesNotRecursive(generalLayoutSearchOponent);
        generalLayoutSearchOponent.setBackgroundDrawable(null);
        
        RelativeLayout searchView = (RelativeLayout) findViewById(R.id.searchView);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(searchView);
        searchView.setBackgroundDrawable(null);
        
        RelativeLayout topBarLayout = (RelativeLayout) findViewById(R.id.topBarLayout);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(topBarLayout);
        topBarLayout.setBackgroundDrawable(null);
        
        ImageView imageNoOppnents=(ImageView) findViewById(R.id.imageNoOpponents);
        MemoryReleaseUtils.unbindDrawablesNotRecursive(imageNoOppnents);
        imageNoOppnents.setBackgroundDrawable(null);
    }

    
    
    /**
     * Configure the UI
     */
    void configureView() {


    	/* Configure personal information */
    	configurePersonalInformation();
    	
    	/* Set Loading View */
    	configureLoadingView();
    	
    	/* Search field */
    	EditText searchEditText = (EditText)findViewById(R.id.searchEditText);
    	// Filters first, then reloads, so the adapter copies the searched lists only after they
    	// have been rebuilt for the new text.
    	searchEditText.addTextChangedListener(new TextWatcher() {
	    	     public void afterTextChanged(Editable s) {
	    	    	 searchFriendsByString(s.toString());
	    	    	 
	    	    	/* Update Adapter data */
	                oponentsAdapter.reloadData();
	    	     }
	    	     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	     }
	    	     public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	     }
	    	});
    	searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the editor action to the default handling.
				return false;
			}
		});
    	
    	/* Back Button */
    	Button backButton = (Button) findViewById(R.id.backButton);
    	backButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
	            onBackPressed();
				}			
			});
    	
    	/* Opponents list view*/
    	oponentsListView = (ListView) findViewById(R.id.opponents_list);
        // The adapter is created here before any data exists; the first real content arrives
        // through reloadData in loadInformation or in the contacts callback.
        oponentsAdapter = new OpponentsAdapter(mContext);
        oponentsListView.setAdapter(oponentsAdapter);

		
    	/* Get Facebook Users */
    	if (UserDAO.getInstance(mContext).isUserFacebookLogged()) {
	    	FacebookDAO.getInstance(mContext).addListenerFriends(this);
	    	FacebookDAO.getInstance(mContext).prepareFriendsRequest();
    	}
    }
    
    /**
     * Configure the Personal Information
     * */
    private void configurePersonalInformation() {
    	/* Set Player Photo  */
        ImageView userImage = (ImageView) findViewById(R.id.playerPhoto);
        
        // Email sessions get the default picture; otherwise the Facebook profile picture is loaded
        // with the mask drawable, falling back to the default one.
        if (UserDAO.getInstance(mContext).checkEmailSession())
        	userImage.setImageResource(R.drawable.jugadordesconocido);
        else
        {
        	ImageLoader imageLoader = new ImageLoader(mContext);
            imageLoader.DisplayImageWithMask(FacebookDAO.getInstance(mContext).getCurrentUserPictureUrl(), userImage, R.drawable.jugadordesconocido, R.drawable.mascarajugador02);
        }
        
    	/* Get Player Name Textview */
    	TextView playerName = (TextView) findViewById(R.id.playerName);
    	FontUtils.setCustomfont(mContext, playerName, "hel_bdcn");
    	playerName.setText(UserDAO.getInstance(mContext).getCurrentUser().getNameUser());
    }
    
    /**
     * Load recent friends from local storage, or show the loading view while Facebook friends arrive
     */
    private void loadInformation() {
    	
    	// All four lists are created here, replacing the nulls the adapter saw when it was built.
    	arrayInstalledUsers=new ArrayList<Opponent>();
		arrayNonInstalledUsers=new ArrayList<Opponent>();
		
		arraySearchedInstalledUsers=new ArrayList<Opponent>();
		arraySearchedNonInstalledUsers=new ArrayList<Opponent>();
    	
    	// Email sessions get recent friends only, shown immediately; every other session shows the
    	// loading view and waits for the Facebook and server callbacks to fill the lists.
    	if (UserDAO.getInstance(mContext).isUserEmailLogged()) {
    		
			addRecentFriendsToUserArray(arrayInstalledUsers);
			removeStartedGamePlayersFromUserArray(arrayInstalledUsers);
    		
    		// The non-installed lists stay empty in this branch, so only the installed header can
    		// appear.
    		sortArrayOfUsers(arrayInstalledUsers);
			
			arraySearchedInstalledUsers=new ArrayList<Opponent>(arrayInstalledUsers);
			
			// With nobody to offer, the empty-state image replaces the search field.
			if (arraySearchedInstalledUsers.size()==0) {
				/* No opponents image view */
				ImageView imageNoOppnents=(ImageView) findViewById(R.id.imageNoOpponents);
				imageNoOppnents.setVisibility(View.VISIBLE);
				RelativeLayout searchView = (RelativeLayout) findViewById(R.id.searchView);
				searchView.setVisibility(View.INVISIBLE);
			}
	    	
	    	/* Update Adapter data */
	        oponentsAdapter.reloadData();
		}
		else {
		
			/* Show loading view */
			showLoadingFragment();
		}
		
    }
    
    /* Loading Facebook Friends callback */
    public void onFacebookFriendsGraphReceived() {
    	
    	// The listener is removed before processing, so this callback is handled at most once per
    	// registration.
    	FacebookDAO.getInstance(mContext).removeListenerFriends(this);
		
    	for(GraphUser graphUser : FacebookDAO.getInstance(mContext).getUserFriends()) {
    		Opponent opponent=new Opponent(graphUser);
    		arrayNonInstalledUsers.add(opponent);
    	}

		
		// Started-game players are removed before the id string is built, so they are never sent
		// to the server.
		removeStartedGamePlayersFromUserArray(arrayNonInstalledUsers);
    	
    	/* Create users id string to send server */
		String tempNonInstalledPlayerString="";
    	// i only decides whether a comma comes first; for ids 12 and 34 the string becomes
    	// "12","34" with each id in double quotes.
    	int i=0;
    	for(Opponent opponent : arrayNonInstalledUsers) {
    		
    		if (i>0) {
    			tempNonInstalledPlayerString+=",";
    		}
    		tempNonInstalledPlayerString+="\"" + opponent.getUserId() + "\"";
    		i++;
    	}
    	
		/* Listen for the server response and request the contacts */
		UserDAO.getInstance(mContext).addGetFacebookContactsListener(this);
    	// The listener is registered before the request so the response, handled in
    	// onSuccessfulGetFacebookContacts or onFailureGetFacebookContacts, is not missed.
    	UserDAO.getInstance(mContext).requestGetFacebookContacts(tempNonInstalledPlayerString, mContext);
    }
    
    public void onFacebookFriendsGraphDidNotReceived() {}
    
    /* Complete installed users after get server response */
    void completeInstalledUsers() {
    	/* Remove found user on response */
    	Iterator<Opponent> itr=arrayNonInstalledUsers.iterator(); 
        // Removes from the non-installed list every friend whose id matches, ignoring case, an
        // opponent returned by the server, so nobody shows in both groups.
        while(itr.hasNext()) { 
        	Opponent currentOpponent = itr.next(); 
	    	
	    	for (Opponent opponent : arrayInstalledUsers) {
	    		if (opponent.getUserId().equalsIgnoreCase(currentOpponent.getUserId())) {
	    			itr.remove(); 
	    		}
	    	} 
        }
        
    }
    
    /* Server response of get opponents */
    public void onSuccessfulGetFacebookContacts() {
    	
    	UserDAO.getInstance(mContext).removeGetFacebookContactsListener(this);

    	/* Get user from server response */
    	arrayInstalledUsers=new ArrayList<Opponent>(UserDAO.getInstance(mContext).getSearchedOpponents());
    	
    	/* Complete Installed users from non installed users */
    	completeInstalledUsers();
    	
    	/* Add recent friends to array */
		addRecentFriendsToUserArray(arrayInstalledUsers);
		
		/* Remove started game players */
		removeStartedGamePlayersFromUserArray(arrayInstalledUsers);
		
    	/* Sort the arrays */
    	sortArrayOfUsers(arrayInstalledUsers);
    	// Each group is sorted separately because the adapter shows installed users before all
    	// non-installed ones.
    	sortArrayOfUsers(arrayNonInstalledUsers);
		
    	/* Fill the searched arrays with items */
		arraySearchedInstalledUsers=new ArrayList<Opponent>(arrayInstalledUsers);
		arraySearchedNonInstalledUsers=new ArrayList<Opponent>(arrayNonInstalledUsers);
		
		if (arraySearchedInstalledUsers.size()==0) {
			if (arraySearchedNonInstalledUsers.size()>0) {
			}
			else {
			}
		}
    	
    	/* Update Adapter data */
        oponentsAdapter.reloadData();
		
		/* Hide Loading View */
    	hideLoadingFragment();
    }
    
    /* Server response error of get opponents */
    public void onFailureGetFacebookContacts(String serverMessage) {
    	/* Remove listener */
    	UserDAO.getInstance(mContext).removeGetFacebookContactsListener(this);
    	
    	// The loading view is hidden before the alert so the error is not shown under it.
    	hideLoadingFragment();
    	
    	/* Show Network error */
		AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.loading_contacts_error), this);
    }
    
    /* Add recent friendss to array */
    void addRecentFriendsToUserArray(ArrayList<Opponent> userList) {
    	 /* Get recent Friends */
		ArrayList<RecentFriend> recentFriendsArray = DatabaseManagerDAO.getInstance(mContext).getAllStoredRecentFriends(mContext);
		// Each stored recent friend is added unless an entry with the same id, ignoring case, is
		// already in the list; additions go to the end and callers sort afterwards.
		for(RecentFriend recentFriend : recentFriendsArray) {
			Opponent opponent=new Opponent(recentFriend);
			boolean listed = false;
			for(Opponent user : userList)
				listed |= user.getUserId().equalsIgnoreCase(opponent.getUserId());
			if(!listed)
				userList.add(opponent);
		}
    }
    
    /* Remove started game players from an array */
    void removeStartedGamePlayersFromUserArray(ArrayList<Opponent> userList) {
    	/* Get all started games */
		ArrayList<Game> gameArray=GameDAO.getInstance(mContext).getUserGames();
		// With no games or no list there is nothing to remove, so the list is left as is.
		if (gameArray==null || userList==null) return;
		
    	/* Remove Value if is a started game */
    	Iterator<Opponent> itr=userList.iterator(); 
        // An opponent is removed if its id equals, ignoring case, the home or away id of any game;
        // break stops after the first match so the iterator removes each element once.
        while(itr.hasNext()) { 
        	Opponent opponent = itr.next(); 
	    	
	    	for(Game game: gameArray) {
	    		if (opponent.getUserId().equalsIgnoreCase(game.getHomeUserId()) || opponent.getUserId().equalsIgnoreCase(game.getAwayUserId())) {
	    			itr.remove(); 
	        		break;
	    		}
	  		} 
        }
		
	}
    
    /* Sort a users array*/
    private void sortArrayOfUsers(ArrayList<Opponent> userList) {
    	/* Sort array */
		Collections.sort(userList, new UsersComparator()); 
    }
    
	/**
	 * Search Friends by String
	 */
    private void  searchFriendsByString(String stringToSearch) {

		// Both searched lists are emptied first; the non-empty branch refills them with matches
		// and the empty branch replaces them with full copies.
		arraySearchedInstalledUsers.clear();
		arraySearchedNonInstalledUsers.clear();
		
		// The empty check runs on the raw text, so a query of only spaces reaches the trimmed
		// branch as an empty string; it splits to one empty fragment that every name word starts
		// with, and every name contains it, so every opponent is listed.
		if (!stringToSearch.equalsIgnoreCase("")) {
		
			stringToSearch=StringUtils.removeAccents(stringToSearch).trim().toLowerCase();
			
			// Query words are matched in order against the name's words. j is not reset per query
			// word, so each query word must prefix a name word at or after the one matched by the
			// previous query word.
			String[] stringToSearchFragments = stringToSearch.split(" ");
			String stringToSearchFragment = null;
			
			String [] userNameFragments = null;
			String userNameFragment = null;
			
			for(Opponent opponent : arrayInstalledUsers) {
				
				userNameFragments = opponent.getName().split(" ");
				
				boolean passTest=true;
				
				for (int i = 0, j = 0; (i < stringToSearchFragments.length) && passTest; i++) {
					stringToSearchFragment = stringToSearchFragments[i];
			
					while (j < userNameFragments.length) {
						
						userNameFragment = StringUtils.removeAccents(userNameFragments[j]).trim().toLowerCase();
						// Example: "ana ma" on the name "Ana María López" matches "ana" at word 0,
						// then skips "ana" and matches "maría" at word 1 if removeAccents turns it
						// into "maria".
						if (userNameFragment.startsWith(stringToSearchFragment)) {
							if (i == (stringToSearchFragments.length - 1)) {
								String opponentNameLowerCase=StringUtils.removeAccents(opponent.getName()).trim().toLowerCase();
								// A word-prefix match is not enough: the whole normalised name
								// must also contain the whole query. For "ana lo" on "Ana María
								// López", "lo" prefixes "lópez", but "ana maria lopez" does not
								// contain "ana lo", so that opponent is skipped.
								if (opponentNameLowerCase.contains(stringToSearch)) {
									arraySearchedInstalledUsers.add(opponent);
								}
							}
						
							// passTest is never set false, so the outer loop ends only when all
							// query words are checked; after an unmatched word j sits at the end
							// and no later word can match.
							passTest=true;
							break;
						} else { 
							j++;
						}
					}
		
					if (!passTest) {
						break;
					}
				}
			}
			
			
			// Same matching as the installed loop above, applied to the non-installed list.
			for(Opponent opponent : arrayNonInstalledUsers) {
				
				userNameFragments = opponent.getName().split(" ");
				
				boolean passTest=true;
				
				for (int i = 0, j = 0; (i < stringToSearchFragments.length) && passTest; i++) {
					stringToSearchFragment = stringToSearchFragments[i];
			
					while (j < userNameFragments.length) {
						
						userNameFragment = StringUtils.removeAccents(userNameFragments[j]).trim().toLowerCase();
						if (userNameFragment.startsWith(stringToSearchFragment)) {
							if (i == (stringToSearchFragments.length - 1)) {
								String opponentNameLowerCase=StringUtils.removeAccents(opponent.getName()).trim().toLowerCase();
								if (opponentNameLowerCase.contains(stringToSearch)) {
									arraySearchedNonInstalledUsers.add(opponent);
								}
							}
						
							passTest=true;
							break;
						} else { 
							j++;
						}
					}
					
					if (!passTest) {
						break;
					}
				}
			}
				
		} 
		else {
			
			// With an empty query the searched lists become full copies of the master lists, in
			// their sorted order.
			arraySearchedInstalledUsers=new ArrayList<Opponent>(arrayInstalledUsers);
			arraySearchedNonInstalledUsers=new ArrayList<Opponent>(arrayNonInstalledUsers);
		}
	}
    
    /* Opponents list adapter */
    private class OpponentsAdapter extends BaseAdapter {

	    /**
	     * The adapter keeps its own copies, so the searched lists can be rewritten without
	     * changing what the list shows until reloadData runs.
	     */
	    private ArrayList<Opponent> mDataInstalled = new ArrayList<Opponent>();
	    private ArrayList<Opponent> mDataNotInstalled = new ArrayList<Opponent>();
	    private LayoutInflater mInflater;
	    private ImageLoader mImageLoader = null;
	    private Context ctx;

	    public OpponentsAdapter(Context context) {
	        super();
	        ctx = context;
	        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        if (arraySearchedInstalledUsers!=null) {
	        	mDataInstalled = new ArrayList<Opponent>(arraySearchedInstalledUsers);
	        }
	        else {
	        	mDataInstalled = new ArrayList<Opponent>();
	        }
	        
	        if (arraySearchedNonInstalledUsers!=null) {
	        	mDataNotInstalled=new ArrayList<Opponent>(arraySearchedNonInstalledUsers);
	        }
	        else {
	        	mDataNotInstalled = new ArrayList<Opponent>();
	        }
	        
	        mImageLoader = new ImageLoader(ctx);
	    }
	    
	    public void reloadData() {
	    	mDataInstalled.clear();
	    	mDataNotInstalled.clear();
	    	
	    	// Copies are made again rather than kept as references, so the searched lists can be
	    	// cleared by the next search without affecting these copies.
	    	mDataInstalled = new ArrayList<Opponent>(arraySearchedInstalledUsers);
	    	mDataNotInstalled=new ArrayList<Opponent>(arraySearchedNonInstalledUsers);
	    	
	    	notifyDataSetChanged();
	    }
	    
	    @Override
	    public int getCount() {
	    	// Rows are one combined sequence: installed users at 0 to size minus 1, non-installed
	    	// users after them.
	    	return mDataInstalled.size() + mDataNotInstalled.size();
	    }

	    @Override
	    public Opponent getItem(int position) {
	    	// Equivalent to position less than the installed size; with no installed users every
	    	// position maps into the non-installed list.
	    	if (position<=mDataInstalled.size()-1) {
	    		return mDataInstalled.get(position);
	    	}
	    	else {
	    		return mDataNotInstalled.get(position-mDataInstalled.size());
	    	}
	    }

	    @Override
	    public long getItemId(int position) {
	    	return position;
	    }


	    
	    @Override
	    public View getView(final int position, View view, ViewGroup parent) {
	    	
	    	Opponent opponent = getItem(position);
	    	
	    	if (view == null) {
	            view = mInflater.inflate(R.layout.search_opponent_list_cell, null);
	        }
	    	
	    	/* Set background offset and background drawable*/
			ImageView imageExtraHeader=(ImageView) view.findViewById(R.id.imageExtraHeader);
			FrameLayout extraPaddingTop=(FrameLayout)view.findViewById(R.id.offsetSup);
			RelativeLayout relativeBackground = (RelativeLayout) view.findViewById(R.id.general_background_cell_search);
			
	    	// Set only in the installed branches below, and it decides which list and index the
	    	// row's button uses.
	    	boolean isInstalled=false;
	    	
	    	// A lone installed user gets the header and the single-cell background; with more,
	    	// position 0 gets the header and top background, inner rows the middle background and
	    	// the last row the bottom one.
	    	if (position==0 && mDataInstalled.size()==1) {
	    		isInstalled=true;
	    		/* Configure Header View */
	    		imageExtraHeader.setVisibility(View.VISIBLE);
	    		imageExtraHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.titulotabla02));
	    		extraPaddingTop.setVisibility(View.VISIBLE);
	    		relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablaunica));
	    	}
			else if (position==0 && mDataInstalled.size()>0) {
				isInstalled=true;
				/* Configure Header View */
				imageExtraHeader.setVisibility(View.VISIBLE);
				imageExtraHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.titulotabla02));
				extraPaddingTop.setVisibility(View.VISIBLE);
				relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablasuperior002_amigos));
			}
			else if (position>0 && position<mDataInstalled.size()-1) {
				isInstalled=true;
				relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablaintermedia002_amigos));
				imageExtraHeader.setVisibility(View.GONE);
				extraPaddingTop.setVisibility(View.GONE);
			}
			else if (position==mDataInstalled.size()-1 && mDataInstalled.size()>0) {
				isInstalled=true;
				relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablainferior002_amigos));
				imageExtraHeader.setVisibility(View.GONE);
				extraPaddingTop.setVisibility(View.GONE);
			}
			
			// The first non-installed row carries the second group header, and it is also a top or
			// single cell depending on the group's size.
			if (position==mDataInstalled.size() && mDataNotInstalled.size()>0) {
				/* Configure Header View */
				imageExtraHeader.setVisibility(View.VISIBLE);
				imageExtraHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.titulotabla03));
				extraPaddingTop.setVisibility(View.VISIBLE);

	    		if (mDataNotInstalled.size()==1)
	    			relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablaunica));
	    		else 
	    			relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablasuperior002_amigos));
			}
			else if (position>mDataInstalled.size() && position-mDataInstalled.size()<mDataNotInstalled.size()-1) {
	    		relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablaintermedia002_amigos));
				imageExtraHeader.setVisibility(View.GONE);
				extraPaddingTop.setVisibility(View.GONE);
			}
			else if (position-mDataInstalled.size()==mDataNotInstalled.size()-1 && mDataNotInstalled.size()>0) {
				relativeBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.tablainferior002_amigos));
				imageExtraHeader.setVisibility(View.GONE);
				extraPaddingTop.setVisibility(View.GONE);
			}
	    	
	    	/* Set the player Imagem */
	    	ImageView playerPhoto = (ImageView) view.findViewById(R.id.playerPhoto);
	    	// Only numeric ids get a Facebook picture request; any other id shows the default
	    	// picture.
	    	if (opponent.getUserId()!=null && StringUtils.isNumeric(opponent.getUserId()))
	    		mImageLoader.DisplayImageWithMask(FacebookDAO.getInstance(mContext).getUserFacebookPictureById(opponent.getUserId()), playerPhoto, R.drawable.jugadordesconocido, R.drawable.mascarajugador02);
	    	else
	    		playerPhoto.setImageResource(R.drawable.jugadordesconocido);
	    	
	    	/* Set the Photo Name */
	    	TextView playerName = (TextView) view.findViewById(R.id.playerName);
	    	playerName.setText(opponent.getName());
	    	
	    	/* Set the button listener */
	    	Button inviteButton = (Button) view.findViewById(R.id.inviteButton);

	    	if (isInstalled) {
	    		OpponentsOnClickListener listener = new OpponentsOnClickListener(position, isInstalled);
	    		inviteButton.setOnClickListener(listener);
	    	}
	    	else {
	    		// Non-installed rows store an index relative to their own list, since the listener
	    		// reads arraySearchedNonInstalledUsers directly.
	    		OpponentsOnClickListener listener = new OpponentsOnClickListener(position-mDataInstalled.size(), isInstalled);
	    		inviteButton.setOnClickListener(listener);
	    	}
	        
	        return view;
	    }
	}
    
	/**
	 * Holds the list and index of one row, fixed when the row is bound. It reads the activity's
	 * searched lists at click time, which match the adapter's copies because each reload copies
	 * them.
	 */
	public class OpponentsOnClickListener implements OnClickListener {

		int index;
		boolean installedUser;
		
		public OpponentsOnClickListener(int position, boolean isInstalled) {
			super();
			index=position;
			installedUser=isInstalled;
		}
		
		public void onClick(View v) {
			SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
			Opponent opponent=null;
			
			if (installedUser)
				opponent = arraySearchedInstalledUsers.get(index);
			else
				opponent = arraySearchedNonInstalledUsers.get(index);
			
			/* Make sure both players don't share the same device id */
			String userDevice = UserDAO.getInstance(mContext).getStoredDeviceId(mContext);
			// When the opponent's device id equals the stored one, ignoring case, an error alert
			// is shown instead of starting a game; the second condition skips this check for one
			// fixed stored value.
			if(opponent.getDeviceId().equalsIgnoreCase(userDevice) && !userDevice.equalsIgnoreCase("0000000000000000000000000000000000000000000000000000000000000000")) {
			
				/* Show Same Device Id error */
				AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.same_deviceId_error), SelectOpponentActivity.this);
						
			}
			else {
				UserASTrivial currentUser = UserDAO.getInstance(mContext).getCurrentUser();
				
				// The current user is home and the picked opponent away; the Game travels to
				// PackageSelectionActivity as the "game" extra.
				Game newGame = new Game();
				newGame.setHomeUserId(currentUser.getIdUser());
				newGame.setHomeUserName(currentUser.getNameUser());
				newGame.setAwayUserId(opponent.getUserId());
				newGame.setAwayUserName(opponent.getName());
				
		        Intent myIntent = new Intent(SelectOpponentActivity.this,PackageSelectionActivity.class);
		        
		        myIntent.putExtra("game",newGame);
		        // Request code 2 is checked in onActivityResult to close this screen when that
		        // activity returns result 1.
		        startActivityForResult(myIntent, 2);
		        
		        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				// Storing the opponent as a recent friend makes them appear through
				// addRecentFriendsToUserArray on later visits.
				DatabaseManagerDAO.getInstance(mContext).storeNewRecentFriend(opponent,mContext);
					
			}
				
		}
	}
    
	/* Configure Loading Layout */
	private void configureLoadingView() {

		FragmentManager fm = getSupportFragmentManager();
		
		// Add the fragment on initial activity setup
		FragmentTransaction ft = fm.beginTransaction();
		loadingFragment = new LoadingFragment();
		ft.add(R.id.fragmentContainerLoading, loadingFragment);
		// The fragment is added once at setup; show and hide only toggle its container and
		// animation.
		ft.commit();
		
    }
	
	private void showLoadingFragment() {
		
		// Guarded by isPlaying, so repeated calls do not restart the animation or the fade-in.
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
	
	private void hideLoadingFragment() {
		
		// Guarded by isPlaying, so hiding when nothing is shown does nothing.
		if (loadingFragment.isPlaying()) {
			loadingFragment.setPlaying(false);
			loadingFragment.stopAnimating();
			
		    FrameLayout frameLoadingFragment = (FrameLayout) findViewById(R.id.fragmentContainerLoading);
		    frameLoadingFragment.setVisibility(View.GONE);
		    
		    Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_out);	
		    frameLoadingFragment.startAnimation(pushOut);
		}
	}
	
	public class UsersComparator implements Comparator<Opponent> { 
		  public int compare(Opponent o1, Opponent o2) { 
			  
		    // String.compareTo orders by character code, so it is case-sensitive: "Zoe" sorts
		    // before "ana".
		    return o1.getName().compareTo(o2.getName()); 
		  } 
	 }
	
}

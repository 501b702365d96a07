/*
 * Shows the question packages from PackageDAO and lets the user play an owned one, buy a priced
 * one with coins, or refresh one marked as pending download, then passes the outcome back to the
 * caller through result codes. onCreate reads intent extras and either builds the list and
 * registers with DatabaseManagerDAO, or goes straight into GameActivity when continueToGame is
 * set. A purchase or update shows a horizontal progress dialog, and a ProgressThread posts
 * barProgress to the UI handler every delay milliseconds. Meanwhile DatabaseManagerDAO callbacks
 * raise barProgress and finally hide the dialog and offer to reload the rows. The goToBackground
 * flag is cleared before navigation the screen starts itself, and it decides whether onPause stops
 * the menu music.
 */
package com.jalnenia.trivias.Activities.PackageSelection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.jalnenia.trivias.Activities.Game.GameActivity;
import com.jalnenia.trivias.Activities.Store.CoinsStoreActivity;
import com.jalnenia.trivias.Activities.Store.WildcardsStoreActivity;
import com.jalnenia.trivias.Activities.Training.TrainingActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Package;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Database.DatabaseManagerDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.DAO.Reader.Packages.PackageDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.Reachability;
import com.technotalkative.loadwebimage.imageutils.ImageLoader;

import java.util.ArrayList;

/**
 * Serves as its own list click listener, database sync listener, purchase registration listener
 * and package-list refresh listener. Several of these callbacks post their dialog and adapter work
 * through runOnUiThread.
 */
public class PackageSelectionActivity extends Activity implements AdapterView.OnItemClickListener, DatabaseManagerDAO.DatabaseManagerDAOListener, UserDAO.UserDAOAddUserPurchasedPackageListener, DatabaseManagerDAO.PackageListUpdateListener{
	

	
	/**
	 * Null until configureView runs, which does not happen on the continueToGame path until the
	 * game returns with result 3.
	 */
	private PackagesListAdapter mAdapter;
	
	private ListView packagesListView;
	private Context mContext;
	/**
	 * Comes from the "game" extra and stays null when that extra is absent; onItemClick only
	 * attaches the chosen package to it when it is non-null.
	 */
	private Game game = null;
	/**
	 * Set by onItemClick whenever the tapped index exists, read by purchasePackage and
	 * updatePackage, and cleared by the success callbacks and the download failure callback.
	 */
	private Package selectedPackage = null;
	/**
	 * When true, tapping an owned package shows an "already purchased" error instead of starting a
	 * game, and back always leaves the screen.
	 */
	private boolean isShowingUserPackages = false;
	/**
	 * False only until the first onResume, so the first resume does not restart music; every later
	 * resume plays it again after onPause stopped it.
	 */
	public boolean isFromBackground = false;
	/**
	 * True means onPause stops the menu music; code that starts another screen or finishes this
	 * one sets it false first so the music keeps playing, and onResume sets it back to true.
	 */
	public boolean goToBackground = true;
	
	/**
	 * These origin flags choose the analytics section sent in onResume and are forwarded unchanged
	 * to both store screens.
	 */
	private boolean comesFromRandom = false;
	private boolean comesFromMyFriends = false;
	private boolean comesFromSearchOpponent = false;
	private boolean comesFromTraining = false;
	private boolean comesFromHome = false;
	
	private ProgressDialog progressDialog;
	
    /**
     * Created by onCreateDialog; hideLoadingView uses it to end the posting loop.
     */
    ProgressThread progThread;
    /**
     * The dialog the handler writes progress into; each onCreateDialog call replaces it.
     */
    ProgressDialog progDialog;
    /**
     * Interval between progress messages posted by ProgressThread.
     */
    int delay = 40; //milliseconds
    /**
     * Maximum of the horizontal bar; once the posted total reaches it the dialog text switches to
     * the install message.
     */
    int maxBarValue = 100;
    /**
     * Written by incrementProgressBar from whichever thread DatabaseManagerDAO uses and read by
     * the ProgressThread loop; volatile makes each new value visible to that loop. For example,
     * four increments of 25 give 100 and switch the message.
     */
    volatile int barProgress = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_selection);
		
		this.mContext = this;
		
		// Each extra is read only when present, so a missing one leaves the field default (null or
		// false).
		if(getIntent().hasExtra("game"))
			this.game = (Game) getIntent().getSerializableExtra("game");
		
		if(getIntent().hasExtra("isShowingUserPackages"))
			this.isShowingUserPackages = getIntent().getExtras().getBoolean("isShowingUserPackages");
		
		if(getIntent().hasExtra("comesFromRandom"))
			this.comesFromRandom = getIntent().getExtras().getBoolean("comesFromRandom");
		
		if(getIntent().hasExtra("comesFromMyFriends"))
			this.comesFromMyFriends = getIntent().getExtras().getBoolean("comesFromMyFriends");
		
		if(getIntent().hasExtra("comesFromSearchOpponent"))
			this.comesFromSearchOpponent = getIntent().getExtras().getBoolean("comesFromSearchOpponent");
		
		if(getIntent().hasExtra("comesFromTraining"))
			this.comesFromTraining = getIntent().getExtras().getBoolean("comesFromTraining");
		
		if(getIntent().hasExtra("comesFromHome"))
			this.comesFromHome = getIntent().getExtras().getBoolean("comesFromHome");
		
		
		// With continueToGame the list is not built here; GameActivity is started with request
		// code 1, and the list is built in onActivityResult when it answers with result 3.
		boolean needToContinue = false;
		if(getIntent().hasExtra("continueToGame"))
			needToContinue = getIntent().getExtras().getBoolean("continueToGame");
		
		if(!needToContinue){
			// The listener is registered and PackageDAO reloaded from the database before
			// configureView reads getPackages, so the rows reflect the stored data.
			DatabaseManagerDAO.getInstance(mContext).addDatabaseManagerDAOListener(this);
			PackageDAO.getInstance(mContext).updatePackagesFromDB(mContext);
			configureView();
		}
		else{
			Intent myIntent = new Intent(PackageSelectionActivity.this, GameActivity.class);
			// REORDER_TO_FRONT brings an existing GameActivity forward instead of stacking
			// another; goToBackground is cleared so the pause that follows keeps the music.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			goToBackground = false;
			myIntent.putExtra("game", this.game);
			startActivityForResult(myIntent, 1);
		}
		
		// While a sync is running, this screen asks to hear about package list changes so it can
		// reload its rows; onDestroy clears the registration only if it still points here.
		if(DatabaseManagerDAO.getInstance(mContext).isSynchronizing())
			DatabaseManagerDAO.getInstance(mContext).setPackageListUpdateListener(this);
		
	}
	
	/**
	 * Result 2 is set and goToBackground cleared in every case, but the screen only closes when
	 * showing user packages or when the game is not finished; otherwise back does nothing visible.
	 */
	public void onBackPressed(){
		goToBackground = false;
		this.setResult(2);
		if(isShowingUserPackages || !this.game.isFinished()){
			super.onBackPressed();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean needToHidePackageBack = false;
		// Result handling: training (0) with 0 passes 0 up and finishes; game (1) with 1 passes 1
		// up; game with 3 rebuilds the list; training with 3 only hides the back arrow; game with
		// 2 passes 2 up and finishes. Any other pair changes nothing.
		if(requestCode == 0 && resultCode == 0){
			this.setResult(0);
			finish();
		}
		else if(requestCode == 1 && resultCode == 1){
			this.setResult(1);
			finish();
		}
		else if(requestCode == 1 && resultCode == 3){
			// The returned game replaces the held one, so the next tap attaches its package to the
			// game state GameActivity sent back.
			if(data.hasExtra("currentGame")){
				game = (Game) data.getSerializableExtra("currentGame");
			}
			needToHidePackageBack = true;
			// Repeats the onCreate setup because on the continueToGame path the view was never
			// configured; configureView also builds a fresh adapter if one already exists.
			DatabaseManagerDAO.getInstance(mContext).addDatabaseManagerDAOListener(this);
			PackageDAO.getInstance(mContext).updatePackagesFromDB(mContext);
			configureView();
		}
		else if(requestCode == 0 && resultCode == 3){
			needToHidePackageBack = true;
		}
		else if(requestCode == 1 && resultCode == 2){
			setResult(2);
			finish();
		}
		// The on-screen back arrow is hidden after result 3, while hardware back still goes
		// through onBackPressed and its finished-game check.
		if(needToHidePackageBack){
			ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
			backButton.setVisibility(View.INVISIBLE);
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Uses the Facebook SDK to report the app install, and does so on every resume.
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
		//Load coins information
		TextView coinsTextView = (TextView) findViewById(R.id.coinsTextValue);
		// Counts are read again on each resume so changes made in the coin or wildcard store show
		// when the user returns.
		coinsTextView.setText(String.valueOf(GoodsDAO.getInstance(mContext).getAvailableCoins()));
		
		TextView numberWildcards = (TextView) findViewById(R.id.number_wildcards); 
		numberWildcards.setText("" + GoodsDAO.getInstance(mContext).getAvailableWildcards());
		
		// The first resume only flips the flag; later resumes restart the music that onPause
		// stopped.
		if(isFromBackground){
			SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
		}
		else
			isFromBackground = true;
		
		// Reset here so the next pause stops the music unless navigation clears the flag again.
		goToBackground = true;
		
		// Exactly one analytics event is sent, chosen by the first true flag in this order; if no
		// flag is set, nothing is sent.
		if(isShowingUserPackages)
			OmnitureDAO.sendStatistics(getApplication(), 
					getString(R.string.omniture_sec_configuracion), 
					getString(R.string.omniture_sec_mis_preguntas), 
					getString(R.string.omniture_sec_portada), 
					null, 
					getString(R.string.omniture_configuracion),
					null, null);
		else if(comesFromRandom)
			OmnitureDAO.sendStatistics(getApplication(), 
										getString(R.string.omniture_sec_nuevo_juego),
										getString(R.string.omniture_sec_jugador_aleatorio),
										getString(R.string.omniture_sec_seleccion_de_paquete), 
										null, 
										getString(R.string.omniture_nuevo_juego), 
										null, null);
		
		else if(comesFromMyFriends)
			OmnitureDAO.sendStatistics(getApplication(), 
										getString(R.string.omniture_sec_nuevo_juego),
										getString(R.string.omniture_sec_mis_amigos),
										getString(R.string.omniture_sec_seleccion_de_paquete), 
										null, 
										getString(R.string.omniture_nuevo_juego), 
										null, null);
		
		else if(comesFromSearchOpponent)
			OmnitureDAO.sendStatistics(getApplication(), 
										getString(R.string.omniture_sec_nuevo_juego), 
										getString(R.string.omniture_sec_buscar_rival),
										getString(R.string.omniture_sec_seleccion_de_paquete), 
										null, getString(R.string.omniture_nuevo_juego), null, null);
		
		else if(comesFromTraining)
			OmnitureDAO.sendStatistics(getApplication(), 
										getString(R.string.omniture_sec_nuevo_juego),
										getString(R.string.omniture_sec_entrenamiento), 
										getString(R.string.omniture_sec_seleccion_de_paquete),
										null, getString(R.string.omniture_nuevo_juego),
										null, null);
		
		else if(comesFromHome)
			OmnitureDAO.sendStatistics(getApplication(), 
										getString(R.string.omniture_sec_portada), 
										getString(R.string.omniture_sec_reto),
										getString(R.string.omniture_sec_seleccion_de_paquete), 
										null, getString(R.string.omniture_portada), null, null);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The three large drawables are attached on every start because onStop unbinds them to
		// free memory while the screen is hidden.
		enableDrawables();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		disableDrawables();
		// Only asks the runtime to collect the released drawables.
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(goToBackground)
			SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from the DAO singletons so they stop calling into a destroyed activity; the
		// package-list listener is cleared only if it is still this one, so another screen's
		// registration survives.
		DatabaseManagerDAO.getInstance(mContext).removeDatabaseManagerDAOListener(this);
		UserDAO.getInstance(mContext).removeUserPurchasedPackageListener(this);
		if(DatabaseManagerDAO.getInstance(mContext).getPackageListUpdateListener() == this)
			DatabaseManagerDAO.getInstance(mContext).setPackageListUpdateListener(null);
		LinearLayout general_package_selection_layout = (LinearLayout) findViewById(R.id.general_package_selection_layout);
		// Releases drawables of the whole layout tree, unlike disableDrawables, which touches only
		// three views.
		MemoryReleaseUtils.unbindDrawables(general_package_selection_layout);
		System.gc();
	}

	//Button drawables
	private void enableDrawables(){
		ImageView stadium_background_package_selection = (ImageView) findViewById(R.id.stadium_background_package_selection);
		stadium_background_package_selection.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_estadio));
		
		Button wildCardButton = (Button) findViewById(R.id.wildCardButton);
		wildCardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.wildcard_select_package_button));
		
		ImageView logo_package_selection = (ImageView) findViewById(R.id.logo_package_selection);
		logo_package_selection.setImageDrawable(getResources().getDrawable(R.drawable.logo_seleccion_paquete));
	}
	
	/**
	 * Releases only the three views set by enableDrawables, without walking their children.
	 */
	private void disableDrawables(){
		ImageView stadium_background_package_selection = (ImageView) findViewById(R.id.stadium_background_package_selection);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(stadium_background_package_selection);
		
		Button wildCardButton = (Button) findViewById(R.id.wildCardButton);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(wildCardButton);
		
		ImageView logo_package_selection = (ImageView) findViewById(R.id.logo_package_selection);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(logo_package_selection);
	}
	
	@SuppressWarnings("deprecation")
	private void configureView(){
		TextView coinsTextView = (TextView) findViewById(R.id.coinsTextValue);
		coinsTextView.setText(String.valueOf(GoodsDAO.getInstance(mContext).getAvailableCoins()));
		FontUtils.setCustomfont(mContext, coinsTextView, "ds-digi");
		
		ImageButton coinsButton = (ImageButton) findViewById(R.id.coinsButton);
		coinsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				// The coin store is opened only with a network connection; otherwise the
				// no-internet alert is shown.
				if(Reachability.isOnline(mContext))
					loadCoinsStoreView();
				else
					AlertUtils.showNoInternetAlertView(PackageSelectionActivity.this);
			}
		});
		
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				// Same result and music handling as onBackPressed, but it always closes, without
				// the finished-game check.
				goToBackground = false;
				PackageSelectionActivity.this.setResult(2);
				PackageSelectionActivity.this.finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
		});
		
		TextView numberWildcards = (TextView) findViewById(R.id.number_wildcards); 
		FontUtils.setCustomfont(mContext, numberWildcards, "hel_bdcn");	
		
		numberWildcards.setText("" + GoodsDAO.getInstance(mContext).getAvailableWildcards());
		
		TextView titleWildcard = (TextView) findViewById(R.id.title_wildcard);
		TextView selectTitle = (TextView) findViewById(R.id.select_title); 
		
		FontUtils.setCustomfont(mContext, titleWildcard, "hel_lt");	
		FontUtils.setCustomfont(mContext, selectTitle, "hel_lt");	
		
	   	packagesListView = (ListView) findViewById(R.id.packages_list);
	   	
	   	packagesListView.setDividerHeight(0);
	   	packagesListView.setDivider(null);
    	mAdapter = new PackagesListAdapter(mContext);
    	
    	// Rows are added in getPackages order, which onItemClick relies on when it maps a clicked
    	// position back to a package.
    	ArrayList<Package> packages = PackageDAO.getInstance(mContext).getPackages();
    	
    	for (int i = 0; i < packages.size(); i++) {
    		mAdapter.addItem(packages.get(i));
		}
    	packagesListView.setAdapter(mAdapter);
    	packagesListView.setOnItemClickListener(this);
    	
    	Button wildCardButton = (Button) findViewById(R.id.wildCardButton);
    	
    	wildCardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				loadWildcardStoreView();
			}
		});
	}
	
	/**
	 * Keeps its own list of packages, filled by addItem or replaced by reloadData, and renders
	 * each row with a buy or play band, an optional price and an optional asterisk.
	 */
	private class PackagesListAdapter extends BaseAdapter{
		
		private Context ctx = null;
		private LayoutInflater mInflater;
		private ArrayList<Package> mData = new ArrayList<Package>();
		private com.technotalkative.loadwebimage.imageutils.ImageLoader imgLoaderThumb;
		
		public PackagesListAdapter(Context ctx){
			super();
			this.ctx = ctx;
			imgLoaderThumb = new com.technotalkative.loadwebimage.imageutils.ImageLoader(this.ctx);
			// Uses the outer activity's getSystemService, not the stored context.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
		
		/**
		 * Clears first and then refills from PackageDAO; a null list leaves the adapter empty.
		 */
		public void reloadData(){
			mData.clear();
			ArrayList<Package> packages = PackageDAO.getInstance(ctx).getPackages();
        	if(packages != null){
        		for(Package packg : packages){
        			addItem(packg);
        		}
        	}
			notifyDataSetChanged();
		}
		
		public void addItem(Package packg){
			mData.add(packg);
			// Notifies on every add, so configureView fires one change per package before the
			// adapter is attached.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Package getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, matching how onItemClick uses the index.
			return position;
		}
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Package packg = getItem(position);
			
			// Rows are recycled, so every branch below sets both states (band, price visibility,
			// name) to avoid showing a previous package's values.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.packages_list_cell, null);
			}
			
			RelativeLayout cellBackground = (RelativeLayout) convertView.findViewById(R.id.cellLayout);
			// Play band when owned, pending download, or free; buy band otherwise. For example, a
			// package priced 50 that is neither available nor pending gets bandacompra and shows
			// the price "50".
			if(packg.isAvailable() ||
			   packg.isPendingToDownload() ||
			   packg.getPriceInCoins() == 0)
				cellBackground.setBackgroundResource(R.drawable.bandaplay);
			
			else
				cellBackground.setBackgroundResource(R.drawable.bandacompra);

			
			
			ImageView iconImage = (ImageView) convertView.findViewById(R.id.packageImage);
			// Passes the icon URL, a default drawable and a mask drawable to the image loader for
			// this row's icon view.
			imgLoaderThumb.DisplayImageWithMask(packg.getIconURL(), iconImage, R.drawable.icon01, R.drawable.mascara_paquetes1);
			
			TextView packageName = (TextView) convertView.findViewById(R.id.packageName);
			
			FontUtils.setCustomfont(mContext, packageName, "hel_roman");
			
			packageName.setText(packg.getName());
			
			TextView packagePrice = (TextView) convertView.findViewById(R.id.packagePrice);
			// Price is visible exactly when the play-band condition above is false.
			if(!packg.isAvailable() &&
				!packg.isPendingToDownload() &&
				packg.getPriceInCoins() > 0){
				packagePrice.setVisibility(View.VISIBLE);
				packagePrice.setText(String.valueOf(packg.getPriceInCoins()));
				
				FontUtils.setCustomfont(mContext, packagePrice, "hel_bdcn");
			}
			else
				packagePrice.setVisibility(View.INVISIBLE);
			
			
			// The asterisk marks packages pending download, and free packages not yet available;
			// such a free package gets the play band, no price and the name "Name *".
			if(packg.isPendingToDownload() ||
			   (packg.getPriceInCoins() == 0 && !packg.isAvailable()))
				packageName.setText(packg.getName() + " *");
			
			return convertView;
		}
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		
		//Non-training games can't be played without an online connection
		if(game != null && !game.isTrainingGame() && !Reachability.isOnline(mContext))
			AlertUtils.showNoInternetAlertView(this);
		else{
			
			// Uses a fresh PackageDAO list rather than the adapter; the size check ignores an
			// index that no longer exists after the list shrank.
			ArrayList<Package> packages = PackageDAO.getInstance(mContext).getPackages();
	    	
			if(packages.size() > index){
		    	Package packg = packages.get(index);
				// The package is attached to the game before any dialog, so it stays attached even
				// if the user then says no.
				if(game != null){
		    		game.setPackg(packg);
		    		game.setPackageId(packg.getPackageId());
		    		game.setPackageName(packg.getName());
		    	}
				this.selectedPackage = packg;
				
				//If the selected package is pending to download we update it
				if(packg.isPendingToDownload()){
					
					// Network is checked first, then a running sync, and only then is the update
					// confirmed.
					if(!Reachability.isOnline(mContext))
						AlertUtils.showNoInternetAlertView(this);
					else{
						if(DatabaseManagerDAO.getInstance(mContext).isSynchronizing()){
							AlertUtils.showInfoAlertView(mContext.getResources().getString(R.string.package_is_synchronizing), this);
						}
						else{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
					        alertDialogBuilder.setTitle(R.string.atention_string);
					        alertDialogBuilder.setMessage(R.string.pending_to_download_package).setIcon(R.drawable.ic_launcher);
					        
					        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                	// updatePackage works on selectedPackage, which was set just
				                	// above.
				                	updatePackage();
				                }
				            });
					        
					        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                }
				            });
					        
					        AlertDialog alertDialog = alertDialogBuilder.create();
					        alertDialog.show();
						}
					}
				
		    	}
				else if(packg.isAvailable()){
					if(isShowingUserPackages)
						AlertUtils.showErrorAlertView(mContext.getResources().getString(R.string.package_already_purchased), this);
					else if(game.isTrainingGame()){
				    	Intent myIntent = new Intent(this, TrainingActivity.class);
				    	myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				    	goToBackground = false;
						myIntent.putExtra("game", this.game);
				    	startActivityForResult(myIntent, 0);
				    	overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}
					else{
						Intent myIntent = new Intent(this, GameActivity.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						goToBackground = false;
						myIntent.putExtra("game", this.game);
						startActivityForResult(myIntent, 1);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}
				
				}
				else{
					//If the user has not enough coins, he will see a message that says to him that he has not enough coins to buy the package
					if(!Reachability.isOnline(mContext))
						AlertUtils.showNoInternetAlertView(this);
					else if(DatabaseManagerDAO.getInstance(mContext).isSynchronizing())
						AlertUtils.showInfoAlertView(mContext.getResources().getString(R.string.package_is_synchronizing), this);
					else{
						// A price equal to the balance counts as enough: price 100 with 100 coins
						// opens the purchase question, while 101 offers the coin store instead.
						if(packg.getPriceInCoins() <= GoodsDAO.getInstance(mContext).getAvailableCoins()){
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
					        alertDialogBuilder.setTitle(R.string.atention_string);
					        // The purchase question string is formatted with the package name,
					        // then its price.
					        alertDialogBuilder.setMessage(String.format(getResources().getString(R.string.package_purchase_question), 
					        		packg.getName(), packg.getPriceInCoins())).setIcon(R.drawable.ic_launcher);
					        
					        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                	purchasePackage();
				                }
				            });
					        
					        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                }
				            });
					        
					        AlertDialog alertDialog = alertDialogBuilder.create();
					        alertDialog.show();
						}
						else{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
					        alertDialogBuilder.setTitle(R.string.atention_string);
					        alertDialogBuilder.setMessage(R.string.package_purchase_not_enough_coins).setIcon(R.drawable.ic_launcher);
					        
					        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                	loadCoinsStoreView();
				                }
				            });
					        
					        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                }
				            });
					        
					        AlertDialog alertDialog = alertDialogBuilder.create();
					        alertDialog.show();
						}
					}
			    	
				}
			}
		}
    }
	
	/**
	 * Runs when the user dismisses a result alert: reloads PackageDAO from the database and
	 * refreshes the rows only if the list is non-empty, trying a second time if the first read is
	 * empty; two empty reads leave the rows unchanged.
	 */
	private DialogInterface.OnClickListener packagesUpdatedListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	PackageDAO.getInstance(PackageSelectionActivity.this.mContext).updatePackagesFromDB(mContext);
        	ArrayList<Package> packages = PackageDAO.getInstance(mContext).getPackages();
        	
        	if(packages != null && packages.size() > 0){
        		mAdapter.reloadData();
        	}
        	else{
            	PackageDAO.getInstance(PackageSelectionActivity.this.mContext).updatePackagesFromDB(mContext);
            	packages = PackageDAO.getInstance(mContext).getPackages();
            	if(packages != null && packages.size() > 0){
            		mAdapter.reloadData();
            	}
        	}
        	
        }
    };
    
	
	/**
	 * The dialog is shown before the download starts so progress callbacks have a bar to feed. The
	 * UserDAO purchase listener is added only outside training mode, and
	 * onSuccessfulAddUserPurchasedPackage removes it under the same condition.
	 */
	void purchasePackage(){
		this.showLoadingView();
		DatabaseManagerDAO.getInstance(mContext).addDatabaseManagerDAOListener(this);
		if(!UserDAO.getInstance(mContext).isTrainingMode())
			UserDAO.getInstance(mContext).addUserPurchasedPackageListener(this);
		
		DatabaseManagerDAO.getInstance(mContext).downloadPackage(selectedPackage, this);
	}
	
	/**
	 * Same flow as purchasePackage but only the DatabaseManagerDAO listener is registered, and the
	 * result arrives through onSuccessfulPackageUpdate or onFailurePackageUpdate.
	 */
	void updatePackage(){
		this.showLoadingView();
		DatabaseManagerDAO.getInstance(mContext).addDatabaseManagerDAOListener(this);
		DatabaseManagerDAO.getInstance(mContext).updatePackage(selectedPackage, this);
	}
	
	/**
	 * barProgress is zeroed before showDialog(1) so the new ProgressThread does not post an old
	 * total. Because hideLoadingView removes the dialog, each call goes through onCreateDialog and
	 * starts a fresh thread. The immediate message puts 0 on the bar.
	 */
	void showLoadingView(){
		barProgress = 0;
		showDialog(1);
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", barProgress);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	/**
	 * Setting DONE ends the posting loop after its current sleep; with no thread ever created it
	 * does nothing, and the dialog is then left alone.
	 */
	void hideLoadingView(){
		if(progThread != null){
	    	progThread.setState(ProgressThread.DONE);
			removeDialog(1);
		}
	}
	
	/**
	 * Opens the coin store with the origin flags. Unlike loadWildcardStoreView, it leaves
	 * goToBackground true, so onPause stops the menu music while the store is open.
	 */
	public void loadCoinsStoreView(){
		Intent myIntent = new Intent(PackageSelectionActivity.this, CoinsStoreActivity.class);
    	myIntent.putExtra("isShowingUserPackages", true);
    	myIntent.putExtra("comesFromRandom", comesFromRandom);
		myIntent.putExtra("comesFromMyFriends", comesFromMyFriends);
		myIntent.putExtra("comesFromSearchOpponent", comesFromSearchOpponent);
		myIntent.putExtra("comesFromTraining", comesFromTraining);
		myIntent.putExtra("comesFromHome", comesFromHome);
    	startActivity(myIntent);
    	overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	/**
	 * Opens the wildcard store with the same extras and clears goToBackground so the music keeps
	 * playing.
	 */
	public void loadWildcardStoreView(){
		Intent myIntent = new Intent(PackageSelectionActivity.this, WildcardsStoreActivity.class);
		myIntent.putExtra("isShowingUserPackages", true);
	    myIntent.putExtra("comesFromRandom", comesFromRandom);
		myIntent.putExtra("comesFromMyFriends", comesFromMyFriends);
		myIntent.putExtra("comesFromSearchOpponent", comesFromSearchOpponent);
		myIntent.putExtra("comesFromTraining", comesFromTraining);
		myIntent.putExtra("comesFromHome", comesFromHome);
		goToBackground = false;
		startActivity(myIntent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);	   		
	}


	@Override
	public void onFailureGetPackagesDBDefinition() { }

	@Override
	public void onSuccessfulPackagesUpdate() { }

	@Override
	public void onFailurePackagesUpdate() { }

	@Override
	public void packagesPendingToUpdate() { }

	@Override
	public void incrementProgressBar(int increment) {
		this.barProgress += increment;
	}

	@Override
	public void onSuccessfulPackageUpdate() {
		DatabaseManagerDAO.getInstance(mContext).removeDatabaseManagerDAOListener(this);
		
		this.runOnUiThread(new Runnable() {
            public void run() {
            	selectedPackage = null;
        		hideLoadingView();
				AlertUtils.showInfoAlertView(mContext.getResources().getString(R.string.package_did_update_ok), mContext, packagesUpdatedListener);
            }
        });
	}

	@Override
	public void onSuccessfulAddUserPurchasedPackage() {
		if(!UserDAO.getInstance(mContext).isTrainingMode())
			UserDAO.getInstance(mContext).removeUserPurchasedPackageListener(this);
		
		DatabaseManagerDAO.getInstance(mContext).removeDatabaseManagerDAOListener(this);
		boolean trainingMode = UserDAO.getInstance(mContext).isTrainingMode();
		
		if(trainingMode){
			//Adding an spending coins as pending coins only in training mode
			GoodsDAO.getInstance(mContext).spendCoins(selectedPackage.getPriceInCoins(), true, mContext);
		}
		else{
			//Spending coins as sold coins directly
			GoodsDAO.getInstance(mContext).spendCoinsWithoutPendingAmount(selectedPackage.getPriceInCoins(), mContext);
			//Removing the possibility to gain coins in training mode
			GoodsDAO.getInstance(mContext).resetPendingToAddCoins(false, mContext);
		}
		
		TextView coinsTextView = (TextView) findViewById(R.id.coinsTextValue);
		coinsTextView.setText(String.valueOf(GoodsDAO.getInstance(mContext).getAvailableCoins()));
		
		selectedPackage = null;
		
		this.runOnUiThread(new Runnable() {
            public void run() {
        		hideLoadingView();
        		AlertUtils.showInfoAlertView(mContext.getResources().getString(R.string.package_did_download_ok), mContext, packagesUpdatedListener);
            }
        });
	}
	

	@Override
	public void onFailureAddUserPurchasedPackage(final String message) {
		this.runOnUiThread(new Runnable() {
            public void run() {
        		hideLoadingView();
        		AlertUtils.showInfoAlertView(message, PackageSelectionActivity.this, packagesUpdatedListener);
            }
        });
	}


	@Override
	public void onFailurePackageDownload() {
		hideLoadingView();
		this.runOnUiThread(new Runnable() {
            public void run() {
        		AlertUtils.showInfoAlertView(mContext.getResources().getString(R.string.package_did_download_err), PackageSelectionActivity.this);
            }
        });
		
		if(selectedPackage != null){
			PackageDAO.getInstance(mContext).removePackageQuestions(selectedPackage.getPackageId(), mContext);
			selectedPackage = null;
		}
	}

	@Override
	public void onFailurePackageUpdate() {
		hideLoadingView();
		this.runOnUiThread(new Runnable() {
            public void run() {
        		AlertUtils.showInfoAlertView(mContext.getResources().getString(R.string.package_did_download_err), PackageSelectionActivity.this);
            }
        });
	}
	
	@Override
	public void onFailurePackageImagesDownload() { }

	public Game getGame() {
		return game;
	}
	
	public void setGame(Game game) {
		this.game = game;
	}
	
	/**
	 * Posts the current barProgress to the handler every delay milliseconds until setState(DONE)
	 * is called.
	 */
	private class ProgressThread extends Thread {
    	
        Handler mHandler;
        final static int DONE = 0;
        final static int RUNNING = 1;
        
        ProgressThread(Handler h) {
            mHandler = h;
        }
        
        public void run() {
            // The state is set to RUNNING when the loop begins, and the loop checks it before each
            // sleep.
            mState = RUNNING;   
            while (mState == RUNNING) {
                // The method Thread.sleep throws an InterruptedException if Thread.interrupt() 
                // were to be issued while thread is sleeping; the exception must be caught.
                try {
                    // Control speed of update (but precision of delay not guaranteed)
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on until the state changes.
                    Log.e("ERROR", "Thread was Interrupted");
                }

                // Send message (with current value  of  total as data) to Handler on UI thread
                // so that it can update the progress bar.
                
                Message msg = mHandler.obtainMessage();
                // A new bundle is built on each tick carrying the latest barProgress.
                Bundle b = new Bundle();
                b.putInt("total", barProgress);
                msg.setData(b);
                mHandler.sendMessage(msg);    // Send message
            }
        }
        
        // Set current state
        public void setState(int state) {
            mState = state;
        }
    
        // Member data 
        int mState;   
    }

    // Handler is used to process messages for a thread
    final Handler handler = new Handler() {
        // The handler is created as a field while the activity is built on the main thread, so
        // these messages are handled there and can touch the dialog.
        @Override
        public void handleMessage(Message msg) {
        	// Messages can arrive before any dialog exists, for example the one from
        	// showLoadingView if onCreateDialog has not yet built progDialog; such messages are
        	// dropped.
        	if(progDialog != null){
	            // Get the current value of the variable total from the message data
	            // and update the progress bar. 
	            int total = msg.getData().getInt("total");
	            progDialog.setProgress(total);
	            
	            // Example: a total of 100 or more with maxBarValue 100 swaps the download text for
	            // the install text.
	            if (total >= maxBarValue){
	            	progDialog.setMessage(getString(R.string.install_alert));
	            }
        	}
        }
    };
    
	
    
    @Override
    protected Dialog onCreateDialog(int id) {
        
    	
        switch (id) {
        case 0:
            progDialog = new ProgressDialog(this);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setMessage("Loading...");
            progDialog.setCancelable(false);
            progThread = new ProgressThread(handler);
            progThread.start();
            return progDialog;
        case 1:
            progDialog = new ProgressDialog(this);
            progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDialog.setMax(maxBarValue);
            progDialog.setCancelable(false);
            progDialog.setMessage(getString(R.string.download_alert));
            progThread = new ProgressThread(handler);
            progThread.start();
            return progDialog;
        default:
            return null;
        }
        
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show and resets the shared progDialog to 0 with the download text, so a
        // reused dialog does not keep the previous install text.
        dialog.setOwnerActivity(this);
        progDialog.setProgress(0);
		progDialog.setMessage(getString(R.string.download_alert));
    }
    

	/**
	 * Swaps the rows on the UI thread because the adapter and ListView may only be touched there.
	 * With continueToGame there are no rows yet; they are built from the database when the game
	 * returns.
	 */
	@Override
	public void onSuccessfulPackageListUpdate() {
		this.runOnUiThread(new Runnable() {
            public void run() {
            	if(mAdapter != null)
            		mAdapter.reloadData();
            }
        });
	}
}

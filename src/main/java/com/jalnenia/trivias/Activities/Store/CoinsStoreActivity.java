/*
 * Runs the coin store: it lists the coin packs that GoodsDAO provides and sells them through
 * IabHelper in-app billing. onCreate reads the entry-point flags from the intent, fills the list
 * and adds a LoadingFragment overlay. Each onResume shows the overlay, creates an IabHelper, sets
 * it up and queries the inventory for every pack's product id, then consumes a matching purchase
 * that is already owned. A row's buy button asks for confirmation, stores the chosen pack in
 * selectedCoinPurchase and launches the purchase flow. A verified purchase is consumed, and a
 * successful consume credits the coins locally, refreshes the label and asks UserDAO to update the
 * server.
 */
package com.jalnenia.trivias.Activities.Store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.jalnenia.trivias.DAO.Model.Store.AvailableCoinPurchase;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.Fragments.Home.LoadingFragment;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.IabHelper;
import com.jalnenia.trivias.Utils.IabResult;
import com.jalnenia.trivias.Utils.Inventory;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.Purchase;

import java.util.ArrayList;

/**
 * Extends FragmentActivity so the support fragment manager can host the LoadingFragment overlay in
 * R.id.fragmentContainerLoading.
 */
public class CoinsStoreActivity extends FragmentActivity
{
	
	/**
	 * Holds this activity, set in onCreate; inner listeners use it, and the consume callback casts
	 * it back to Activity to find the coins label.
	 */
	private Context mContext;
	/**
	 * False until the first onResume, so menu music is not started on that first resume; every
	 * later resume starts it again.
	 */
	public boolean isFromBackground = false;
	/**
	 * onPause stops the music only while this is true; onBackPressed clears it so leaving by back
	 * keeps the music playing, and onResume sets it back to true.
	 */
	public boolean goToBackground = true;
	
	private ListView coinsListView;
	private CoinsListAdapter mAdapter;
	
	/**
	 * Checked first in both statistics chains in onResume, so it outranks every comesFrom flag.
	 */
	private boolean isShowingUserPackages = false;
	
	/**
	 * Picks which statistics chain onResume uses: when true, the section path gains a
	 * mis_comodines level before mis_monedas.
	 */
	private boolean comesFromWildcards = false;
	
	/**
	 * Entry-point flags read from the intent; in onResume only the first true one, in declaration
	 * order, chooses the statistics path.
	 */
	private boolean comesFromRandom = false;
	private boolean comesFromMyFriends = false;
	private boolean comesFromSearchOpponent = false;
	private boolean comesFromTraining = false;
	
	private boolean comesFromHome = false;
	
	// Loading fragment
	private LoadingFragment loadingFragment;
	
	// In-app Purchase
	private IabHelper mHelper;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coins_store);
		
		mContext = this;
		
		// Each extra is read only when present, so an absent extra leaves its flag at the default
		// false.
		if(getIntent().hasExtra("isShowingUserPackages"))
		{
			isShowingUserPackages = getIntent().getExtras().getBoolean("isShowingUserPackages");
		}
		if(getIntent().hasExtra("comesFromWildcards"))
		{
			comesFromWildcards = getIntent().getExtras().getBoolean("comesFromWildcards");
		}
		if(getIntent().hasExtra("comesFromRandom"))
		{
			comesFromRandom = getIntent().getExtras().getBoolean("comesFromRandom");
		}
		if(getIntent().hasExtra("comesFromMyFriends"))
		{
			comesFromMyFriends = getIntent().getExtras().getBoolean("comesFromMyFriends");
		}
		if(getIntent().hasExtra("comesFromSearchOpponent"))
		{
			comesFromSearchOpponent = getIntent().getExtras().getBoolean("comesFromSearchOpponent");
		}
		if(getIntent().hasExtra("comesFromTraining"))
		{
			comesFromTraining = getIntent().getExtras().getBoolean("comesFromTraining");
		}
		
		if(getIntent().hasExtra("comesFromHome"))
		{
			comesFromHome = getIntent().getExtras().getBoolean("comesFromHome");
		}
		
		// Must run after setContentView because it looks up views of the coins_store layout.
		configureView();
		
	}

	@Override
	public void onBackPressed() 
	{
		
		super.onBackPressed();
		// Called after super.onBackPressed so the slide animation applies to this activity's exit.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		// The onPause that follows the back press then leaves the menu music running.
		goToBackground = false;
		
	}

	protected void onResume()
	{
		super.onResume();

		// Asks the Facebook SDK to publish the app install asynchronously, on every resume.
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");
		
		// In-App Purchase...
		configureInAppPurchase();
		
		// Play music sound...
		if(isFromBackground)
		{
			// Skipped on the first resume after onCreate because isFromBackground starts false;
			// the branch below flips it for later resumes.
			SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
		}
		else
		{
			isFromBackground = true;
		}
		
		// Restored on each resume so a pause that is not caused by back stops the music.
		goToBackground = true;
		
		// With wildcards the path has four sections, for example from random play: nuevo_juego,
		// jugador_aleatorio, mis_comodines, mis_monedas. Without wildcards the fourth section is
		// null and mis_monedas moves to third place.
		if(comesFromWildcards)
		{
			// If several flags are true, the first match in this chain wins: isShowingUserPackages
			// and comesFromRandom together report the configuration path. This chain has no final
			// else, so with no flag set nothing is sent.
			if(isShowingUserPackages)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_configuracion), getString(R.string.omniture_sec_mis_preguntas), getString(R.string.omniture_sec_mis_comodines), getString(R.string.omniture_sec_mis_monedas), getString(R.string.omniture_configuracion), null, null);
			}
			else if(comesFromRandom)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_jugador_aleatorio), getString(R.string.omniture_sec_mis_comodines), getString(R.string.omniture_sec_mis_monedas), getString(R.string.omniture_nuevo_juego), null, null);
			}
			else if(comesFromMyFriends)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_mis_amigos), getString(R.string.omniture_sec_mis_comodines), getString(R.string.omniture_sec_mis_monedas), getString(R.string.omniture_nuevo_juego), null, null);
			}
			else if(comesFromSearchOpponent)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_buscar_rival), getString(R.string.omniture_sec_mis_comodines), getString(R.string.omniture_sec_mis_monedas), getString(R.string.omniture_nuevo_juego), null, null);
			}
			else if(comesFromTraining)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_entrenamiento), getString(R.string.omniture_sec_mis_comodines), getString(R.string.omniture_sec_mis_monedas), getString(R.string.omniture_nuevo_juego), null, null);
			}
			else if(comesFromHome)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_portada), getString(R.string.omniture_sec_reto), getString(R.string.omniture_sec_mis_comodines), getString(R.string.omniture_sec_mis_monedas), getString(R.string.omniture_portada), null, null);
			}
		}
		else
		{
			// Same order of precedence as the wildcards chain, but only three sections are
			// reported.
			if(isShowingUserPackages)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_configuracion), getString(R.string.omniture_sec_mis_preguntas), getString(R.string.omniture_sec_mis_monedas), null, getString(R.string.omniture_configuracion), null, null);
			}
			else if(comesFromRandom)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_jugador_aleatorio), getString(R.string.omniture_sec_mis_monedas), null, getString(R.string.omniture_nuevo_juego), null, null);
			}
			else if(comesFromMyFriends)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_mis_amigos), getString(R.string.omniture_sec_mis_monedas), null, getString(R.string.omniture_nuevo_juego), null, null);
			}
			else if(comesFromSearchOpponent)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_buscar_rival), getString(R.string.omniture_sec_mis_monedas), null, getString(R.string.omniture_nuevo_juego), null, null);
			}
			else if(comesFromTraining)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_nuevo_juego), getString(R.string.omniture_sec_entrenamiento), getString(R.string.omniture_sec_mis_monedas), null, getString(R.string.omniture_nuevo_juego), null, null);
			}
			else if(comesFromHome)
			{
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_portada), getString(R.string.omniture_sec_reto), getString(R.string.omniture_sec_mis_monedas), null, getString(R.string.omniture_portada), null, null);
			}
			else
			{
				// Fallback when no flag is set: cover section, then mis_monedas.
				OmnitureDAO.sendStatistics(getApplication(), getString(R.string.omniture_sec_portada), getString(R.string.omniture_sec_mis_monedas), null, null, getString(R.string.omniture_portada), null, null);
			}
		}
		
	}
	
	protected void onPause()
	{
		super.onPause();
		
		// Stops the music on any pause except one that follows a back press.
		if(goToBackground)
		{
			SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
		}
	}
	
	protected void onStart()
	{
		super.onStart();
		
		// Drawables are loaded here and released in onStop, so the three images are held only
		// while the activity is visible.
		enableDrawables();
	}
	
	protected void onStop()
	{
		super.onStop();
		
		// Releases the three images first; the garbage-collection request follows.
		disableDrawables();
		System.gc();
	}
	
	// MEMORY MANAGEMENT of DRAWABLES
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The helper exists only after onResume has run; it is nulled so a second dispose cannot
		// happen.
		if(mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
		
		// Created in configureView, so it is set after any onCreate that got that far.
		if(loadingFragment != null)
		{
			loadingFragment.disableDrawables();
		}
		
		// Unbinds drawables recursively from the root layout of the screen.
		RelativeLayout general_package_selection_layout = (RelativeLayout)findViewById(R.id.general_coins_store_layout);
		MemoryReleaseUtils.unbindDrawables(general_package_selection_layout);
		
		System.gc();
	}
	
	// View
	private void configureView()
	{
		
		// Configure Back button...
		ImageButton backButtonPressed = (ImageButton)findViewById(R.id.backButton);
		// Plays the button sound, then takes the same path as the system back key, including the
		// exit animation and keeping the music on.
		backButtonPressed.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);

				onBackPressed();
			}
		});
		
		// Configure Coins Label...
		TextView availableCoinsLabel = (TextView)findViewById(R.id.availableCoinsLabel);
		// Set once here; afterwards only the consume callback updates it.
		availableCoinsLabel.setText(String.valueOf(GoodsDAO.getInstance(mContext).getAvailableCoins()));
		FontUtils.setCustomfont(mContext, availableCoinsLabel, "ds-digi");
		
		
		// ListView...
		coinsListView = (ListView)findViewById(R.id.coins_list);
		// A zero divider height together with a null divider removes the row separators.
		coinsListView.setDividerHeight(0);
		coinsListView.setDivider(null);
		mAdapter = new CoinsListAdapter(mContext);
		
		//Adding data to list
		ArrayList<AvailableCoinPurchase> availableCoinPurchases = GoodsDAO.getInstance(mContext).getAvailableCoinsPurchases();
		// Rows are added in GoodsDAO order, so a row position equals the index
		// CoinsOnClickListener later uses in GoodsDAO's list.
		for(int i = 0; i < availableCoinPurchases.size(); i++)
		{
			mAdapter.addItem(availableCoinPurchases.get(i));
		}
		
		coinsListView.setAdapter(mAdapter);
		
		// Loading View
		configureLoadingView();
	}
	
	// Enable Drawables 
	private void enableDrawables()
	{
		
		// Each onStart loads fresh drawables from resources, because onStop cleared them.
		ImageView stadium_background_coins_store = (ImageView)findViewById(R.id.stadium_background_coins_store);
		stadium_background_coins_store.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_estadio));
		
		ImageView availableCoinsImageView = (ImageView)findViewById(R.id.availableCoinsImageView);
		availableCoinsImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.monedas_comprar));
		
		ImageView logo_coins_store = (ImageView)findViewById(R.id.logo_coins_store);
		logo_coins_store.setImageDrawable(getResources().getDrawable(R.drawable.logo_seleccion_paquete));
	}
		
	// Disable Drawables
	private void disableDrawables()
	{
		
		// Each view is unbound first and its drawable is then set to null, so the view no longer
		// references the bitmap.
		ImageView stadium_background_coins_store = (ImageView)findViewById(R.id.stadium_background_coins_store);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(stadium_background_coins_store);
		stadium_background_coins_store.setBackgroundDrawable(null);

		ImageView availableCoinsImageView = (ImageView)findViewById(R.id.availableCoinsImageView);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(availableCoinsImageView);
		availableCoinsImageView.setImageDrawable(null);
		
		ImageView logo_coins_store = (ImageView)findViewById(R.id.logo_coins_store);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(logo_coins_store);
		logo_coins_store.setImageDrawable(null);
	}
		
	// List View Adapter
	private class CoinsListAdapter extends BaseAdapter
	{

		/**
		 * Rows in insertion order; a position is a direct index into this list.
		 */
		private ArrayList<AvailableCoinPurchase> mData = new ArrayList<AvailableCoinPurchase>();
		private LayoutInflater mInflater;
		private Context ctx;
		
		public CoinsListAdapter(Context context)
		{
			ctx = context;
			// The inflater comes from the enclosing activity's system services.
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		 
		public void addItem(final AvailableCoinPurchase availableCoinPurchase)
		{
		    mData.add(availableCoinPurchase);
		    // The list redraws after every add, once per pack during configureView.
		    notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return mData.size();
		}
		
		@Override
		public AvailableCoinPurchase getItem(int position) 
		{
			return mData.get(position);
		}
		
		@Override
		public long getItemId(int position) 
		{
			// The row id is just its position.
			return position;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
		{
			
			AvailableCoinPurchase availableCoinPurchase = getItem(position);
			
			// A recycled convertView is reused; every label and the listener are set again below,
			// so a recycled row cannot keep a previous pack's values.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.coins_list_cell, null);
			}
			
			TextView coinsAmountLabel = (TextView)convertView.findViewById(R.id.coinsAmountLabel);
			coinsAmountLabel.setText(String.valueOf(availableCoinPurchase.getCoinsAmount()));
			FontUtils.setCustomfont(mContext, coinsAmountLabel, "hel_bdcn");
			
			TextView coinsPriceLabel = (TextView)convertView.findViewById(R.id.coinsPriceLabel);
			coinsPriceLabel.setText(String.valueOf(availableCoinPurchase.getPrice()));
			FontUtils.setCustomfont(mContext, coinsPriceLabel, "hel_bdcn");
			
			Button purchaseButton = (Button)convertView.findViewById(R.id.purchaseButton);
			// A new listener bound to the current position on every bind, so a recycled button
			// buys the pack now shown in that row.
			purchaseButton.setOnClickListener(new CoinsOnClickListener(position));
			FontUtils.setCustomfont(mContext, purchaseButton, "hel_bdcn");
			
			return convertView;
	    }
		  
	}
	
	// Listener for cell
	public class CoinsOnClickListener implements View.OnClickListener
	{
	
		/**
		 * Position of the tapped row, used as an index into GoodsDAO's pack list.
		 */
		int index;
		
		public CoinsOnClickListener(int index)
		{
			this.index = index;
		}
		
		public void onClick(View v) 
		{
			
			SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
			
			// Reads the pack from GoodsDAO's list by index rather than from the adapter; both
			// lists have the same order.
			ArrayList<AvailableCoinPurchase> avCoinsPurchases = GoodsDAO.getInstance(mContext).getAvailableCoinsPurchases();
			
			AvailableCoinPurchase avCoinsPurchase= avCoinsPurchases.get(index);
			// Stored before the dialog opens because purchaseItem reads it when the user taps yes.
			selectedCoinPurchase = avCoinsPurchase;
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			// set title
			
			alertDialogBuilder.setTitle(R.string.atention_string);
	 
			// set dialog message
			alertDialogBuilder
				.setMessage(String.format(getResources().getString(R.string.coins_purchase), avCoinsPurchase.getCoinsAmount(), avCoinsPurchase.getPrice()))
				.setIcon(R.drawable.ic_launcher);
			
			
			alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		    {
				public void onClick(DialogInterface dialog,int id)
		        {
					
					// Starts the billing flow for selectedCoinPurchase, then closes the dialog.
					purchaseItem();
					
					dialog.dismiss();
		 
		        }
		      });
			
			alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		    {
				// No action: tapping no just closes the dialog.
				public void onClick(DialogInterface dialog,int id)
				{
				}
			});
			
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
	 
			// show it
			alertDialog.show();
			
		}
		
	}
	
	// Loading View	
	private void configureLoadingView()
	{

		// The transaction is committed once, from configureView; the loading views below assume
		// loadingFragment is set.
		FragmentManager fragmentManager = getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    
	    loadingFragment = new LoadingFragment();
	    
	    fragmentTransaction.add(R.id.fragmentContainerLoading, loadingFragment);
	    fragmentTransaction.commit();
		
	}

	private void showLoadingFragment()
	{
		// The isPlaying guard makes repeated calls harmless: a second call while it is playing
		// does not restart the animation or the fade-in.
		if(!loadingFragment.isPlaying())
		{
			loadingFragment.setPlaying(true);
			
			loadingFragment.startAnimating();
	        
			loadingFragment.enableRegularLoadingImage();
			
	        FrameLayout frameLoadingFragment = (FrameLayout)findViewById(R.id.fragmentContainerLoading);
	        frameLoadingFragment.setVisibility(View.VISIBLE);
	        
	        Animation pushIn = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_in);
			frameLoadingFragment.startAnimation(pushIn);
		}
	}
	
	private void hideLoadingFragment()
	{
		// Hides only when showing, so a second inventory callback cannot repeat the fade-out.
		if(loadingFragment.isPlaying())
		{
			loadingFragment.setPlaying(false);
			loadingFragment.stopAnimating();
			
	        FrameLayout frameLoadingFragment = (FrameLayout)findViewById(R.id.fragmentContainerLoading);
	        // The container is set to GONE and then the fade-out animation runs on it.
	        frameLoadingFragment.setVisibility(View.GONE);
	        
	        Animation pushOut = AnimationUtils.loadAnimation(mContext, R.anim.push_fade_out);
	        frameLoadingFragment.startAnimation(pushOut);
		}
	}
	
	//In -AppPurchase
	 private void configureInAppPurchase()
	 {
		 
		 // INICIAR EL SETUP DEL in app purchase...
		 showLoadingFragment();
		 
		 // The public key is the concatenation of four string resources, in order, with all spaces
		 // removed.
		 String base64EncodedPublicKey = new StringBuilder(getResources().getString(R.string.license_key_1)).append(getResources().getString(R.string.license_key_2)).append(getResources().getString(R.string.license_key_3)).append(getResources().getString(R.string.license_key_4)).toString();
		 base64EncodedPublicKey = base64EncodedPublicKey.replace(" ", "");
		 
		 // compute your public key and store it in base64EncodedPublicKey
		 mHelper = new IabHelper(CoinsStoreActivity.this, base64EncodedPublicKey);

		 // Setup runs asynchronously. On success it collects the product id of every pack, in
		 // catalogue order, and queries the inventory with those ids; on failure the error dialog
		 // closes the store when accepted.
		 mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		 {
		 public void onIabSetupFinished(IabResult result)
		 {
		 if (result.isSuccess())
		 {
		 ArrayList<String> idItems = new ArrayList<String>();
		 
		 ArrayList<AvailableCoinPurchase> availableCoins = GoodsDAO.getInstance(mContext).getAvailableCoinsPurchases();
		 for(int i = 0; i < availableCoins.size(); i++)
		 {
		 idItems.add(availableCoins.get(i).getIdGooglePurchase());
		 }
			 
		 // Results arrive in mGotInventoryListener, which also hides the loading overlay shown
		 // above.
		 mHelper.queryInventoryAsync(true, idItems, mGotInventoryListener);

		 }
			 else
			 {
				 // The error dialog's accept button calls onBackPressed, so the user leaves the
				 // store.
				 showErrorPurchased(getResources().getString(R.string.no_products_inapp));
			 }
			 }
		 });
	 }
	 
	 IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	 {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	    {	
	    	
	    	// Runs first, so the overlay is hidden on both success and failure.
	    	hideLoadingFragment();
	    	
	        if (result.isFailure()) 
	        {
	        	
	        	showErrorPurchased(getResources().getString(R.string.no_products_inapp));
	        	
	        } 
	        else 
	        {
	
	        	ArrayList<AvailableCoinPurchase> availableCoins = GoodsDAO.getInstance(mContext).getAvailableCoinsPurchases();
	        	// Scans the packs in catalogue order and consumes only the first owned purchase
	        	// whose payload verifies, then returns; any other owned pack waits for a later
	        	// query.
	        	for(int i = 0, sizeAvailable = availableCoins.size(); i < sizeAvailable; i++)
	        	{
		        	Purchase itemPurchase = inventory.getPurchase(availableCoins.get(i).getIdGooglePurchase());
		        	
		            if(itemPurchase != null && verifyDeveloperPayload(itemPurchase, availableCoins.get(i).getIdGooglePurchase()))
		            {
		            	// The consume result goes to mConsumeFinishedListener, which credits the
		            	// coins.
		            	mHelper.consumeAsync(inventory.getPurchase(availableCoins.get(i).getIdGooglePurchase()), mConsumeFinishedListener);
		            	return;
		            }
	        	}
	            
	
	        }
	
	     }
	 };
	 
	 IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	 {
		    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		    {
		    	
		        // The null check comes before purchase.getSku(), so a null purchase is caught by
		        // the check and never dereferenced.
		        if (result.isFailure() || purchase == null || !verifyDeveloperPayload(purchase, purchase.getSku()))
		        {
		        	showAlertDialog(getResources().getString(R.string.purchase_failed), getResources().getString(R.string.atention_string));
		        }
		        else
		        {		        	
		         // Coins are credited only after the consume succeeds, in
		         // mConsumeFinishedListener.
		         mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		        }
		 
		    }
	 };
	 
	 /**
	  * Rebuilds the payload that purchaseItem sends, product id plus "_" plus the device's
	  * ANDROID_ID, and compares it with the purchase's payload ignoring case. For example, id
	  * coins_100 on device abc gives "coins_100_abc"; a purchase made from another device id does
	  * not match.
	  */
	 boolean verifyDeveloperPayload(Purchase p, String currentIdItem)
	 {
		 String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		    
		 // String.valueOf turns a null id into the text "null" instead of throwing.
		 String payloadSent = new StringBuilder(String.valueOf(currentIdItem)).append("_").append(deviceId).toString();
		 
		 String payload = p.getDeveloperPayload();
		 
		 return payloadSent.equalsIgnoreCase(payload);
	 }
	 
	 /**
	  * Shown for setup or inventory failures; its only button leaves the store through
	  * onBackPressed.
	  */
	 private void showErrorPurchased(String message)
	 {
		 
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	        // set title
		 alertDialogBuilder.setTitle(R.string.atention_string);
		 alertDialogBuilder
	 	 .setMessage(message)
	 	 .setIcon(R.drawable.ic_launcher)
	 	 ;
	 
	        alertDialogBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
	        {
	      	public void onClick(DialogInterface dialog,int id)
	          {
	 
	      		onBackPressed();

	          }
	        });
	 		
	 	 // create alert dialog
	 	 AlertDialog alertDialog = alertDialogBuilder.create();
	 
	 	 // show it
	 	 alertDialog.show();
	 	 
	 }
	 
	 /**
	  * Set by CoinsOnClickListener before the confirmation dialog; purchaseItem reads it.
	  */
	 AvailableCoinPurchase selectedCoinPurchase;	 
	 private void purchaseItem()
	 {
			String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		    
	    	// Must keep the same "<id>_<deviceId>" format that verifyDeveloperPayload rebuilds, or
	    	// every purchase fails verification.
	    	String payload = new StringBuilder(String.valueOf(selectedCoinPurchase.getIdGooglePurchase())).append("_").append(deviceId).toString();
	    	
			// The result goes to mPurchaseFinishedListener, which verifies the payload and then
			// consumes.
			mHelper.launchPurchaseFlow(this, selectedCoinPurchase.getIdGooglePurchase(), 10001, mPurchaseFinishedListener, payload);
	 }
	 
	 IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	 {
	    // The coins are credited only here, after the consume has succeeded.
	    public void onConsumeFinished(Purchase purchase, IabResult result)
	    {
	                    
	        if (result.isSuccess())
	        {
	           	
	        	SoundDAO.getInstance(mContext).playPurchaseGoodsSound(mContext);
	        	
	            // If the purchased sku matches no pack, both stay 0, so zero coins and zero spend
	            // are recorded.
	            int numCoins = 0;
	            float price = 0;
	            
	        	ArrayList<AvailableCoinPurchase> availableCoins = GoodsDAO.getInstance(mContext).getAvailableCoinsPurchases();
	        	for(int i = 0, sizeAvailable = availableCoins.size(); i < sizeAvailable; i++)
	        	{
	        		// Matches the sku to a pack's product id ignoring case and stops at the first
	        		// match.
	        		if(purchase.getSku().equalsIgnoreCase(availableCoins.get(i).getIdGooglePurchase()))
	        		{
	        			numCoins = availableCoins.get(i).getCoinsAmount();
	        			price = availableCoins.get(i).getPrice();
	        			break;
	        		}
	        	}
	        	
	        	// 1 GAANDO LAS MONEDAS localmente...
        		GoodsDAO.getInstance(mContext).addCoins(numCoins, UserDAO.getInstance(mContext).isTrainingMode(), mContext);
        		
        		// The label is reached through the activity because mContext is this activity.
        		TextView availableCoinsLabel = (TextView)((Activity)mContext).findViewById(R.id.availableCoinsLabel);
        		availableCoinsLabel.setText(String.valueOf(GoodsDAO.getInstance(mContext).getAvailableCoins()));
	        	
        		// 2 UPDATE LAS MONEDAS EN SERVIDOR...
	        	UserDAO.getInstance(mContext).requestRefreshUserData(UserDAO.getInstance(mContext).getCurrentUser(), false, mContext);
	        	
	        	// 3 UPDATE SUMATORIA DE GASTOS...
	            UserDAO.getInstance(mContext).requestAddUserInAppExpense(price, mContext);
	            
	         }
	            else
	            {
	            	
	            	// The same purchase_failed alert as a failed purchase.
	            	showAlertDialog(getResources().getString(R.string.purchase_failed), getResources().getString(R.string.atention_string));
	            	
	            }
	
	        }
	    
	 };
	 
	 private void showAlertDialog(String message, String title)
	 {
		 // Not cancelable: only the accept button closes it.
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CoinsStoreActivity.this);
		 alertDialogBuilder.setTitle(title);
		 alertDialogBuilder.setMessage(message);
		 alertDialogBuilder
		         .setIcon(R.drawable.ic_launcher)
		         .setCancelable(false)
				 .setNeutralButton(R.string.accept, new DialogInterface.OnClickListener()
			     {
				     public void onClick(DialogInterface dialog,int id)
				     {
						     dialog.dismiss();
				     }
			     });
					
				 // create alert dialog
				 AlertDialog alertDialog = alertDialogBuilder.create();
				 
				 // Skips showing when the activity is finishing, since the dialog's window would
				 // belong to an activity that is going away.
				 if(!isFinishing())
				 {
					 // show it
					 alertDialog.show();
				 }
	 }
	 
}

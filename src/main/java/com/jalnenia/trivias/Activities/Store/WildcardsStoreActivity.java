/*
 * Shows the wildcard bundles that can be bought with in-game coins, and the player's current coin
 * and wildcard counts. onCreate reads boolean intent extras that record which screen opened the
 * store, then configureView fills the labels from GoodsDAO and builds the list. Each row's
 * purchase button gets a WildcardOnClickListener holding its row index; the listener stores that
 * bundle's amount and price in activity fields and asks for confirmation before purchaseWildcards
 * spends the coins. The isFromBackground and goToBackground flags decide when menu music stops and
 * restarts across lifecycle calls. onStart and onStop attach and release the large images, and the
 * coin store is opened with request code 11 so the coin label can be refreshed on return.
 */
package com.jalnenia.trivias.Activities.Store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.TextView;

import com.facebook.Settings;
import com.jalnenia.trivias.DAO.Model.Store.AvailableWildcardPurchase;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.DAO.Reader.Omniture.OmnitureDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.AlertUtils;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;
import com.jalnenia.trivias.Utils.Reachability;

import java.util.ArrayList;

public class WildcardsStoreActivity extends Activity implements AdapterView.OnItemClickListener{

	private ListView wildcardsListView;
	private Context mContext;
	private WildcardsListAdapter mAdapter;
	/**
	 * Read from the intent; in onResume it wins over every origin flag, so only the configuration
	 * section is reported when it is true.
	 */
	private boolean isShowingUserPackages = false;
	
	/**
	 * Set by WildcardOnClickListener when a row's button is tapped and read by purchaseWildcards
	 * on confirmation; tapping another row before confirming overwrites both values.
	 */
	int selectedWildcardsAmount, selectedWildcardsPrice;
	/**
	 * False on the first onResume, so music is not restarted; then true. onActivityResult sets it
	 * back to false, so returning from the coin store does not replay music that kept playing.
	 */
	public boolean isFromBackground = false;
	/**
	 * onPause stops the music only while this is true; onBackPressed and loadCoinsStoreView clear
	 * it so in-app navigation keeps the music going, and onResume sets it again.
	 */
	public boolean goToBackground = true;
	/*PROPERTIES*/
	/*Games Mode*/
	private boolean comesFromRandom = false;
	/**
	 * These origin flags choose the statistics section sent in onResume and are passed on
	 * unchanged to the coin store.
	 */
	private boolean comesFromMyFriends = false;
	private boolean comesFromSearchOpponent = false;
	private boolean comesFromTraining = false;
	
	/*Main Home*/
	private boolean comesFromHome = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wildcards_store);
		mContext = this;
		
		/*VERIFYS IF IT SHOWS USER PACKAGES*/
		if (getIntent().hasExtra("isShowingUserPackages")) {
			// getExtras() is only reached after hasExtra returns true, so the Bundle exists here.
			isShowingUserPackages = getIntent().getExtras().getBoolean("isShowingUserPackages");
		}

		/*PROPERTIES*/
		/*Games Mode*/
		if (getIntent().hasExtra("comesFromRandom")) {
			comesFromRandom = getIntent().getExtras().getBoolean("comesFromRandom");
		}
		if (getIntent().hasExtra("comesFromMyFriends")) {
			comesFromMyFriends = getIntent().getExtras().getBoolean("comesFromMyFriends");
		}
		if (getIntent().hasExtra("comesFromSearchOpponent")) {
			comesFromSearchOpponent = getIntent().getExtras().getBoolean("comesFromSearchOpponent");
		}
		if (getIntent().hasExtra("comesFromTraining")) {
			comesFromTraining = getIntent().getExtras().getBoolean("comesFromTraining");
		}
		
		/*Main Home*/
		if (getIntent().hasExtra("comesFromHome")) {
			comesFromHome = getIntent().getExtras().getBoolean("comesFromHome");
		}
		
		// Must run after setContentView, since it looks up views from that layout.
		configureView();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applied after super.onBackPressed finishes the activity, so the closing transition
		// slides the opposite way to the one used when opening the coin store.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		// Keeps onPause from stopping the music, because the previous screen keeps playing it.
		goToBackground = false;
	}
	
	/* APPLICATION FLOW */
	@Override
	protected void onResume() 
	{
		super.onResume();
		Settings.publishInstallAsync(mContext, "YOUR_FACEBOOK_APP_ID");

		// Plays music only when resuming after having been away; the first resume after onCreate
		// just arms the flag.
		if(isFromBackground){
			SoundDAO.getInstance(mContext).playBackgroundMenuMusic(mContext);
		}
		else{
			isFromBackground = true;
		}
		goToBackground = true;
		
		// Chained else-if: only the first true flag sends statistics, and nothing is sent when all
		// are false. For example, with comesFromRandom and comesFromHome both true, only the
		// random-player section is reported.
		if(isShowingUserPackages){
			OmnitureDAO.sendStatistics(getApplication(), 
					getString(R.string.omniture_sec_configuracion),
					getString(R.string.omniture_sec_mis_preguntas),
					getString(R.string.omniture_sec_mis_comodines),
					null, 
					getString(R.string.omniture_configuracion),
					null, 
					null);
		}
		
		/*Games Mode*/
		else if(comesFromRandom){
			OmnitureDAO.sendStatistics(getApplication(), 
					getString(R.string.omniture_sec_nuevo_juego),
					getString(R.string.omniture_sec_jugador_aleatorio),
					getString(R.string.omniture_sec_mis_comodines),
					null, 
					getString(R.string.omniture_nuevo_juego),
					null, 
					null);
		}else if(comesFromMyFriends){
			OmnitureDAO.sendStatistics(getApplication(), 
					getString(R.string.omniture_sec_nuevo_juego),
					getString(R.string.omniture_sec_mis_amigos),
					getString(R.string.omniture_sec_mis_comodines),
					null, 
					getString(R.string.omniture_nuevo_juego),
					null, 
					null);
		}else if(comesFromSearchOpponent){
			OmnitureDAO.sendStatistics(getApplication(), 
					getString(R.string.omniture_sec_nuevo_juego),
					getString(R.string.omniture_sec_buscar_rival),
					getString(R.string.omniture_sec_mis_comodines),
					null, 
					getString(R.string.omniture_nuevo_juego),
					null, 
					null);
		}else if(comesFromTraining){
			OmnitureDAO.sendStatistics(getApplication(), 
					getString(R.string.omniture_sec_nuevo_juego),
					getString(R.string.omniture_sec_entrenamiento),
					getString(R.string.omniture_sec_mis_comodines),
					null, 
					getString(R.string.omniture_nuevo_juego),
					null, 
					null);
		}
		
		/*Main Home*/
		else if(comesFromHome){
			OmnitureDAO.sendStatistics(getApplication(), 
					getString(R.string.omniture_sec_portada),
					getString(R.string.omniture_sec_reto),
					getString(R.string.omniture_sec_mis_comodines),
					null, 
					getString(R.string.omniture_portada),
					null, 
					null);
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult runs before onResume, so the following onResume skips playMenuMusic and
		// re-arms the flag.
		isFromBackground = false;
		// Code 11 matches loadCoinsStoreView. The label is reloaded whatever the resultCode, since
		// coins may have been bought there.
		if (requestCode == 11) {
			TextView coinsTextView = (TextView) findViewById(R.id.coinsTextValue);
			coinsTextView.setText(String.valueOf(GoodsDAO.getInstance(this.mContext).getAvailableCoins()));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// False after back navigation or opening the coin store, in which case the music carries
		// on.
		if(goToBackground){
			SoundDAO.getInstance(mContext).stopBackgroundMenuMusic();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Paired with disableDrawables in onStop, so the three large images are only attached
		// while the screen is visible.
		enableDrawables();
	}

	@Override
	protected void onStop() {
		super.onStop();

		disableDrawables();
		// Only a hint to the runtime after the images were released.
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		/* RELEASE GENERAL LAYOUT */
		LinearLayout general_wildCard_view = (LinearLayout) findViewById(R.id.general_wildCard_view); 
		// Walks the whole layout tree from its root and releases its drawables as the activity
		// goes away.
		MemoryReleaseUtils.unbindDrawables(general_wildCard_view);
		System.gc();
	}
	/* APPLICATION FLOW */
	
	
	/* MEMORY MANAGEMENT METHODS */
	private void enableDrawables(){
		/* ENABLE THE BACKGROUND UPPER PANEL */
		ImageView stadium_background_package_selection = (ImageView) findViewById(R.id.stadium_background_wildcard_store);
		// Fetched from resources again on each onStart, because onStop set the backgrounds to
		// null.
		stadium_background_package_selection.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_estadio));
		
		ImageView wildCardButton = (ImageView) findViewById(R.id.wildCardBackground);
		wildCardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.botoncomodines));
		
		ImageView logo_wildcard_store = (ImageView) findViewById(R.id.logo_wildcard_store);
		logo_wildcard_store.setImageDrawable(getResources().getDrawable(R.drawable.logo_seleccion_paquete));
	}
	
	private void disableDrawables(){
		/* DISABLE THE BACKGROUND UPPER PANEL */
		ImageView stadium_background_package_selection = (ImageView) findViewById(R.id.stadium_background_wildcard_store);
		// Each view is unbound, then its drawable is cleared, so enableDrawables must set it again
		// before the screen is shown.
		MemoryReleaseUtils.unbindDrawablesNotRecursive(stadium_background_package_selection);
		stadium_background_package_selection.setBackgroundDrawable(null);

		ImageView wildCardButton = (ImageView) findViewById(R.id.wildCardBackground);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(wildCardButton);
		wildCardButton.setBackgroundDrawable(null);

		ImageView logo_wildcard_store = (ImageView) findViewById(R.id.logo_wildcard_store);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(logo_wildcard_store);
		logo_wildcard_store.setImageDrawable(null);
	}
	/* MEMORY MANAGEMENT METHODS */
	
	
	
	private void configureView(){
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				onBackPressed();
			}
		});
		
		ImageButton coinsButton = (ImageButton) findViewById(R.id.coinsButton);
		coinsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
				if (Reachability.isOnline(mContext)) {
					loadCoinsStoreView();
				}
				else{
					AlertUtils.showNoInternetAlertView(WildcardsStoreActivity.this);
				}
			}
		});
		
		
		TextView coinsTextView = (TextView) findViewById(R.id.coinsTextValue);
		// The same coin label is rewritten later by purchaseWildcards and onActivityResult.
		coinsTextView.setText(String.valueOf(GoodsDAO.getInstance(this.mContext).getAvailableCoins()));
		FontUtils.setCustomfont(mContext, coinsTextView, "ds-digi");
		
		TextView numberWildcards =  (TextView)findViewById(R.id.number_wildcards);
		FontUtils.setCustomfont(mContext, numberWildcards, "hel_bdcn");
		int amount = GoodsDAO.getInstance(mContext).getAvailableWildcards();
		numberWildcards.setText(amount+"");
		
		TextView titleWildcard =  (TextView)findViewById(R.id.title_wildcard);
		TextView selectTitle =  (TextView)findViewById(R.id.select_title);
		FontUtils.setCustomfont(mContext, titleWildcard, "hel_lt");
		FontUtils.setCustomfont(mContext, selectTitle, "hel_lt");
		
		// Nothing is selected until a row's purchase button is tapped.
		selectedWildcardsAmount = selectedWildcardsPrice = 0;
		
		wildcardsListView = (ListView) findViewById(R.id.wildcards_list);
		wildcardsListView.setDividerHeight(0);
		wildcardsListView.setDivider(null);
		mAdapter = new WildcardsListAdapter(mContext);
		
		// The list is filled once here; each addItem also notifies the adapter.
		ArrayList<AvailableWildcardPurchase> wildcards = GoodsDAO.getInstance(mContext).getAvailableWildcardsPurchases();
		for (int i = 0; i < wildcards.size(); i++) {
			mAdapter.addItem(wildcards.get(i));
		}
		wildcardsListView.setAdapter(mAdapter);
		// Row taps are handled by the per-row purchase buttons set up in getView rather than here.
		wildcardsListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
	}

	/**
	 * Opens the coin store and tells it the user came from the wildcard store, plus the origin
	 * flags, so the statistics there keep the same path.
	 */
	public void loadCoinsStoreView(){
		Intent myIntent = new Intent(this, CoinsStoreActivity.class);
		myIntent.putExtra("isShowingUserPackages", true);
		myIntent.putExtra("comesFromWildcards", true);
		myIntent.putExtra("isShowingUserPackages", true);
		
		/*Games Mode*/
		myIntent.putExtra("comesFromRandom", this.comesFromRandom);
		myIntent.putExtra("comesFromMyFriends", this.comesFromMyFriends);
		myIntent.putExtra("comesFromSearchOpponent", this.comesFromSearchOpponent);
		myIntent.putExtra("comesFromTraining", this.comesFromTraining);
		
		/*Main Home*/
		myIntent.putExtra("comesFromHome", this.comesFromHome);
		
		// Cleared before leaving so onPause does not stop the music.
		goToBackground = false;
		// Request code 11 is what onActivityResult checks to refresh the coin count.
		startActivityForResult(myIntent, 11);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	/**
	 * No balance check here; the caller only reaches it from the confirm dialog, which appears
	 * only when coins are at least the price. Coins are spent first, then wildcards added, both
	 * with the current training-mode flag, and both labels are reread from GoodsDAO.
	 */
	public void purchaseWildcards(){
		boolean isTrainingMode = UserDAO.getInstance(mContext).isTrainingMode();
		GoodsDAO.getInstance(mContext).spendCoins(selectedWildcardsPrice,isTrainingMode,mContext);
		GoodsDAO.getInstance(mContext).addWildcards(selectedWildcardsAmount,isTrainingMode,mContext);
		
		TextView wildcardsAmountLabel = (TextView) findViewById(R.id.number_wildcards);
		int wildcards = GoodsDAO.getInstance(mContext).getAvailableWildcards();
		wildcardsAmountLabel.setText(String.valueOf(wildcards));
		
		TextView coinsTextView = (TextView) findViewById(R.id.coinsTextValue);
		int amount = GoodsDAO.getInstance(mContext).getAvailableCoins();
		coinsTextView.setText(String.valueOf(amount));
	}
	
	/* INNER CLASSES*/
	public class WildcardOnClickListener implements View.OnClickListener{

		/**
		 * Row position in the list. onClick fetches the purchase list from GoodsDAO again and
		 * indexes it, which assumes the same order as the list loaded in configureView.
		 */
		int index;
		public WildcardOnClickListener(int index) {
			super();
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			SoundDAO.getInstance(mContext).playMenuButtonSound(mContext);
			
			ArrayList<AvailableWildcardPurchase> avWildcardsPurchases = GoodsDAO.getInstance(mContext).getAvailableWildcardsPurchases();
			AvailableWildcardPurchase avWildcardPurchase = avWildcardsPurchases.get(this.index);
		 	// Stored in the activity fields because the dialog callback calls purchaseWildcards,
		 	// which reads these fields.
		 	selectedWildcardsAmount = avWildcardPurchase.getWildcardsAmount();
		 	selectedWildcardsPrice = avWildcardPurchase.getPrice();
			
			// For example, with 50 coins a bundle priced 50 gets the confirm dialog, while one
			// priced 60 gets the not-enough-coins dialog.
			if(GoodsDAO.getInstance(mContext).getAvailableCoins()>=avWildcardPurchase.getPrice()){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				alertDialogBuilder.setTitle(R.string.atention_string);
				alertDialogBuilder
			            .setMessage(String.format(getResources().getString(R.string.wildcards_purchase), avWildcardPurchase.getWildcardsAmount(),avWildcardPurchase.getPrice()))
			            .setIcon(R.drawable.ic_launcher);
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			        	SoundDAO.getInstance(mContext).playPurchaseGoodsSound(mContext);
			            // Uses the field values at confirmation time, not this local purchase.
			            purchaseWildcards();
			        }
			    });
				alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			        
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			        }
			    });
				AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
			}
			else{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				alertDialogBuilder.setTitle(R.string.atention_string);
				alertDialogBuilder
			            .setMessage(R.string.package_purchase_not_enough_coins)
			            .setIcon(R.drawable.ic_launcher);
				// "Yes" here opens the coin store instead of buying; "No" just closes the dialog.
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			        	loadCoinsStoreView();
			        	
			        }
			    });
				alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			        
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			        }
			    });
				AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
			}
		}
	}
	
	/**
	 * Holds its own copy of the purchase list and inflates one cell per bundle.
	 */
	private class WildcardsListAdapter extends BaseAdapter {
		
		private ArrayList<AvailableWildcardPurchase> mData = new ArrayList<AvailableWildcardPurchase>();
	    private LayoutInflater mInflater;
	    private Context ctx;
	    
	    public WildcardsListAdapter(Context context) {
	        super();
	        ctx = context;
	        mInflater = (LayoutInflater)WildcardsStoreActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    /**
	     * Clears the list and refills it from GoodsDAO; a null result leaves it empty, and the
	     * list is refreshed either way.
	     */
	    public void reloadData() {
	    	mData.clear();
	        ArrayList<AvailableWildcardPurchase> wildcards = GoodsDAO.getInstance(ctx).getAvailableWildcardsPurchases();
	        if (wildcards != null) {
	        	for (AvailableWildcardPurchase wildcard : wildcards) {
		        	addItem(wildcard);
	        	}
	        }
	        notifyDataSetChanged();
	    }
	    
	    public void addItem(AvailableWildcardPurchase wildcard) {
	        mData.add(wildcard);
	        notifyDataSetChanged();
	    }

	    @Override
	    public int getCount() {
	        return mData.size();
	    }

	    @Override
	    public AvailableWildcardPurchase getItem(int position) {
	        return mData.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // The id is just the position, matching the index handed to WildcardOnClickListener.
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View rowView = convertView;
	    	
	        AvailableWildcardPurchase wildcard = getItem(position);
	        
	        // Recycled rows are reused as they are; a new cell is inflated only when convertView
	        // is null.
	        if (rowView == null) {
	            rowView = mInflater.inflate(R.layout.wildcards_list_cell, null);
	        }
	        
	        TextView wildcardsAmountLabel = (TextView) rowView.findViewById(R.id.wildcardsAmountLabel);
	        // The wildcard amount is shown with any spaces removed.
	        wildcardsAmountLabel.setText(String.valueOf(wildcard.getWildcardsAmount()).replace(" ", ""));
	        FontUtils.setCustomfont(mContext, wildcardsAmountLabel, "hel_bdcn");
	        
	        TextView wildcardsPriceLabel = (TextView) rowView.findViewById(R.id.wildcardsPriceLabel);
	        wildcardsPriceLabel.setText(String.valueOf(wildcard.getPrice()));
	        FontUtils.setCustomfont(mContext, wildcardsPriceLabel, "hel_bdcn");
	        
	        Button purchaseButton = (Button) rowView.findViewById(R.id.purchaseButton);
	        // A new listener is attached on every bind, so a recycled row's button always refers
	        // to the position it now shows.
	        purchaseButton.setOnClickListener(new WildcardOnClickListener(position));
	        FontUtils.setCustomfont(mContext, purchaseButton, "hel_bdcn");
	        
	        return rowView;
	    }
	}
	/* INNER CLASSES*/
}

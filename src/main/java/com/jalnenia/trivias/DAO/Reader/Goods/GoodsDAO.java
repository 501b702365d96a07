/*
 * Keeps the player's coin, wildcard and point balances in memory and mirrors each change into the
 * "UserPreferences" shared preferences file. One lazily built instance is shared. Its init decides
 * whether to use plain training-mode keys or keys suffixed with the current user id from UserDAO,
 * then seeds or restores the balances and builds two fixed store catalogs. Each mutator changes
 * the fields first and then commits the affected keys. The pending counters and need-to-be-updated
 * flags record the net local change since the last reset or update call, and those calls zero them
 * again.
 */
package com.jalnenia.trivias.DAO.Reader.Goods;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnenia.trivias.DAO.Model.Store.AvailableCoinPurchase;
import com.jalnenia.trivias.DAO.Model.Store.AvailableWildcardPurchase;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.R;

import java.util.ArrayList;

/**
 * Holds shared mutable state for the whole process, so every screen that calls getInstance sees
 * the same balances.
 */
public class GoodsDAO {
	/**
	 * Created on the first getInstance call. Later calls return it and ignore their Context
	 * argument.
	 */
	private static GoodsDAO sInstance;
	int availableCoins;
	/**
	 * Net coins added minus coins spent since the last reset or update. For example, addCoins(50)
	 * and then spendCoins(20) leaves 30.
	 */
	int pendingToAddCoins;
	/**
	 * Set by addCoins and spendCoins, and by restore when the pending count is non-zero. Cleared
	 * only by updateCoinsAmount, resetPendingToAddCoins or the setter.
	 */
	boolean coinsNeedToBeUpdated;
	
	int availableWildcards;
	int pendingToAddWildcards;
	int userPoints;
	boolean wildcardsNeedToBeUpdated;
	/**
	 * Set to an empty string in init and changed only through its setter; nothing here persists
	 * it.
	 */
	String purchasedPackages;
	
	ArrayList<AvailableCoinPurchase> availableCoinsPurchases;
	ArrayList<AvailableWildcardPurchase> availableWildcardsPurchases;
	
	/**
	 * The first call constructs the instance and runs init with the given context, so that context
	 * decides which user's values are loaded.
	 */
	public static GoodsDAO getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new GoodsDAO();
			sInstance.init(ctx);
		}
		return sInstance;
	}
	
	private void init(Context ctx) {
		// Retrieve data
		// Look at special preference key in order to see if is needed to read training mode values or normal ones.
		SharedPreferences preferences = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		// A missing key reads as false. When true, the training balances are seeded as five
		// wildcards with zero pending counts and points, then written to the unprefixed keys.
		// availableCoins keeps the field default of 0.
		boolean firstRun = preferences.getBoolean("firstRun", false);
		if (firstRun){
			// Training mode
			pendingToAddCoins = 0;
			pendingToAddWildcards = 0;
			userPoints = 0;
			availableWildcards = 5;
			saveGoodsToUserDefaults(true, ctx);
		}
		// Training mode selects the unprefixed keys. Otherwise every key gets a "-userId" suffix
		// through keyForCurrentUser.
		boolean trainingMode = UserDAO.getInstance(ctx).isTrainingMode();
		if (!trainingMode){
			// Check if the current user is new
			boolean isUserFirstRun = preferences.getBoolean(keyForCurrentUser("firstRun", ctx), false);
			if (isUserFirstRun) {
				// New User
				pendingToAddCoins = 0;
				pendingToAddWildcards = 0;
				userPoints = 0;
				// Writes whatever availableCoins and availableWildcards hold at this point, which
				// includes the five wildcards if the firstRun branch above just ran.
				saveGoodsToUserDefaults(false, ctx);
			} else {
				String userId = UserDAO.getInstance(ctx).getCurrentUserId(ctx);
				// Restore values from local storage
				if (!(userId == null || userId.length() == 0)){
					restoreUserGoodsFromLocal(false, ctx);
				}
			}
		} else {
			// Restore values from local storage
			restoreUserGoodsFromLocal(true, ctx);
		}
		
		// Because init runs once per instance, the catalogs are built once and later calls reuse
		// the same lists.
		purchasedPackages = "";
		availableCoinsPurchases = new ArrayList<AvailableCoinPurchase>();
		initAvailableCoinsPurchases(ctx);
		availableWildcardsPurchases = new ArrayList<AvailableWildcardPurchase>();
		initAvailableWildcardsPurchases();
	}
	
	/**
	 * Loads the four balance values, plus points in the per-user branch only. A missing key reads
	 * as 0. The flags below can only be switched on here, never off, so flags already set stay
	 * set.
	 */
	public void restoreUserGoodsFromLocal(boolean trainingMode, Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		// Training mode
		if(trainingMode) {
			availableWildcards = prefs.getInt("availableWildcards", 0);
			pendingToAddWildcards = prefs.getInt("pendingToAddWildcards", 0);
			availableCoins = prefs.getInt("availableCoins", 0);
			pendingToAddCoins = prefs.getInt("pendingToAddCoins", 0);
		} else {
			availableWildcards = prefs.getInt(keyForCurrentUser("availableWildcards", ctx), 0);
			pendingToAddWildcards = prefs.getInt(keyForCurrentUser("pendingToAddWildcards", ctx), 0);
			availableCoins = prefs.getInt(keyForCurrentUser("availableCoins", ctx), 0);
			pendingToAddCoins = prefs.getInt(keyForCurrentUser("pendingToAddCoins", ctx), 0);
			userPoints = prefs.getInt(keyForCurrentUser("userPoints", ctx), 0);
		}
		// A non-zero pending count means local changes are still outstanding, including negative
		// counts left by spending.
		if (pendingToAddCoins != 0){
			coinsNeedToBeUpdated = true;
		}
		if (pendingToAddWildcards != 0){
			wildcardsNeedToBeUpdated = true;
		}
	}
	
	/**
	 * Writes only the coin and wildcard values. userPoints is stored separately, by
	 * updateUserPoints, addPoints and resetPoints.
	 */
	public void saveGoodsToUserDefaults(boolean trainingMode, Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (trainingMode) {
			editor.putInt("availableWildcards", availableWildcards);
			editor.putInt("pendingToAddWildcards", pendingToAddWildcards);
			editor.putInt("availableCoins", availableCoins);
			editor.putInt("pendingToAddCoins", pendingToAddCoins);
		}
		else {
			editor.putInt(keyForCurrentUser("availableWildcards", ctx), availableWildcards);
			editor.putInt(keyForCurrentUser("pendingToAddWildcards", ctx), pendingToAddWildcards);
			editor.putInt(keyForCurrentUser("availableCoins", ctx), availableCoins);
			editor.putInt(keyForCurrentUser("pendingToAddCoins", ctx), pendingToAddCoins);
		}
		// commit writes synchronously, so the values are on disk before the method returns.
		editor.commit();
	}
	
	/**
	 * Overwrites the balance with a supplied total instead of adding to it, and treats pending
	 * changes as settled. For example, available 150 and pending 50 followed by
	 * updateCoinsAmount(200) leaves 200 and 0.
	 */
	public void updateCoinsAmount(int coinsAmount, boolean trainingMode, Context ctx){
		this.availableCoins = coinsAmount;
		this.pendingToAddCoins = 0;
		this.coinsNeedToBeUpdated = false;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (trainingMode) {
			editor.putInt("availableCoins", availableCoins);
			editor.putInt("pendingToAddCoins", pendingToAddCoins);
		} else {
			editor.putInt(keyForCurrentUser("availableCoins", ctx), availableCoins);
			editor.putInt(keyForCurrentUser("pendingToAddCoins", ctx), pendingToAddCoins);
		}
		editor.commit();
	}
	
	/**
	 * Unlike the coin version, it takes no training flag and always writes the per-user keys.
	 */
	public void updateWildcardsAmount(int wildcardsAmount, Context ctx){
		this.availableWildcards = wildcardsAmount;
		this.pendingToAddWildcards = 0;
		this.wildcardsNeedToBeUpdated = false;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(keyForCurrentUser("availableWildcards", ctx), availableWildcards);
		editor.putInt(keyForCurrentUser("pendingToAddWildcards", ctx), pendingToAddWildcards);
		editor.commit();
	}
	
	/**
	 * Replaces the points total and writes only the per-user key.
	 */
	public void updateUserPoints(int userWeekPoints, Context ctx){
		this.userPoints = userWeekPoints;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(keyForCurrentUser("userPoints", ctx), userPoints);
		editor.commit();
	}
	
	/**
	 * Raises the balance and the pending count by the same amount. For example, 100/0 plus 50
	 * gives 150/50. The flag is set after the commit.
	 */
	public void addCoins(int coinsAmount, boolean trainingMode, Context ctx){
		this.availableCoins += coinsAmount;
		this.pendingToAddCoins += coinsAmount;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (trainingMode) {
			editor.putInt("availableCoins", availableCoins);
			editor.putInt("pendingToAddCoins", pendingToAddCoins);
		} else {
			editor.putInt(keyForCurrentUser("availableCoins", ctx), availableCoins);
			editor.putInt(keyForCurrentUser("pendingToAddCoins", ctx), pendingToAddCoins);
		}
		editor.commit();
		
		this.coinsNeedToBeUpdated = true;
	}
	
	/**
	 * No balance check is made. Both values drop by the amount, so pending can go negative:
	 * pending 0 with spendCoins(30) gives -30, and restore then sees a non-zero count and sets the
	 * flag.
	 */
	public void spendCoins(int coinsAmount, boolean trainingMode, Context ctx){
		this.availableCoins -= coinsAmount;
		this.pendingToAddCoins -= coinsAmount;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (trainingMode) {
			editor.putInt("availableCoins", availableCoins);
			editor.putInt("pendingToAddCoins", pendingToAddCoins);
		} else {
			editor.putInt(keyForCurrentUser("availableCoins", ctx), availableCoins);
			editor.putInt(keyForCurrentUser("pendingToAddCoins", ctx), pendingToAddCoins);
		}
		editor.commit();
		
		this.coinsNeedToBeUpdated = true;
	}
	
	/**
	 * Lowers only the balance and writes only the per-user key. The pending count and flag are
	 * untouched, so the spend is not counted in the outstanding change.
	 */
	public void spendCoinsWithoutPendingAmount(int coinsAmount, Context ctx){
		this.availableCoins -= coinsAmount;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(keyForCurrentUser("availableCoins", ctx), availableCoins);
		editor.commit();
	}
	
	/**
	 * Zeroes the pending coin count and clears the flag but keeps the balance, unlike
	 * updateCoinsAmount.
	 */
	public void resetPendingToAddCoins(boolean trainingMode, Context ctx){
		this.pendingToAddCoins = 0;
		this.coinsNeedToBeUpdated = false;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (trainingMode) {
			editor.putInt("pendingToAddCoins", pendingToAddCoins);
		} else {
			editor.putInt(keyForCurrentUser("pendingToAddCoins", ctx), pendingToAddCoins);
		}
		editor.commit();
	}
	
	/**
	 * Wildcard counterpart of resetPendingToAddCoins; the balance is kept.
	 */
	public void resetPendingToAddWildcards(boolean trainingMode, Context ctx){
		this.pendingToAddWildcards = 0;
		this.wildcardsNeedToBeUpdated = false;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (trainingMode) {
			editor.putInt("pendingToAddWildcards", pendingToAddWildcards);
		} else {
			editor.putInt(keyForCurrentUser("pendingToAddWildcards", ctx), pendingToAddWildcards);
		}
		editor.commit();
	}
	
	/**
	 * Writes 0 to the per-user points key only.
	 */
	public void resetPoints(Context ctx){
		this.userPoints = 0;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(keyForCurrentUser("userPoints", ctx), userPoints);
		editor.commit();
	}
	
	/**
	 * Same pattern as addCoins: the balance and pending count rise together and the flag is set
	 * after the commit.
	 */
	public void addWildcards(int wildcardsAmount, boolean trainingMode, Context ctx){
		this.availableWildcards += wildcardsAmount;
		this.pendingToAddWildcards += wildcardsAmount;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (trainingMode) {
			editor.putInt("availableWildcards", availableWildcards);
			editor.putInt("pendingToAddWildcards", pendingToAddWildcards);
		} else {
			editor.putInt(keyForCurrentUser("availableWildcards", ctx), availableWildcards);
			editor.putInt(keyForCurrentUser("pendingToAddWildcards", ctx), pendingToAddWildcards);
		}
		editor.commit();
		
		this.wildcardsNeedToBeUpdated = true;
	}
	
	/**
	 * Does nothing, not even a write, when no wildcards remain. Otherwise it takes one from both
	 * counters: balance 1 and pending 0 become 0 and -1.
	 */
	public void spendWildcard(boolean trainingMode, Context ctx){
		if (availableWildcards > 0){
			this.availableWildcards--;
			this.pendingToAddWildcards--;
		} else {
			return;
		}
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (trainingMode) {
			editor.putInt("availableWildcards", availableWildcards);
			editor.putInt("pendingToAddWildcards", pendingToAddWildcards);
		} else {
			editor.putInt(keyForCurrentUser("availableWildcards", ctx), availableWildcards);
			editor.putInt(keyForCurrentUser("pendingToAddWildcards", ctx), pendingToAddWildcards);
		}
		editor.commit();
		
		this.wildcardsNeedToBeUpdated = true;
	}
	
	/**
	 * Adds to the in-memory total and writes only the per-user key.
	 */
	public void addPoints(int pointsAmount, Context ctx){
		this.userPoints += pointsAmount;
		
		// Update data
		SharedPreferences prefs = ctx.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(keyForCurrentUser("userPoints", ctx), userPoints);
		editor.commit();
	}
	
	/**
	 * Builds six packages in ascending coin order. Each pairs a coin amount with a float value and
	 * an id made of the R.string.coins text, an underscore and the amount, so the 450 package gets
	 * "<coins text>_450".
	 */
	void initAvailableCoinsPurchases(Context ctx){
		// Coins available purchases
		AvailableCoinPurchase avCoinPurchase1 = new AvailableCoinPurchase(200, 0.89f);
		avCoinPurchase1.setIdGooglePurchase(ctx.getString(R.string.coins) + "_" + 200);
		availableCoinsPurchases.add(avCoinPurchase1);
		AvailableCoinPurchase avCoinPurchase2 = new AvailableCoinPurchase(450, 1.79f);
		avCoinPurchase2.setIdGooglePurchase(ctx.getString(R.string.coins) + "_" + 450);
		availableCoinsPurchases.add(avCoinPurchase2);
		AvailableCoinPurchase avCoinPurchase3 = new AvailableCoinPurchase(700, 2.69f);
		avCoinPurchase3.setIdGooglePurchase(ctx.getString(R.string.coins) + "_" + 700);
		availableCoinsPurchases.add(avCoinPurchase3);
		AvailableCoinPurchase avCoinPurchase4 = new AvailableCoinPurchase(1000, 3.59f);
		avCoinPurchase4.setIdGooglePurchase(ctx.getString(R.string.coins) + "_" + 1000);
		availableCoinsPurchases.add(avCoinPurchase4);		
		AvailableCoinPurchase avCoinPurchase5 = new AvailableCoinPurchase(1500, 4.49f);
		avCoinPurchase5.setIdGooglePurchase(ctx.getString(R.string.coins) + "_" + 1500);
		availableCoinsPurchases.add(avCoinPurchase5);		
		AvailableCoinPurchase avCoinPurchase6 = new AvailableCoinPurchase(3000, 6.99f);
		avCoinPurchase6.setIdGooglePurchase(ctx.getString(R.string.coins) + "_" + 3000);
		availableCoinsPurchases.add(avCoinPurchase6);
	}
	
	/**
	 * Builds four packages in ascending order, each pairing a wildcard count with an int value.
	 */
	void initAvailableWildcardsPurchases(){
		// Wildcards available purchases
		AvailableWildcardPurchase avWillcardPurchase1 = new AvailableWildcardPurchase(5, 100);
		availableWildcardsPurchases.add(avWillcardPurchase1);
		AvailableWildcardPurchase avWillcardPurchase2 = new AvailableWildcardPurchase(10, 180);
		availableWildcardsPurchases.add(avWillcardPurchase2);
		AvailableWildcardPurchase avWillcardPurchase3 = new AvailableWildcardPurchase(50, 799);
		availableWildcardsPurchases.add(avWillcardPurchase3);
		AvailableWildcardPurchase avWillcardPurchase4 = new AvailableWildcardPurchase(100, 1499);
		availableWildcardsPurchases.add(avWillcardPurchase4);
	}
	
	/**
	 * Appends "-" and the current user id, so "availableCoins" for user 42 becomes
	 * "availableCoins-42". The id is looked up on every call, so switching users changes the keys
	 * used by later writes.
	 */
	String keyForCurrentUser(String key, Context ctx){
		return key + "-" + UserDAO.getInstance(ctx).getCurrentUserId(ctx);
	}
	
	// GETTERS & SETTERS
	
	public int getAvailableCoins() {
		return availableCoins;
	}
	/**
	 * The setters change memory only. Nothing reaches preferences until a save or mutator call
	 * writes that key.
	 */
	public void setAvailableCoins(int availableCoins) {
		this.availableCoins = availableCoins;
	}
	public int getPendingToAddCoins() {
		return pendingToAddCoins;
	}
	public void setPendingToAddCoins(int pendingToAddCoins) {
		this.pendingToAddCoins = pendingToAddCoins;
	}
	public int getAvailableWildcards() {
		return availableWildcards;
	}
	public void setAvailableWildcards(int availableWildcards) {
		this.availableWildcards = availableWildcards;
	}
	public int getPendingToAddWildcards() {
		return pendingToAddWildcards;
	}
	public void setPendingToAddWildcards(int pendingToAddWildcards) {
		this.pendingToAddWildcards = pendingToAddWildcards;
	}
	public int getUserPoints() {
		return userPoints;
	}
	public void setUserPoints(int userPoints) {
		this.userPoints = userPoints;
	}
	public String getPurchasedPackages() {
		return purchasedPackages;
	}
	public void setPurchasedPackages(String purchasedPackages) {
		this.purchasedPackages = purchasedPackages;
	}
	/**
	 * Polled by callers to learn whether coin changes are outstanding.
	 */
	public boolean isCoinsNeedToBeUpdated() {
		return coinsNeedToBeUpdated;
	}
	public void setCoinsNeedToBeUpdated(boolean coinsNeedToBeUpdated) {
		this.coinsNeedToBeUpdated = coinsNeedToBeUpdated;
	}
	public boolean isWildcardsNeedToBeUpdated() {
		return wildcardsNeedToBeUpdated;
	}
	public void setWildcardsNeedToBeUpdated(boolean wildcardsNeedToBeUpdated) {
		this.wildcardsNeedToBeUpdated = wildcardsNeedToBeUpdated;
	}
	/**
	 * Returns the shared list itself, so changes made by a caller affect the catalog every other
	 * caller sees.
	 */
	public ArrayList<AvailableCoinPurchase> getAvailableCoinsPurchases() {
		return availableCoinsPurchases;
	}
	public void setAvailableCoinsPurchases(
			ArrayList<AvailableCoinPurchase> availableCoinsPurchases) {
		this.availableCoinsPurchases = availableCoinsPurchases;
	}
	public ArrayList<AvailableWildcardPurchase> getAvailableWildcardsPurchases() {
		return availableWildcardsPurchases;
	}
	/**
	 * Replaces the catalog for every user of the shared instance.
	 */
	public void setAvailableWildcardsPurchases(
			ArrayList<AvailableWildcardPurchase> availableWildcardsPurchases) {
		this.availableWildcardsPurchases = availableWildcardsPurchases;
	}
}

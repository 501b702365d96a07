/*
 * Buys wildcard packs with coins in the store, reached from home through settings and the package
 * screen. A request first credits coins to the account on the server. buy taps a pack's purchase
 * button, confirms and runs the main looper, then returns the dialog's question; balance reads the
 * coins and wildcards shown. Three purchases check a normal buy, a buy that spends exactly the
 * coins left, and a refused buy that leads to the coin store.
 */
package com.jalnenia.trivias.Activities.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.RequestHandler;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WildcardsPurchaseJobTest extends AppTest {

	/** Taps the buy button of a pack and answers yes; gives the question asked. */
	private static String buy(Activity store, int pack) {
		ListView list = (ListView) store.findViewById(R.id.wildcards_list);
		list.getAdapter().getView(pack, null, list).findViewById(R.id.purchaseButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the purchase finish and the labels update before balance is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is taken right after the tap, so when coins fall short it is the
		// not-enough-coins one, and its yes opens the coin store.
		return shadowOf(dialog).getMessage().toString();
	}

	private static String balance(Activity store) {
		return ((TextView) store.findViewById(R.id.coinsTextValue)).getText() + " coins, "
				+ ((TextView) store.findViewById(R.id.number_wildcards)).getText() + " wildcards";
	}

	@Test
	public void buyWildcardsWithCoins() throws Exception {
		register("ana", "clave1", "ana@example.com");
		// Coins the player has on the server (as a purchase on another device would leave them).
		RequestHandler.getConnection("https://server/app/RefreshUserData", Arrays.<NameValuePair>asList(
				new BasicNameValuePair("userId", "ana"), new BasicNameValuePair("securityTokenId", "x"),
				new BasicNameValuePair("pendingToAddCoins", "280"))).getResponseCode();
		Activity home = signInByEmailAndLoadGames("ana", "clave1");
		home.findViewById(R.id.settingsButton).performClick();
		Activity settings = next(home);
		settings.findViewById(R.id.myQuestionsButton).performClick();
		Activity packages = next(settings);
		packages.findViewById(R.id.wildCardButton).performClick();
		Activity store = next(packages);
		assertEquals(4, ((ListView) store.findViewById(R.id.wildcards_list)).getAdapter().getCount());
		assertEquals("280 coins, 5 wildcards", balance(store));
		// 280 - 180 leaves 100 coins, and 5 + 10 gives 15 wildcards.
		assertEquals("¿Comprar 10 comodines por 180 monedas?", buy(store, 1));
		assertEquals("100 coins, 15 wildcards", balance(store));
		// Exactly the price is enough.
		assertEquals("¿Comprar 5 comodines por 100 monedas?", buy(store, 0));
		// 100 - 100 leaves 0 coins, and 15 + 5 gives 20 wildcards.
		assertEquals("0 coins, 20 wildcards", balance(store));
		// Too few coins: the store offers to buy coins.
		assertEquals(ctx.getString(R.string.package_purchase_not_enough_coins), buy(store, 0));
		assertEquals("0 coins, 20 wildcards", balance(store));
		Intent coins = shadowOf(store).getNextStartedActivity();
		assertEquals(CoinsStoreActivity.class.getName(), coins.getComponent().getClassName());
		// The coin store is told it was opened from the wildcards store.
		assertTrue(coins.getBooleanExtra("comesFromWildcards", false));
	}
}

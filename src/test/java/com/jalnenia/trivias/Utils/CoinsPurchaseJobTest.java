package com.jalnenia.trivias.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Activities.Login.LoginActivity;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CoinsPurchaseJobTest extends AppTest {

	@After
	public void dropPurchases() {
		// held is static and outlives each test, so a pack left by one test would otherwise be
		// credited in the next.
		IabHelper.held.clear();
	}

	/** Puts into the billing stand-in a bought, unconsumed pack, with the payload the store sends from this device. */
	private void bought(String sku, String device) {
		// For example, sku monedas_450 on device X gives the payload monedas_450_X.
		IabHelper.held.put(sku, new Purchase(sku, sku + "_" + device));
	}

	private static String message() {
		// This reads whichever dialog was shown last, so each check must come right after the
		// action that opens its dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void buyCoins() throws Exception {
		register("ana", "clave1", "ana@example.com");
		Activity home = signInByEmailAndLoadGames("ana", "clave1");
		home.findViewById(R.id.coinsButton).performClick();
		Activity store = next(home);
		// The store counts as loaded once its loading container is hidden.
		waitFor(() -> store.findViewById(R.id.fragmentContainerLoading).getVisibility() != View.VISIBLE);
		ListView list = (ListView) store.findViewById(R.id.coins_list);
		assertEquals(6, list.getAdapter().getCount());
		// Row 1 is the second pack; the expected labels read 450 coins for 1.79.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("450 1.79", ((TextView) row.findViewById(R.id.coinsAmountLabel)).getText() + " "
				+ ((TextView) row.findViewById(R.id.coinsPriceLabel)).getText());
		// Nothing is paid here: the store says the purchase did not go through.
		row.findViewById(R.id.purchaseButton).performClick();
		assertEquals("¿Comprar 450 monedas por 1.79 €?", message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ctx.getString(R.string.purchase_failed), message());
		assertEquals("0", text(store, R.id.availableCoinsLabel));
		// A pack bought on this device is credited when the store comes back, and the server is told.
		bought("monedas_450", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		// This is a one-element array so the anonymous listener can set it.
		final boolean[] expense = { false };
		UserDAO.getInstance(ctx).addAddUserInAppExpenseListener(new UserDAO.UserDAOAddUserInAppExpenseListener() {
			public void onSuccessfulAddUserInAppExpense() { expense[0] = true; }
			public void onFailureAddUserInAppExpense(String message) { throw new AssertionError(message); }
		});
		store.findViewById(R.id.backButton).performClick();
		home.findViewById(R.id.coinsButton).performClick();
		// peek leaves the intent recorded for next(home) and keeps a copy, so the result can be
		// delivered for it below.
		Intent opened = shadowOf(home).peekNextStartedActivity();
		Activity again = next(home);
		// Both the server report and the drop of pending coins to 0 must have happened before the
		// balance is read.
		waitFor(() -> expense[0] && GoodsDAO.getInstance(ctx).getPendingToAddCoins() == 0);
		assertEquals("450", text(again, R.id.availableCoinsLabel));
		assertTrue(IabHelper.held.isEmpty());
		again.findViewById(R.id.backButton).performClick();
		// The store's return to home is simulated as a cancelled result; home's coin label is then
		// expected to show the credited 450.
		shadowOf(home).receiveResult(opened, Activity.RESULT_CANCELED, null);
		assertEquals("450", text(home, R.id.coinsTextValue));
	}

	@Test
	public void aPackBoughtOnAnotherDeviceIsNotCredited() throws Exception {
		// Its payload is monedas_200_otro-dispositivo, which does not end with this device's id.
		bought("monedas_200", "otro-dispositivo");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.noRegisterButton).performClick();
		// This enters without registering, straight to home.
		login.findViewById(R.id.no_register_alert_layout).performClick();
		Activity home = next(login);
		home.findViewById(R.id.coinsButton).performClick();
		Activity store = next(home);
		waitFor(() -> store.findViewById(R.id.fragmentContainerLoading).getVisibility() != View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", text(store, R.id.availableCoinsLabel));
		assertEquals(0, GoodsDAO.getInstance(ctx).getAvailableCoins());
		// The pack is still held, so it was never consumed.
		assertTrue(IabHelper.held.containsKey("monedas_200"));
	}
}

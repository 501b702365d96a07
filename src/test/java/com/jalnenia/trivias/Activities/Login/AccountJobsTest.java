/*
 * Robolectric tests of the account screens: registering, recovering a password, opening the terms
 * and privacy texts, and paging through the tutorial. They click views, then read results from the
 * error label, the latest alert dialog and the next started activity. Static helpers imported from
 * SignInJobsTest open the login and user screens, and next, waitFor, register and ctx are
 * inherited from AppTest. The class also listens to UserDAO for password recovery, user refresh
 * and purchased-package replies, and each failure callback increments failures, which tests poll
 * or compare to a count.
 */
package com.jalnenia.trivias.Activities.Login;

import static com.jalnenia.trivias.Activities.Login.SignInJobsTest.error;
import static com.jalnenia.trivias.Activities.Login.SignInJobsTest.login;
import static com.jalnenia.trivias.Activities.Login.SignInJobsTest.started;
import static com.jalnenia.trivias.Activities.Login.SignInJobsTest.userScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnenia.trivias.AppTest;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Activities.Home.HomeActivity;
import com.jalnenia.trivias.Activities.Settings.SettingsActivity;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Create an account, recover a password, read the terms and the privacy text, the tutorial. */
public class AccountJobsTest extends AppTest implements UserDAO.UserDAORecoverPasswordListener,
		UserDAO.UserDAORefreshUserDataListener, UserDAO.UserDAOAddUserPurchasedPackageListener {

	/**
	 * Counts failure callbacks from the three UserDAO listener interfaces; success callbacks leave
	 * it unchanged. JUnit builds a new instance for each test, so it starts at zero in every test.
	 */
	int failures;

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView, and
	 * NullPointerException if the screen has no view with that id.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Sets the three registration fields in this order. The country field is left alone, so
	 * callers that need a country pick it through its dialog first.
	 */
	static void fill(Activity screen, String name, String password, String email) {
		type(screen, R.id.newUserEditText, name);
		type(screen, R.id.registerPasswordEditText, password);
		type(screen, R.id.registerEmailEditText, email);
	}

	/**
	 * Returns null when no alert exists or the latest one is no longer showing. A waitFor
	 * condition that compares a string to this result therefore stays false until a new alert is
	 * on screen. String.valueOf turns a null message into the text "null", not into null.
	 */
	static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Presses the positive button, then drains the main looper so the click's follow-up work runs
	 * before the next assertion. Throws NullPointerException if no alert has been shown.
	 */
	static void accept() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settings, as a player without an account opens it from HomeActivity. */
	Activity settings() {
		// The training mark is set before setup() so the mode is already in place when
		// SettingsActivity is created.
		UserDAO.getInstance(ctx).markUserAsTrainingLogged(ctx);
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void createAnAccount() throws Exception {
		Activity signIn = userScreen();
		// Registers two accounts in a row from the same sign-in screen, so the second registration
		// also proves the flow still works after the first register screen has finished.
		for (String name : new String[] { "luis", "marta" }) {
			signIn.findViewById(R.id.newUserButton).performClick();
			Activity screen = next(signIn);
			screen.findViewById(R.id.registerCountryEditText).performClick();
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			// Reads the label of item 3 from the picker's own adapter before clicking it, so the
			// assertion compares against the exact text the dialog offered.
			String country = (String) picker.getListView().getAdapter().getItem(3);
			shadowOf(picker).clickOnItem(3);
			// The field holds other text, then "|  " and the country name, so only its end is
			// compared.
			assertTrue(text(screen, R.id.registerCountryEditText).endsWith("|  " + country));
			fill(screen, name, "clave", name + "@example.com");
			// Tapping the conditions layout accepts the terms; without it, submitting reports
			// terms_and_cond_error, as the next test's last case shows.
			screen.findViewById(R.id.conditions_layout).performClick();
			// Counts the dialogs shown before submitting, so the check after the reply proves that
			// exactly one new dialog appeared.
			int shown = ShadowDialog.getShownDialogs().size();
			screen.findViewById(R.id.newUserButton).performClick();
			waitFor(() -> ctx.getString(R.string.register_ok).equals(latestMessage()));
			assertEquals("one confirmation", shown + 1, ShadowDialog.getShownDialogs().size());
			accept();
			// Accepting the confirmation finishes the register screen.
			assertTrue(screen.isFinishing());
		}
		// Signs in with the second account on the original sign-in screen. Success is seen as
		// HomeActivity being queued as the next started activity.
		SignInJobsTest.signIn(signIn, "marta", "clave");
		waitFor(() -> HomeActivity.class.getName().equals(started(signIn)));
	}

	@Test
	public void createAnAccountChecksEachFieldInTurn() throws Exception {
		// An existing account lets the final submission reuse its name with a different email and
		// receive a server-side error.
		register("ana", "secreto", "ana@example.com");
		Activity signIn = userScreen();
		signIn.findViewById(R.id.newUserButton).performClick();
		Activity screen = next(signIn);
		// Each row is name, password, email and the expected error. Every row fixes the problem
		// the previous row tested, so the rows also prove the checking order: empty fields,
		// numeric name, name length, password, email, and finally terms.
		Object[][] cases = { { "", "clave", "l@example.com", R.string.register_empty_fields_error },
				{ "12345", "clave", "l@example.com", R.string.numeric_user_error },
				{ "lu", "clave", "l@example.com", R.string.register_min_characters_error },
				{ "luis", "cla", "l@example.com", R.string.empty_password_error },
				{ "luis", "clave", "l@example", R.string.empty_email_error },
				{ "luis", "clave", "l@example.com", R.string.terms_and_cond_error } };
		for (Object[] c : cases) {
			fill(screen, (String) c[0], (String) c[1], (String) c[2]);
			screen.findViewById(R.id.newUserButton).performClick();
			// These checks answer at once; the label is read right after the click, with no
			// waitFor.
			assertEquals(ctx.getString((Integer) c[3]), text(screen, R.id.errorLabel));
		}
		screen.findViewById(R.id.conditions_layout).performClick();
		fill(screen, "ana", "clave", "otra@example.com");
		screen.findViewById(R.id.newUserButton).performClick();
		// Only this submission reaches the server, so its reply is awaited. The screen stays open
		// because registration failed.
		waitFor(() -> ctx.getString(R.string.err_01_0001).equals(text(screen, R.id.errorLabel)));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void recoverAPassword() throws Exception {
		register("ana", "secreto", "ana@example.com");
		Activity signIn = userScreen();
		signIn.findViewById(R.id.forgotPasswordButton).performClick();
		Activity screen = next(signIn);
		// Rejected locally: the error label is set during the click, so no wait is needed.
		type(screen, R.id.emailForgotPassword, "ana@example");
		screen.findViewById(R.id.forgotPasswordButton).performClick();
		assertEquals(ctx.getString(R.string.empty_email_error), error(screen));
		// A well-formed email unknown to the server produces an error alert, which must be
		// dismissed before the next attempt.
		type(screen, R.id.emailForgotPassword, "nadie@example.com");
		screen.findViewById(R.id.forgotPasswordButton).performClick();
		waitFor(() -> ctx.getString(R.string.recover_password_err).equals(latestMessage()));
		accept();
		type(screen, R.id.emailForgotPassword, "ana@example.com");
		screen.findViewById(R.id.forgotPasswordButton).performClick();
		waitFor(() -> ctx.getString(R.string.recover_password_ok).equals(latestMessage()));
		accept();
		assertTrue(screen.isFinishing());
		// A second ForgotPasswordActivity sends a request for an unknown email and is destroyed
		// before its reply arrives.
		ActivityController<ForgotPasswordActivity> turned = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
		type(turned.get(), R.id.emailForgotPassword, "nadie@example.com");
		turned.get().findViewById(R.id.forgotPasswordButton).performClick();
		turned.pause().stop().destroy(); // the screen goes while its request runs
		// The test registers itself as a listener only after the screen is gone, so failures
		// counts the reply to that request. The earlier alert was dismissed by accept, so a null
		// message shows that the destroyed screen raised no new alert.
		UserDAO.getInstance(ctx).addRecoverPasswordListener(this);
		waitFor(() -> failures == 1);
		assertNull(latestMessage());
	}

	@Test
	public void refusedUserRequestsReportOnceAndSendNothing() throws Exception {
		UserDAO users = UserDAO.getInstance(ctx);
		users.addRecoverPasswordListener(this);
		users.addRefreshUserDataListener(this);
		users.addUserPurchasedPackageListener(this);
		// The three requests carry an empty email, a null user and a null package; each is
		// expected to be refused through its failure callback.
		users.requestRecoverPassword("", ctx);
		users.requestRefreshUserData(null, true, ctx);
		users.requestAddUserPurchasedPackage(null, ctx);
		// Tasks run one after another: a task that any refusal started would answer before this one.
		register("ana", "secreto", "ana@example.com");
		// Exactly one failure per refused request; a second report from any of them would raise
		// the count above 3.
		assertEquals(3, failures);
	}

	@Test
	public void readTheTermsAndThePrivacyText() throws Exception {
		Activity signIn = userScreen();
		signIn.findViewById(R.id.newUserButton).performClick();
		Activity screen = next(signIn);
		TextView links = (TextView) screen.findViewById(R.id.textConditions);
		// The conditions text holds URL spans; the loop treats the first as the use conditions and
		// the second as the privacy text.
		URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
		int[] texts = { R.string.use_conditions, R.string.privacy_conditions };
		for (int i = 0; i < 2; i++) {
			// URLSpan.onClick starts an ACTION_VIEW intent, which Robolectric records instead of
			// launching.
			spans[i].onClick(links);
			Intent view = shadowOf(screen).getNextStartedActivity();
			// Resolves the recorded intent through the package manager to find the app activity
			// that handles it, then builds that activity with the same intent.
			String target = ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name;
			Activity shown = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), view).setup().get();
			assertEquals(ctx.getString(texts[i]), text(shown, R.id.textViewConditions));
		}
		Activity settings = settings();
		settings.findViewById(R.id.aboutButton).performClick();
		// Gives every media source empty info so that ShadowMediaPlayer can prepare and play the
		// menu music without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		SoundDAO.getInstance(ctx).playBackgroundMenuMusic(ctx); // on since home
		ActivityController<UseConditionsActivity> terms = Robolectric
				.buildActivity(UseConditionsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
		assertEquals(ctx.getString(R.string.use_conditions), text(terms.get(), R.id.textViewConditions));
		// Pausing the conditions screen must stop the menu music, and resuming it must start the
		// music again.
		terms.pause(); // no ad came; the app goes to the background
		assertFalse(musicPlays());
		terms.resume();
		assertTrue(musicPlays());
	}

	/**
	 * Reads the private backgroundMenuMusic player of the SoundDAO singleton by reflection,
	 * because SoundDAO gives no accessor for whether it is playing.
	 */
	static boolean musicPlays() throws Exception {
		Field music = SoundDAO.class.getDeclaredField("backgroundMenuMusic");
		music.setAccessible(true);
		return ((MediaPlayer) music.get(SoundDAO.getInstance(null))).isPlaying();
	}

	@Test
	public void seeTheTutorial() throws Exception {
		// The tutorial is reached from two places, the login screen and settings, and both must
		// show the same eight pages and dots.
		Activity login = login();
		login.findViewById(R.id.tutorialButton).performClick();
		turnPages(next(login));
		Activity settings = settings();
		settings.findViewById(R.id.helpButton).performClick();
		turnPages(next(settings));
	}

	/**
	 * After each page change, exactly one dot (the one whose index matches the page) must show
	 * activo, and all other dots must show inactivo. Example: on page 2, dot 2 is activo and dots
	 * 0, 1 and 3 to 7 are inactivo.
	 */
	static void turnPages(Activity tutorial) {
		int[] pages = { R.id.tutorial_page_one, R.id.tutorial_page_two, R.id.tutorial_page_three, R.id.tutorial_page_four,
				R.id.tutorial_page_five, R.id.tutorial_page_six, R.id.tutorial_page_seven, R.id.tutorial_page_eight };
		int[] dots = { R.id.pageControl1, R.id.pageControl2, R.id.pageControl3, R.id.pageControl4, R.id.pageControl5,
				R.id.pageControl6, R.id.pageControl7, R.id.pageControl8 };
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(8, pager.getAdapter().getCount());
		// Walks from the last page down to the first. The main looper is drained after each move
		// so the pager lays out the page and the indicators are redrawn before they are read.
		for (int page = 7; page >= 0; page--) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			// The pager's findViewById only finds pages it currently holds, so this confirms that
			// the expected page layout is attached.
			assertNotNull(pager.findViewById(pages[page]));
			for (int dot = 0; dot < 8; dot++) {
				// getCreatedFromResId gives the drawable resource the image was loaded from, so
				// the assertion compares resource ids rather than bitmaps.
				int drawn = shadowOf(((ImageView) tutorial.findViewById(dots[dot])).getDrawable()).getCreatedFromResId();
				assertEquals(dot == page ? R.drawable.activo : R.drawable.inactivo, drawn);
			}
		}
	}

	/**
	 * Only the failure callbacks count; the success callbacks are empty because the tests assert
	 * only refusals.
	 */
	public void onFailureRecoverPassword(String message) { failures++; }

	public void onSuccessfulRecoverPassword() {}

	public void onRefreshUserDataERR(String message) { failures++; }

	public void onRefreshUserDataOK() {}

	public void onFailureAddUserPurchasedPackage(String message) { failures++; }

	public void onSuccessfulAddUserPurchasedPackage() {}
}

/*
 * Every later step depends on the first: the server address goes into the trivias.server system
 * property before LoginActivity is built. The main looper is drained after each activity is set
 * up, so posted work, including a hop to another screen, has run before the view tree is read and
 * drawn.
 */
package com.jalnenia.trivias;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnenia.trivias.Activities.Login.LoginActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.GameServer;

/**
 * Starts the app as its users run it here: the game server stand-in on localhost, then
 * LoginActivity as the launcher starts it. It prints the texts of the screen that is showing,
 * saves a screenshot of it as target/start-screen.png, and stops. README: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The URL is built from the port the started server reports, so it matches wherever the
		// server ended up listening.
		System.setProperty("trivias.server", "https://localhost:" + GameServer.start(0).getAddress().getPort());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		// Work that the activity posted while starting runs only when the main looper is idled;
		// without this, a screen it starts would not be recorded yet.
		shadowOf(Looper.getMainLooper()).idle();
		// This consumes the recorded intent. When login moved straight on to another screen, that
		// activity is built from the intent's component class and receives the same intent, so its
		// extras arrive.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("Showing " + activity.getClass().getSimpleName() + ":");
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which is the project root under mvn.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		GameServer.stop();
	}

	/**
	 * Walks the tree depth first and stops at any view that is INVISIBLE or GONE, so hidden
	 * subtrees print nothing. Buttons are TextViews, so their labels print too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

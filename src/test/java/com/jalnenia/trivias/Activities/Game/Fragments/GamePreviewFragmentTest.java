package com.jalnenia.trivias.Activities.Game.Fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalnenia.trivias.Activities.Game.GameActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Game;
import com.jalnenia.trivias.DAO.Model.Database.Package;
import com.jalnenia.trivias.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GamePreviewFragmentTest {

	/** GameActivity whose startGame only records that the preview called it. */
	public static class Host extends GameActivity {
		boolean gameStarted;

		@Override
		public void startGame() {
			gameStarted = true;
		}
	}

	@Test
	public void countdownEndsInGameActivityStartGame() {
		Game game = new Game();
		game.setPackageName("Cine");
		game.setPackg(new Package());
		Host host = Robolectric.buildActivity(Host.class, new Intent().putExtra("game", game)).setup().get();

		// The empty question database gives no images, so the test stops the ball as GameActivity does
		// once all five are in; the 3-2-1 then runs.
		((GamePreviewFragment) host.getSupportFragmentManager().findFragmentById(R.id.preview_game_fragment))
				.stopBallAnimation();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(host.gameStarted);
	}

	@Test
	public void ballStoppedBeforeItsStartRunsStillCountsDown() {
		Game game = new Game();
		game.setPackg(new Package());
		ActivityController<Host> c = Robolectric.buildActivity(Host.class, new Intent().putExtra("game", game)).create().start().resume();
		// The preview's view exists, but its ball starts only once the screen is shown.
		((GamePreviewFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.preview_game_fragment))
				.stopBallAnimation();
		c.visible();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(c.get().gameStarted);
	}
}

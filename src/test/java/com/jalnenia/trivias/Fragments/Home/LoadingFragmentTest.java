/*
 * Checks that LoadingFragment keeps the playing, animating and sending-turn calls made before it
 * has a view, and applies them once it is attached. It also checks that stopAnimating, when called
 * from another thread, changes the animation only when the main looper runs.
 */
package com.jalnenia.trivias.Fragments.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.jalnenia.trivias.R;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingFragmentTest {

	@Test
	public void keepsRequestsMadeBeforeItsViewAndStopsFromAWorkerThread() throws Exception {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		// The container carries the id that the fragment is added into.
		FrameLayout container = new FrameLayout(activity);
		container.setId(R.id.fragmentContainerLoading);
		activity.setContentView(container);

		// The screens call it before its view exists.
		LoadingFragment loading = new LoadingFragment();
		loading.setPlaying(true);
		loading.startAnimating();
		loading.enableSendingTurn();
		activity.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerLoading, loading).commit();
		// Idling runs the pending commit, which creates the fragment's view.
		shadowOf(Looper.getMainLooper()).idle();

		AnimationDrawable animation = (AnimationDrawable) loading.getView().findViewById(R.id.principalImageLoading).getBackground();
		assertTrue(loading.isPlaying() && animation.isRunning());
		// The secondary image comes from the enviando_partida drawable, which shows that
		// enableSendingTurn was applied.
		assertEquals(R.drawable.enviando_partida,
				shadowOf(loading.getView().findViewById(R.id.secondaryImageLoading).getBackground()).getCreatedFromResId());

		// HomeActivity stops it from a worker thread: the view work waits for the main thread.
		Executors.newSingleThreadExecutor().submit(loading::stopAnimating).get();
		// The animation still runs, so the call only posted the stop to the main thread, and the
		// idle then carries it out.
		assertTrue(animation.isRunning());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(animation.isRunning());
	}
}

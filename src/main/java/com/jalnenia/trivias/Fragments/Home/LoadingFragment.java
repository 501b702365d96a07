package com.jalnenia.trivias.Fragments.Home;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;

/**
 * Loading overlay that the screens add into fragmentContainerLoading. The screens call it right
 * after commit(), before its view exists, and stopAnimating also comes from worker threads: every
 * request is kept in the fields below and applied to the view on the main thread.
 */
public class LoadingFragment extends Fragment {

	/** Flag that the hosts set while the overlay is shown. */
	private volatile boolean playing = false;

	/** Whether the loading animation should run. */
	private volatile boolean animating = false;

	/** Image shown under the animation: regular, syncing questions or sending the turn. */
	private volatile int labelImage = R.drawable.loading_text;

	private AnimationDrawable animationDrawable;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static final int[] FRAMES = { R.drawable.c000loading, R.drawable.c001loading,
			R.drawable.c002loading, R.drawable.c003loading, R.drawable.c004loading,
			R.drawable.c005loading, R.drawable.c006loading, R.drawable.c007loading,
			R.drawable.c008loading, R.drawable.c009loading, R.drawable.c010loading,
			R.drawable.c011loading, R.drawable.c012loading, R.drawable.c013loading,
			R.drawable.c014loading, R.drawable.c015loading, R.drawable.c016loading,
			R.drawable.c017loading, R.drawable.c018loading, R.drawable.c019loading };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.loading_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Requests made before the view existed.
		updateView.run();
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public void startAnimating() {
		animating = true;
		mainHandler.post(updateView);
	}

	public void stopAnimating() {
		animating = false;
		mainHandler.post(updateView);
	}

	public void enableRegularLoadingImage() {
		showLabelImage(R.drawable.loading_text);
	}

	public void enableSyncQuestionsImage() {
		showLabelImage(R.drawable.sincronizandopreguntas);
	}

	public void enableSendingTurn() {
		showLabelImage(R.drawable.enviando_partida);
	}

	private void showLabelImage(int drawable) {
		labelImage = drawable;
		mainHandler.post(updateView);
	}

	/** Applies the requested image and animation state; does nothing while there is no view. */
	private final Runnable updateView = new Runnable() {
		@Override
		public void run() {
			View view = getView();
			if (view == null) {
				return;
			}
			view.findViewById(R.id.secondaryImageLoading).setBackgroundResource(labelImage);
			if (animating && animationDrawable == null) {
				animationDrawable = new AnimationDrawable();
				for (int frame : FRAMES) {
					animationDrawable.addFrame(getResources().getDrawable(frame), 50);
				}
				animationDrawable.setOneShot(false);
				view.findViewById(R.id.principalImageLoading).setBackgroundDrawable(animationDrawable);
			}
			if (animationDrawable != null) {
				if (animating) {
					animationDrawable.start();
				} else {
					animationDrawable.stop();
				}
			}
		}
	};

	/**
	 * <p>
	 * Release objects from memory: stops the animation and unbinds the drawables of the view.
	 * </p>
	 */
	public void disableDrawables() {
		animating = false;
		if (animationDrawable != null) {
			animationDrawable.stop();
			animationDrawable = null;
		}
		// May be called after the view is destroyed, in which case nothing is left to unbind.
		if (getView() != null) {
			MemoryReleaseUtils.unbindDrawables(getView());
		}
	}
}

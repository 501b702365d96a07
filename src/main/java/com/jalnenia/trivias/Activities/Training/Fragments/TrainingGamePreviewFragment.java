package com.jalnenia.trivias.Activities.Training.Fragments;

import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnenia.trivias.Activities.Game.GameActivity;
import com.jalnenia.trivias.Activities.Training.TrainingActivity;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;

public class TrainingGamePreviewFragment extends Fragment implements
		Animation.AnimationListener {

	/** Name of package, topic, theme. */
	String packageName;

	private int currentNumber = 3;

	public boolean needToHideBallLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.game_preview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Show custom fonts and the Name of topic.
		configureView();
	}

	/**
	 * <p>
	 * Show custom fonts and the Name of package, theme, topic.
	 * </p>
	 */
	private void configureView() {
		// The Game Title which is equal to packageName
		TextView packageName = (TextView) getView().findViewById(
				R.id.packageName);
		FontUtils.setCustomfont(getActivity().getApplicationContext(),
				packageName, "hel_bdcn");
		// this.packageName is the field; the local of the same name is the title TextView.
		packageName.setText(this.packageName);

		checkAnimationState();
	}

	/**
	 * <p>
	 * Release objects from memory. Set drawables to null, unbind to drawables
	 * and free up memory.
	 * </p>
	 */
	public void disableDrawables() {
		// May be called after the view is destroyed, in which case nothing is released.
		if (getView() != null) {
			MemoryReleaseUtils.unbindDrawables(getView());
		}
	}

	/**
	 * <p>
	 * Use an {@link AnimationDrawable} to get a sprite animation.
	 * </p>
	 */
	private void configureAnimationBall() {
		configurePreloadingAnimation();
		final ImageView imageBallLoading = (ImageView) getView().findViewById(
				R.id.imageBallLoading);
		// Starting is deferred by posting to the view's message queue, so it runs after the
		// background set above is in place and the current UI pass has finished. By then
		// stopBallAnimation may already have released the ball (all images in), leaving none.
		imageBallLoading.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) imageBallLoading
						.getBackground();
				if (frameAnimation != null)
					frameAnimation.start();
			}
		});
	}

	/**
	 * <p>
	 * Creates a new {@link AnimationDrawable} and adds image frames to it then
	 * sets the Animation into the Background of the image.
	 * </p>
	 */
	private void configurePreloadingAnimation() {
		// Create the AnimationDrawable
		AnimationDrawable animationDrawable = new AnimationDrawable();

		// Create drawables.
		int[] drawables = { R.drawable.c000loading, R.drawable.c001loading,
				R.drawable.c002loading, R.drawable.c003loading,
				R.drawable.c004loading, R.drawable.c005loading,
				R.drawable.c006loading, R.drawable.c007loading,
				R.drawable.c008loading, R.drawable.c009loading,
				R.drawable.c010loading, R.drawable.c011loading,
				R.drawable.c012loading, R.drawable.c013loading,
				R.drawable.c014loading, R.drawable.c015loading,
				R.drawable.c016loading, R.drawable.c017loading,
				R.drawable.c018loading, R.drawable.c019loading };
		BitmapDrawable[] bitmapDrawable = new BitmapDrawable[drawables.length];

		// Set Options for bitmaps.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Frames are decoded at the resource's own pixel size, with no density scaling.
		options.inScaled = false;
		options.inDither = false;
		options.inPurgeable = true;

		// Create BitmapDrawables and add the frames to the AnimationDrawable
		for (int i = 0; i < drawables.length; i++) {
			bitmapDrawable[i] = new BitmapDrawable(getActivity()
					.getApplicationContext().getResources(),
					BitmapFactory.decodeResource(getResources(), drawables[i],
							options));
			// 20 frames at 50 ms each make one loop of the ball last 1000 ms.
			animationDrawable.addFrame(bitmapDrawable[i], 50);
		}

		// Loop the animation indefinitely.
		animationDrawable.setOneShot(false);

		// Start to set the animation to the image that is going to be loaded.
		ImageView imageBallLoading = (ImageView) getView().findViewById(
				R.id.imageBallLoading);
		imageBallLoading.setVisibility(ImageView.VISIBLE);
		imageBallLoading.setBackgroundDrawable(animationDrawable);
	}

	/**
	 * <p>
	 * Stops the {@link AnimationDrawable} which is into the Image of
	 * {@link R.id#imageBallLoading}.
	 * </p>
	 */
	public void stopBallAnimation() {
		// Verify if the view still exists.
		if (getView() != null) {
			ImageView imageBallLoading = (ImageView) getView().findViewById(
					R.id.imageBallLoading);
			imageBallLoading.setVisibility(ImageView.GONE);
			AnimationDrawable frameAnimation = (AnimationDrawable) imageBallLoading
					.getBackground();

			// The background is cleared after the release so the view keeps no reference to the
			// released animation.
			MemoryReleaseUtils.releaseAnimationDrawables(frameAnimation, true);
			imageBallLoading.setBackgroundDrawable(null);

			// The countdown starts only once the loading ball is hidden.
			startAnimations();
		} else {
			// The view does not exist yet, so the flag is left for checkAnimationState, which runs
			// from onViewCreated, skips the loading ball and goes straight to the countdown.
			needToHideBallLoading = true;
		}
	}

	private void checkAnimationState() {
		// True only when stopBallAnimation ran before the view was created; the ball is then never
		// built and the countdown starts at once.
		if (needToHideBallLoading) {
			final ImageView imageBallLoading = (ImageView) getView()
					.findViewById(R.id.imageBallLoading);
			imageBallLoading.setVisibility(ImageView.GONE);
			imageBallLoading.setBackgroundDrawable(null);

			startAnimations();
		} else {
			configureAnimationBall();
		}
	}

	/**
	 * <p>
	 * Start the count of 3 - 2 - 1 and the correspondent sound of 3 - 2 - 1.
	 * </p>
	 */
	private void startAnimations() {
		// Start the sound of 3 - 2 - 1 and the animation of 3 - 2 - 1.
		SoundDAO.getInstance(getActivity().getApplicationContext())
				.playGameReadySound(getActivity().getApplicationContext());

		ImageView threeImage = (ImageView) getView().findViewById(
				R.id.threeImage);
		threeImage.setVisibility(ImageView.VISIBLE);
		// Reset before the listener is attached because onAnimationEnd reads this value to choose
		// the next step; calling this method again restarts at 3.
		currentNumber = 3;

		// Creates the animation
		Animation scaleAnimation = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.scale_numbers);
		// All three digit animations share this fragment as listener, so every step comes back
		// through onAnimationEnd.
		scaleAnimation.setAnimationListener(this);
		threeImage.startAnimation(scaleAnimation);
	}

	private void secondAnimation() {
		// The same ready sound plays for each of 3, 2 and 1.
		SoundDAO.getInstance(getActivity().getApplicationContext())
				.playGameReadySound(getActivity().getApplicationContext());

		currentNumber = 2;

		// Show the second image of the animation of 3 - 2 - 1.
		ImageView threeImage = (ImageView) getView().findViewById(
				R.id.threeImage);
		threeImage.setVisibility(ImageView.GONE);
		// The previous digit's drawables are released before the next digit is shown, so only one
		// digit image stays bound at a time.
		MemoryReleaseUtils.unbindDrawablesNotRecursive(threeImage);
		threeImage.setBackgroundDrawable(null);
		ImageView secondImage = (ImageView) getView().findViewById(R.id.twoImage);
		secondImage.setVisibility(ImageView.VISIBLE);

		Animation scaleAnimation = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.scale_numbers);
		scaleAnimation.setAnimationListener(this);
		secondImage.startAnimation(scaleAnimation);
	}

	private void thirdAnimation() {
		SoundDAO.getInstance(getActivity().getApplicationContext())
				.playGameReadySound(getActivity().getApplicationContext());

		currentNumber = 1;

		// Show the third image of the animation of 3 - 2 - 1.
		ImageView secondImage = (ImageView) getView().findViewById(R.id.twoImage);
		secondImage.setVisibility(ImageView.GONE);
		MemoryReleaseUtils.unbindDrawablesNotRecursive(secondImage);
		secondImage.setBackgroundDrawable(null);
		ImageView thirdImage = (ImageView) getView().findViewById(R.id.oneImage);
		thirdImage.setVisibility(ImageView.VISIBLE);

		// Creates the third animation of 3 - 2 - 1.
		Animation scaleAnimation = AnimationUtils.loadAnimation(getActivity()
				.getApplicationContext(), R.anim.scale_numbers);
		scaleAnimation.setAnimationListener(this);
		thirdImage.startAnimation(scaleAnimation);
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * <p>
	 * It is the response after the end of an animation has occurred.
	 * </p>
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Checks the current number and decides which animation starts based on
		// the next number to show.
		if (currentNumber == 3) {
			// currentNumber holds the digit whose animation just ended, so 3 leads to 2, 2 leads
			// to 1, and any other value ends the countdown and starts the game.
			secondAnimation();
		} else if (currentNumber == 2) {
			thirdAnimation();
		} else {
			// First of all: Change the background music to the gameplay music.
			SoundDAO.getInstance(getActivity().getApplicationContext())
					.playGameplayMusic(getActivity().getApplicationContext());

			// Hide the third image of the animation of 3 - 2 - 1.
			ImageView thirdImage = (ImageView) getView().findViewById(
					R.id.oneImage);
			thirdImage.setVisibility(ImageView.GONE);
			MemoryReleaseUtils.unbindDrawablesNotRecursive(thirdImage);
			thirdImage.setBackgroundDrawable(null);

			ImageView imageGamePReviewLoading = (ImageView) getView()
					.findViewById(R.id.backgroundLoadingGamePreview);
			// The preview background is released as well, because the game takes over from here.
			MemoryReleaseUtils.unbindDrawablesNotRecursive(imageGamePReviewLoading);
			imageGamePReviewLoading.setBackgroundDrawable(null);
			// Start the games (this fragment is also GameActivity's GamePreviewFragment).
			if (getActivity() instanceof GameActivity) {
				((GameActivity) getActivity()).startGame();
			} else {
				((TrainingActivity) getActivity()).startGame();
			}
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}

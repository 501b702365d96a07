/*
 * Shows the summary of a five-question training round and credits the coins earned for it.
 * onCreate takes the answer list from the arguments. onViewCreated stops the gameplay music, then
 * configureView tallies the results through calculateResume and fills the labels and buttons.
 * calculateEarnedCoins then shows an animated coin overlay and credits one or two coins, using a
 * flag kept in the arguments so a round is credited only once. The buttons hand control back to
 * the hosting TrainingActivity, and the public release methods free the view's drawables and the
 * coin animation frames.
 */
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnenia.trivias.Activities.Training.TrainingActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.DAO.Reader.Backend.UserDAO;
import com.jalnenia.trivias.DAO.Reader.Goods.GoodsDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.FontUtils;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;

import java.util.ArrayList;

public class TrainingTurnResumeFragment extends Fragment {

	/**
	 * Read under the "answers" key. calculateResume iterates it, so the arguments must hold a
	 * list.
	 */
	ArrayList<Answer> answers;
	/**
	 * Counts answers whose id is 0. calculateResume sets it, and it drives both the label wording
	 * and the size of the reward.
	 */
	int rightAnswers;
	/**
	 * The sum of the answer times divided by a fixed 5, not by the list size.
	 */
	float averageAnswerTime;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onViewCreated, so the list is set by the time configureView reads
		// it.
		answers = (ArrayList<Answer>) getArguments()
				.getSerializable("answers");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.training_turn_resume, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SoundDAO.getInstance(getActivity().getApplicationContext())
				.stopGameplayMusic();
		// The order matters: configureView calls calculateResume, which sets rightAnswers, and
		// calculateEarnedCoins reads that value.
		configureView();
		calculateEarnedCoins();
	}

	private void configureView() {
		// Must run before the labels are filled, since they read the fields it sets.
		calculateResume();
		TextView rightAnswersLabel = (TextView) getView().findViewById(
				R.id.rightAnswersLabel);
		// Exactly one right answer uses the singular string, which takes no count argument.
		if (rightAnswers == 1) {
			rightAnswersLabel.setText(getResources().getString(
					R.string.right_answers_sing));
		} else {
			rightAnswersLabel.setText(String.format(getResources().getString(
					R.string.right_answers), rightAnswers));
		}
		TextView wrongAnswersLabel = (TextView) getView().findViewById(
				R.id.wrongAnswersLabel);
		// Assumes a round of five questions, so 3 right gives 2 wrong.
		int wrongAnswers = 5 - rightAnswers;
		if (wrongAnswers == 1) {
			wrongAnswersLabel.setText(getResources().getString(
					R.string.wrong_answers_sing));
		} else {
			wrongAnswersLabel.setText(String.format(getResources().getString(
					R.string.wrong_answers), wrongAnswers));
		}
		TextView timeAnswersLabel = (TextView) getView().findViewById(
				R.id.timeAnswersLabel);
		// For example, times summing to 12.5 give an average of 2.5, formatted by the string's
		// pattern.
		timeAnswersLabel.setText(String.format(getResources().getString(
				R.string.average_time), averageAnswerTime));

		TextView textCoinsTitle = (TextView) getView().findViewById(
				R.id.text_coins_title);
		FontUtils.setCustomfont(getActivity().getApplicationContext(),
				textCoinsTitle, "rockeb");

		Button playAgainButton = (Button) getView().findViewById(
				R.id.playAgainButton);
		playAgainButton.setOnClickListener(playAgain);

		Button backToMainMenuButton = (Button) getView().findViewById(
				R.id.backToMenuButton);
		backToMainMenuButton.setOnClickListener(backToMainMenu);

		RelativeLayout coinsRelativeView = (RelativeLayout) getView()
				.findViewById(R.id.coinsView);
		// Tapping the overlay fades out both the coin panel and the dimmed background behind it.
		coinsRelativeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideCoinsView();
				hideBackgroundView();
			}
		});

	}

	/**
	 * Checks the view for null because the method may be called after the view is gone.
	 */
	public void disableDrawables() {
		if (getView() != null)
			MemoryReleaseUtils.unbindDrawables(getView());
	}

	private void calculateEarnedCoins() {
		// With zero right answers, no overlay is shown and no coins are added.
		if (rightAnswers > 0) {
			boolean trainingMode = UserDAO.getInstance(
					getActivity().getApplicationContext()).isTrainingMode();
			// The arguments outlive a rebuilt view or fragment (the screen turned), so they tell
			// whether this round's coins were already credited.
			boolean credited = getArguments().getBoolean("coinsCredited");
			// The flag is set before crediting, so a rebuilt fragment with the same arguments
			// skips addCoins but still shows the overlay.
			getArguments().putBoolean("coinsCredited", true);
			// Five right answers earn 2 coins. Any count from 1 to 4 earns 1.
			if (rightAnswers == 5) {
				this.showCoinsEarned(true);
				if (!credited) GoodsDAO.getInstance(
						getActivity().getApplicationContext()).addCoins(
						2,
						trainingMode,
						getActivity().getApplicationContext());
			} else {
				this.showCoinsEarned(false);
				if (!credited) GoodsDAO.getInstance(
						getActivity().getApplicationContext()).addCoins(
						1,
						trainingMode,
						getActivity().getApplicationContext());
			}
		}
	}

	private void calculateResume() {
		// The fields are reset so that running this again, as happens when the view is rebuilt,
		// does not add to old totals.
		rightAnswers = 0;
		averageAnswerTime = 0;
		for (Answer answer : answers) {
			// Answer id 0 marks a correct answer
			if (answer.getAnswerId() == 0) {
				rightAnswers++;
			}
			averageAnswerTime += answer.getAnswerTime();
		}
		// For example, times of 2, 3, 1, 4 and 5 sum to 15 and give 3.0.
		averageAnswerTime /= 5.0F;
	}

	/**
	 * Builds the animation frames, sets the title text with the coin count, fades in the
	 * background and the coin panel, then starts the frame animation.
	 */
	private void showCoinsEarned(final boolean allAnswersOk) {
		TextView textCoinsTitle = (TextView) this.getView().findViewById(
				R.id.text_coins_title);

		configureCoinsAnimationDrawable(allAnswersOk);

		if (allAnswersOk) {
			textCoinsTitle.setText(getActivity().getApplicationContext()
					.getString(R.string.won)
					+ " "
					+ 2
					+ " "
					+ getActivity().getApplicationContext().getString(
							R.string.coins));
		} else {
			textCoinsTitle.setText(getActivity().getApplicationContext()
					.getString(R.string.won)
					+ " "
					+ 1
					+ " "
					+ getActivity().getApplicationContext().getString(
							R.string.coin));
		}

		this.loadBackgroundView();
		this.loadCoinsView();

		// Start the animation on the view
		final ImageView imageCoins = (ImageView) this.getView().findViewById(
				R.id.image_coins);
		// View.post defers the start until the view is attached to a window, so the animation runs
		// once its background drawable is in place.
		imageCoins.post(new Runnable() {

			@Override
			public void run() {
				AnimationDrawable frameAnimation = (AnimationDrawable) imageCoins
						.getBackground();
				frameAnimation.start();
			}
		});
	}

	/**
	 * Decodes the eleven frames for the chosen reward and shows each one for 50 ms, so one cycle
	 * lasts 550 ms.
	 */
	private void configureCoinsAnimationDrawable(final boolean allAnswersOk) {
		AnimationDrawable animationDrawable = new AnimationDrawable();
		int[] drawables;
		if (allAnswersOk) {
			drawables = new int[] { R.drawable.moneda01dosmonedas,
					R.drawable.moneda02dosmonedas,
					R.drawable.moneda03dosmonedas,
					R.drawable.moneda04dosmonedas,
					R.drawable.moneda05dosmonedas,
					R.drawable.moneda06dosmonedas,
					R.drawable.moneda07dosmonedas,
					R.drawable.moneda08dosmonedas,
					R.drawable.moneda09dosmonedas,
					R.drawable.moneda10dosmonedas,
					R.drawable.moneda11dosmonedas };
		} else {
			drawables = new int[] { R.drawable.moneda01unamonedas,
					R.drawable.moneda02unamonedas,
					R.drawable.moneda03unamonedas,
					R.drawable.moneda04unamonedas,
					R.drawable.moneda05unamonedas,
					R.drawable.moneda06unamonedas,
					R.drawable.moneda07unamonedas,
					R.drawable.moneda08unamonedas,
					R.drawable.moneda09unamonedas,
					R.drawable.moneda10unamonedas,
					R.drawable.moneda11unamonedas };
		}
		BitmapDrawable[] bitmapDrawable = new BitmapDrawable[drawables.length];
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled off, the frames keep their raw pixel size instead of being scaled to the
		// screen density.
		options.inScaled = false;
		options.inDither = false;
		options.inPurgeable = true;
		for (int i = 0; i < drawables.length; i++) {
			bitmapDrawable[i] = new BitmapDrawable(getActivity()
					.getApplicationContext().getResources(),
					BitmapFactory.decodeResource(this.getResources(),
							drawables[i], options));
			animationDrawable.addFrame(bitmapDrawable[i], 50);
		}
		// The animation loops until stopAnimationCoins releases it.
		animationDrawable.setOneShot(false);
		ImageView imageCoins = (ImageView) this.getView().findViewById(
				R.id.image_coins);
		imageCoins.setBackgroundDrawable(animationDrawable);
	}

	/**
	 * Frees the frame bitmaps and clears the background so that the released drawable is no longer
	 * attached to the view.
	 */
	public void stopAnimationCoins() {
		if (this.getView() != null) {
			ImageView imageCoins = (ImageView) this.getView().findViewById(
					R.id.image_coins);
			MemoryReleaseUtils.releaseAnimationDrawables(
					(AnimationDrawable) imageCoins.getBackground(), true);
			imageCoins.setBackgroundDrawable(null);
		}
	}

	private void loadBackgroundView() {
		if (getView() != null) {
			FrameLayout frameLayoutBackground = (FrameLayout) getView()
					.findViewById(R.id.backgroundCoins);
			// The background is made visible before the fade-in starts, so the animation has
			// something to show.
			frameLayoutBackground.setVisibility(View.VISIBLE);
			// Load the animation
			Animation fadeInAnimation = AnimationUtils.loadAnimation(
					getActivity().getApplicationContext(),
					R.anim.push_fade_in_half);
			// fillAfter keeps the final, half-faded state once the animation ends.
			fadeInAnimation.setFillAfter(true);
			frameLayoutBackground.startAnimation(fadeInAnimation);
		}
	}

	private void hideBackgroundView() {
		if (getView() != null) {
			FrameLayout frameLayoutBackground = (FrameLayout) getView()
					.findViewById(R.id.backgroundCoins);
			// The view is set to GONE first, and then the fade-out is started on it.
			frameLayoutBackground.setVisibility(View.GONE);
			// Load the animation
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(
					getActivity().getApplicationContext(),
					R.anim.push_fade_out_half);
			frameLayoutBackground.startAnimation(fadeOutAnimation);
		}
	}

	private void loadCoinsView() {
		if (getView() != null) {
			RelativeLayout coinsRelativeView = (RelativeLayout) getView()
					.findViewById(R.id.coinsView);
			coinsRelativeView.setVisibility(View.VISIBLE);
			// Load the animation
			Animation fadeInAnimation = AnimationUtils.loadAnimation(
					getActivity().getApplicationContext(), R.anim.push_fade_in);
			// Keeps the coin panel in the animation's end state after it finishes.
			fadeInAnimation.setFillAfter(true);
			coinsRelativeView.startAnimation(fadeInAnimation);
		}
	}

	private void hideCoinsView() {
		if (getView() != null) {
			RelativeLayout coinsRelativeView = (RelativeLayout) getView()
					.findViewById(R.id.coinsView);
			// Hides the panel, and then starts the fade-out animation on it.
			coinsRelativeView.setVisibility(View.GONE);
			// Load the animation
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(
					getActivity().getApplicationContext(),
					R.anim.push_fade_out);
			coinsRelativeView.startAnimation(fadeOutAnimation);
		}
	}

	/**
	 * Plays the button sound, switches back to the menu music, and asks the activity to start a
	 * new round. The cast requires the host to be a TrainingActivity.
	 */
	private View.OnClickListener playAgain = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SoundDAO.getInstance(getActivity().getApplicationContext())
					.playMenuButtonSound(
							getActivity().getApplicationContext());
			SoundDAO.getInstance(getActivity().getApplicationContext())
					.playBackgroundMenuMusic(
							getActivity().getApplicationContext());
			((TrainingActivity) getActivity()).playAgain();
		}
	};

	/**
	 * Unlike playAgain, this plays no button sound. It only restores the menu music before
	 * returning to the main menu.
	 */
	private View.OnClickListener backToMainMenu = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SoundDAO.getInstance(getActivity().getApplicationContext())
					.playBackgroundMenuMusic(
							getActivity().getApplicationContext());
			((TrainingActivity) getActivity()).backToMainMenu();
		}
	};
}

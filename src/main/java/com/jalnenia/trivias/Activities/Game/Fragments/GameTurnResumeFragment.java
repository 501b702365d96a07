/*
 * Summarises a finished turn for the player. It reads the turn's answers and an optional game-over
 * flag from the fragment arguments in onCreate. Once the view exists, configureView has
 * calculateResume total the right answers, time and points, then fills four labels from those
 * totals. The send button hands control back to the hosting GameActivity through sendTurn. The
 * arguments must carry "answers", because onCreate and calculateResume both rely on that list.
 */
package com.jalnenia.trivias.Activities.Game.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalnenia.trivias.Activities.Game.GameActivity;
import com.jalnenia.trivias.DAO.Model.Backend.Answer;
import com.jalnenia.trivias.DAO.Reader.Audio.SoundDAO;
import com.jalnenia.trivias.R;
import com.jalnenia.trivias.Utils.MemoryReleaseUtils;

import java.util.ArrayList;

public class GameTurnResumeFragment extends Fragment {

	/**
	 * Deserialized from the "answers" argument and iterated by calculateResume, so a missing
	 * argument fails when the view is configured.
	 */
	ArrayList<Answer> answers;
	/**
	 * The three totals are recomputed from answers each time configureView runs, so they are only
	 * meaningful after calculateResume.
	 */
	int rightAnswers;
	float averageAnswerTime;
	int turnPoints;
	/**
	 * When true, only the send button's background changes; the click still calls sendTurn.
	 */
	boolean gameIsFinished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		answers = (ArrayList<Answer>) getArguments().getSerializable("answers");
		// The flag is optional, so a caller that never finishes the game can leave it out and get
		// false.
		if (getArguments().containsKey("gameIsFinished")) {
			gameIsFinished = getArguments().getBoolean("gameIsFinished");
		}
		else {
			gameIsFinished = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.game_turn_resume, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		configureView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getView() != null) {
			MemoryReleaseUtils.unbindDrawables(getView());
		}
	}
	
	/**
	 * Needs a non-null getView(), which is why it is called from onViewCreated; calculateResume
	 * runs first so every label below reads fresh totals.
	 */
	private void configureView() {
		calculateResume();
		TextView rightAnswersLabel = (TextView) getView().findViewById(R.id.rightAnswersLabel);
		String resumeText = "";
		// The singular string takes no count, while the plural format gets the number, so 0 right
		// answers also uses the plural, e.g. "0" filled into right_answers.
		if (rightAnswers == 1) {
			resumeText = getResources().getString(R.string.right_answers_sing);
			rightAnswersLabel.setText(resumeText);
		}
		else {
			resumeText = String.format(getResources().getString(R.string.right_answers), rightAnswers);
			rightAnswersLabel.setText(resumeText);
		}

		TextView wrongAnswersLabel = (TextView) getView().findViewById(R.id.wrongAnswersLabel);

		// A turn always has five questions
		int wrongAnswers = 5 - rightAnswers;
		// For example, 4 right answers leaves 5 - 4 = 1 wrong, which picks the singular string.
		if (wrongAnswers == 1) {
			resumeText = getResources().getString(R.string.wrong_answers_sing);
			wrongAnswersLabel.setText(resumeText);
		}
		else {
			resumeText = String.format(getResources().getString(R.string.wrong_answers), wrongAnswers);
			wrongAnswersLabel.setText(resumeText);
		}

		TextView timeAnswersLabel = (TextView) getView().findViewById(R.id.timeAnswersLabel);
		resumeText = String.format(getResources().getString(R.string.average_time), averageAnswerTime);
		timeAnswersLabel.setText(resumeText);

		TextView pointsAnswersLabel = (TextView) getView().findViewById(R.id.pointsAnswersLabel);
		resumeText = String.format(getResources().getString(R.string.turn_points), turnPoints);
		pointsAnswersLabel.setText(resumeText);

		Button sendTurnButton = (Button) getView().findViewById(R.id.sendTurnButton);
		sendTurnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays the click sound before handing the turn over; the hosting activity must be
				// a GameActivity or the cast throws ClassCastException.
				SoundDAO.getInstance(getActivity().getApplicationContext()).playMenuButtonSound(getActivity().getApplicationContext());
				((GameActivity) getActivity()).sendTurn();
			}
		});
		
		if (gameIsFinished) {
			sendTurnButton.setBackgroundResource(R.drawable.continue_button);
		}

	}
	
	/**
	 * Lets the host release the view's drawables ahead of onDestroy; it does nothing while no view
	 * exists.
	 */
	public void disableDrawables() {		
		if (getView() != null) {
			MemoryReleaseUtils.unbindDrawables(getView());
		}
	}

	private void calculateResume() {
		// Resets the totals so a second configureView call does not add onto the previous sums.
		rightAnswers = 0;
		averageAnswerTime = 0;
		turnPoints = 0;
		for (Answer answer : answers) {
			// Answer id 0 marks the right answer
			if (answer.getAnswerId() == 0) {
				rightAnswers++;
			}
			averageAnswerTime += answer.getAnswerTime();
			turnPoints += answer.getPoints();
		}
		// Divides by the fixed five questions rather than the list size, e.g. times 2, 3, 4, 5 and
		// 6 sum to 20 and give 4.0.
		averageAnswerTime = averageAnswerTime / 5;
	}

}

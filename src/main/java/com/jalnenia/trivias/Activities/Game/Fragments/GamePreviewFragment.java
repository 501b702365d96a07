package com.jalnenia.trivias.Activities.Game.Fragments;

import com.jalnenia.trivias.Activities.Training.Fragments.TrainingGamePreviewFragment;

/** GameActivity's 3-2-1 preview: the training one, whose countdown ends in the host's startGame(). */
public class GamePreviewFragment extends TrainingGamePreviewFragment {
}

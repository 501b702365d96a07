/*
 * Shows one tutorial page, picking its layout from a fixed table by the "pos" argument.
 */
package com.jalnenia.trivias.Fragments.Settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnenia.trivias.R;

/**
 * One page of the tutorial; its "pos" argument (0 to 7) chooses the page's layout.
 */
public class TutorialViewPagerFragment extends Fragment {

	private static final int[] PAGES = { R.layout.tutorial_fragment_1, R.layout.tutorial_fragment_2,
			R.layout.tutorial_fragment_3, R.layout.tutorial_fragment_4, R.layout.tutorial_fragment_5,
			R.layout.tutorial_fragment_6, R.layout.tutorial_fragment_7, R.layout.tutorial_fragment_8 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must hold "pos" from 0 to 7. Missing arguments throw, a missing key reads
		// as 0 (the first page), and any other value falls outside the array.
		return inflater.inflate(PAGES[getArguments().getInt("pos")], container, false);
	}
}

package com.privoria.justmusic.fragments.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrorio.adsdk.analytics.EventTracker;
import com.privoria.justmusic.R;

/**
 * Sixth and last quiz screen. It has nothing to answer, so sendEvents returns false and
 * QuizActivity finishes the quiz on the next tap.
 */
public class ThanksFragment extends QuizBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.quiz_thanks_fragment, container, false);
		EventTracker.getInstance(getActivity()).sendEvent("QUIZ_SHOW_STEP6", getAnalyticsParams());
		return view;
	}

	@Override
	public boolean sendEvents() {
		return false;
	}
}

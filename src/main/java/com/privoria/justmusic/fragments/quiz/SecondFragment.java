/*
 * Second quiz step, where the user picks up to three music genres from spinners that share one
 * fixed list, and each chosen genre is reported as its own analytics event. Row one is always
 * present; the add button reveals rows two and three in turn, and the remove buttons hide them
 * again. sendEvents decides which spinners count by checking whether those rows are visible, so
 * row visibility is the state shared between the click handlers and the reporting.
 */
package com.privoria.justmusic.fragments.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrorio.adsdk.analytics.EventTracker;
import com.privoria.justmusic.R;

import java.util.Arrays;
import java.util.List;

import org.angmarch.views.NiceSpinner;

public class SecondFragment extends QuizBaseFragment implements View.OnClickListener{
	private NiceSpinner spinner1,spinner2,spinner3;
	private View view;
	private boolean created;
	/**
	 * These display names are also turned into event names, so renaming an entry changes the event
	 * it reports; spinner indexes map straight into this array.
	 */
	private String[] data = new String[]{"Blues music",
			 "Classical music",
			 "Country music",
			 "Dance music",
			 "Electronic music",
			 "Gospel music",
			 "Metal music",
			 "Hip hop music",
			 "Jazz music",
			 "Music videos",
			 "Pop music",
			 "RNB music",
			 "Rock music",
			 "Soul music"
			};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		view = inflater.inflate(R.layout.quiz_second_fragment, null);
		spinner1 = (NiceSpinner) view.findViewById(R.id.genres);
		spinner2 = (NiceSpinner) view.findViewById(R.id.genres1);
		spinner3 = (NiceSpinner) view.findViewById(R.id.genres2);
		// Arrays.asList wraps the array without copying it, and all three spinners share that one
		// list.
		List<String> dataset = Arrays.asList(data);
		spinner1.attachDataSource(dataset);
		spinner2.attachDataSource(dataset);
		spinner3.attachDataSource(dataset);
		
		
		view.findViewById(R.id.add).setOnClickListener(this);
		
		// Hiding a row brings back the add button, so a removed row can be added again.
		view.findViewById(R.id.remove2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				view.findViewById(R.id.layout2).setVisibility(View.GONE);
				view.findViewById(R.id.add).setVisibility(View.VISIBLE);
				
			}
		});
		
		view.findViewById(R.id.remove3).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				view.findViewById(R.id.layout3).setVisibility(View.GONE);
				view.findViewById(R.id.add).setVisibility(View.VISIBLE);

			}
		});
		
		EventTracker.getInstance(
				getActivity()).sendEvent(
						"QUIZ_SHOW_STEP2",
						getAnalyticsParams());
		return view;
	}


	@Override
	public boolean sendEvents() {
		String genre;
		// The first genre is always reported; rows two and three only while visible. "Metal music"
		// becomes HEAVY_METAL. Other names drop " music" and join their words with "_", e.g.
		// "Hip hop music" becomes QUIZ_MUSIC_HIP_HOP.
		genre = data[spinner1.getSelectedIndex()];
		
		if (genre.equals("Metal music")){
			EventTracker.getInstance(
					getActivity()).sendEvent(
							"QUIZ_MUSIC_HEAVY_METAL",
							getAnalyticsParams());
		}else{
			EventTracker.getInstance(
					getActivity()).sendEvent(
							"QUIZ_MUSIC_"+genre.replace(" music", "").toUpperCase().replaceAll(" ", "_"),
							getAnalyticsParams());
		}
		
		// A hidden row keeps its spinner selection but is ignored here; choosing the same genre in
		// two rows reports it twice.
		if (view.findViewById(R.id.layout2).getVisibility ()== View.VISIBLE){
			genre = data[spinner2.getSelectedIndex()];
			if (genre.equals("Metal music")){
				EventTracker.getInstance(
						getActivity()).sendEvent(
								"QUIZ_MUSIC_HEAVY_METAL",
								getAnalyticsParams());
			}else{
				EventTracker.getInstance(
						getActivity()).sendEvent(
								"QUIZ_MUSIC_"+genre.replace(" music", "").toUpperCase().replaceAll(" ", "_"),
								getAnalyticsParams());
			}
		}
		if (view.findViewById(R.id.layout3).getVisibility ()== View.VISIBLE){
			genre = data[spinner3.getSelectedIndex()];
			if (genre.equals("Metal music")){
				EventTracker.getInstance(
						getActivity()).sendEvent(
								"QUIZ_MUSIC_HEAVY_METAL",
								getAnalyticsParams());
			}else{
				EventTracker.getInstance(
						getActivity()).sendEvent(
								"QUIZ_MUSIC_"+genre.replace(" music", "").toUpperCase().replaceAll(" ", "_"),
								getAnalyticsParams());
			}
		}
		
		// This step has no validation, so it always returns true after the finish event.
		EventTracker.getInstance(
				getActivity()).sendEvent(
						"QUIZ_FINISH_STEP2",
						getAnalyticsParams());
		return true;
	}


	@Override
	public void onClick(View v) {
		// Each click shows row two if it is hidden, otherwise row three. For example, after
		// removing row two while row three stays shown, the next click restores row two; the add
		// button hides once both rows are visible.
		if (view.findViewById(R.id.layout2).getVisibility ()!= View.VISIBLE)
			view.findViewById(R.id.layout2).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.layout3).setVisibility(View.VISIBLE);

		if (view.findViewById(R.id.layout2).getVisibility ()== View.VISIBLE
				&& view.findViewById(R.id.layout3).getVisibility ()== View.VISIBLE)
			view.findViewById(R.id.add).setVisibility(View.GONE);
	}

}

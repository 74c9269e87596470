/*
 * First quiz step, which collects a gender from two toggle buttons and an age from a seek bar and
 * stores both in shared preferences. onCreateView wires the controls and reports the step as
 * shown. sendEvents validates the input, saves it and reports the step as finished, with gender
 * and age added to the base analytics parameters.
 */
package com.privoria.justmusic.fragments.quiz;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elrorio.adsdk.analytics.EventTracker;
import com.privoria.justmusic.R;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import java.util.HashMap;
import java.util.Map;

public class FisrtFragment extends QuizBaseFragment{
	private TextView age;
	private ToggleButton male,female;
	private SeekBar seekBar;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.quiz_firt_fragment, null);
		male = (ToggleButton) view.findViewById(R.id.toggleButton1);
		female = (ToggleButton) view.findViewById(R.id.toggleButton2);

		// Checking one toggle unchecks the other, so at most one gender is selected, though both
		// may end up unchecked.
		male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked)
				female.setChecked(false);
		}
	}); 
		female.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					male.setChecked(false);
			}
		}); 
		
		age = (TextView) view.findViewById(R.id.textView2);
		seekBar = (SeekBar) view.findViewById(R.id.age);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// The label shows progress plus 3, so progress 0 reads 3 and progress 15 reads 18;
				// sendEvents stores the same offset value.
				age.setText(Integer.toString(progress+3));

			}
		});

		EventTracker.getInstance(
				getActivity()).sendEvent(
						"QUIZ_SHOW_STEP1",
						getAnalyticsParams());
		return view;
	}
	
	@Override
	public boolean sendEvents(){
		// Gender is checked first, so a missing gender is reported before a missing age; on
		// failure nothing is stored and false is returned.
		if (!male.isChecked() && !female.isChecked()){
			Toast.makeText(getActivity(), R.string.select_gender, Toast.LENGTH_SHORT).show();
			return false;
		}else if (TextUtils.isEmpty(age.getText().toString())){
			Toast.makeText(getActivity(), R.string.select_age, Toast.LENGTH_SHORT).show();
			return false;
		}else{
			// Age comes from the seek bar with the same +3 offset rather than being parsed from
			// the label.
			SharedHelper.initSharedPreferences(
					getActivity()).setAge(seekBar.getProgress()+3);
			if (male.isChecked()){
				SharedHelper.initSharedPreferences(
						getActivity()).setGender("male");
			}else{
				SharedHelper.initSharedPreferences(
						getActivity()).setGender("female");
			}


			EventTracker.getInstance(
					getActivity()).sendEvent(
							"QUIZ_FINISH_STEP1",
							getAnalyticsParams(male.isChecked(), seekBar.getProgress()+3));
			return true;
		}
	}

	/**
	 * Adds gender, male or female depending on the flag, and age as a decimal string to the three
	 * base keys.
	 */
	public Map<String, String> getAnalyticsParams(boolean gender,int age) {
		 Map<String,String> result = new HashMap<String, String>();
		 result.put("aff", getString(R.string.aff_id));
		 result.put("pub",getString(R.string.user_id));
		 result.put("app", getString(R.string.app_key));
		 if (gender)
			 result.put("gender", "male");
		 else
			 result.put("gender", "female");
		 result.put("age", Integer.toString(age));
		 return result;
	}

}

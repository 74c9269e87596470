/*
 * Base for the quiz step fragments: each subclass builds its own view and implements sendEvents,
 * which in the subclasses here returns false when input fails validation. getAnalyticsParams
 * builds a new map holding the aff, pub and app keys read from string resources, and the steps
 * attach it to the events they report.
 */
package com.privoria.justmusic.fragments.quiz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privoria.justmusic.R;

import java.util.HashMap;
import java.util.Map;

public abstract class QuizBaseFragment extends Fragment {
	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);
	
	public abstract boolean sendEvents();
	
	public Map<String,String> getAnalyticsParams(){
		 Map<String,String> result = new HashMap<String, String>();
		 result.put("aff", getString(R.string.aff_id));
		 result.put("pub",getString(R.string.user_id));
		 result.put("app", getString(R.string.app_key));
		 return result;
	}
	
}

/*
 * Final quiz step: a free-text box whose message is sent in the background along with an e-mail
 * address taken from the device accounts. onCreateView focuses the box and forces the keyboard
 * open. sendEvents rejects an empty message; otherwise it reports the step as finished and starts
 * SendTask.
 */
package com.privoria.justmusic.fragments.quiz;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elrorio.adsdk.analytics.EventTracker;
import com.privoria.justmusic.R;
import com.privoria.justmusic.api.API;

import java.util.regex.Pattern;

public class LastFragment extends QuizBaseFragment {
	private EditText messageEdit;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode moves the window so the focused box stays visible above the keyboard, instead
		// of resizing the layout.
		getActivity().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		
		View view = inflater.inflate(R.layout.quiz_last_fragment, null);
		
		
		messageEdit = (EditText) view.findViewById(R.id.message);
		messageEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Forces the soft keyboard open at once, since the box already has focus.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
			                    InputMethodManager.HIDE_IMPLICIT_ONLY);
	
		EventTracker.getInstance(
				getActivity()).sendEvent(
						"QUIZ_SHOW_STEP5",
						getAnalyticsParams());
		
		return view;
	}
	@Override
	public boolean sendEvents(){
		if (TextUtils.isEmpty(messageEdit.getText().toString())){
			Toast.makeText(getActivity(), R.string.check_message,
					Toast.LENGTH_LONG).show();
			return false;
		}else{
			EventTracker.getInstance(
					getActivity()).sendEvent(
							"QUIZ_FINISH_STEP5",
							getAnalyticsParams());
			// Returns true as soon as the task starts, without waiting for the send result.
			new SendTask().execute();
			return true;
		}
		
	}
	/**
	 * The constructor runs on the caller's thread and captures the message and e-mail before
	 * doInBackground, so later edits to the box do not change what is sent.
	 */
	private class SendTask extends AsyncTask<Void, Void, Void>{
		private boolean isSended = false;
		/**
		 * Stays empty when no account name matches the e-mail pattern.
		 */
		private String email = "";
		private String message;
		
		@Override
		protected Void doInBackground(Void... params) {
	    	API api = new API(getActivity());
	    	// Builds the API from getActivity() on the background thread and uses a fixed subject.
	    	isSended = api.sendMessage(email, "Suggestion from quiz", message);
	    	return null ;
		}
		
		@SuppressWarnings("deprecation")
		private SendTask(){
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
	        // Every account is checked, and the last name that matches wins.
	        for (Account account : accounts) {
	            if (emailPattern.matcher(account.name).matches()) {
	                email = account.name;
	            }
	        }
	        
	        message = messageEdit.getText().toString();
		}
	}
	
	
}

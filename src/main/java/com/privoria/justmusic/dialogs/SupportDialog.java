/*
 * Shows a contact form and sends its name, email and message to the app's API on a background
 * task, with a blocking progress dialog while it runs. getView must be called first: it picks the
 * layout by theme, creates the API client and progress dialog, and records the network state. send
 * then checks the fields and starts the task. onPostExecute reports the result, and on success
 * clears the message and closes the dialog.
 */
package com.privoria.justmusic.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.privoria.justmusic.R;
import com.privoria.justmusic.api.API;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

public class SupportDialog {

	private EditText nameEdit, emailEdit, messageEdit;
	private Context context;
	private API api;
	private ProgressDialog pd;
	private MaterialDialog dialog;
	/**
	 * Captured once in getView, so internetEnabled reflects the network as it was when the form
	 * opened, not when the send finishes.
	 */
	private NetworkInfo netinfo;

	public View getView(Context context) {
		this.context = context;
		View v;
		// Theme 1 is the light theme, which needs its own layout.
		if (SharedHelper.getSharedPreferences().getTheme() == 1) {
			v = View.inflate(context, R.layout.support_dialog_light, null);
		} else {
			v = View.inflate(context, R.layout.support_dialog, null);
		}

		nameEdit = (EditText) v.findViewById(R.id.name);
		emailEdit = (EditText) v.findViewById(R.id.email);
		messageEdit = (EditText) v.findViewById(R.id.message);
		api = new API(context);
		pd = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
		pd.setMessage(context.getString(R.string.sending));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setIndeterminate(true);
		// Null number and percent formats hide the progress counters, leaving only the
		// indeterminate bar and the message.
		pd.setProgressNumberFormat(null);
		pd.setProgressPercentFormat(null);
		// The progress dialog cannot be dismissed by the user; onPostExecute dismisses it in every
		// branch.
		pd.setCancelable(false);

		netinfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		return v;
	}

	/**
	 * The dialog is kept so the task can close it after a successful send. Checks run in order and
	 * stop at the first failure, showing one toast and starting no task.
	 */
	public void send(MaterialDialog dialog) {
		this.dialog = dialog;
		String name = nameEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String message = messageEdit.getText().toString();

		if (name.length() < 1) {
			Toast.makeText(context, R.string.check_name, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (!isValidEmail(email)) {
			Toast.makeText(context, R.string.check_email, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (TextUtils.isEmpty(message)) {
			Toast.makeText(context, R.string.check_message, Toast.LENGTH_LONG)
					.show();
			return;
		}

		pd.show();
		new SendTask().execute();
	}

	private class SendTask extends AsyncTask<Void, Void, Void> {

		/**
		 * These fields are initialised when the task is built on the UI thread, so the background
		 * call works on a snapshot of the form.
		 */
		private final String name = nameEdit.getText().toString();

		private final String email = emailEdit.getText().toString();

		private final String message = messageEdit.getText().toString();

		private boolean isSended = false;

		@Override
		protected Void doInBackground(Void... params) {
			isSended = api.sendMessage(email, name, message);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// When there was no connection, that message is shown instead of the API result.
			if (internetEnabled()) {
				if (!isSended)
					Toast.makeText(context, R.string.error, Toast.LENGTH_LONG)
							.show();
				else {
					Toast.makeText(context, R.string.message_sended,
							Toast.LENGTH_LONG).show();
					// Only the message is cleared, so name and email stay filled for the next
					// send.
					messageEdit.getText().clear();
					dialog.dismiss();
				}
			} else {
				Toast.makeText(context, R.string.check_inet, Toast.LENGTH_LONG)
						.show();
			}
			pd.dismiss();
		}

	}

	private boolean internetEnabled() {
		return netinfo != null && netinfo.isConnected()
				&& netinfo.isAvailable();
	}

	/**
	 * Null returns false; otherwise the whole string must match the platform's email pattern.
	 */
	public boolean isValidEmail(String target) {
		return target != null
				&& Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}

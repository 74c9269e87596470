/*
 * Builds the settings screen from stored preferences and writes the user's choices back when
 * saveSettings is called. getView inflates the layout, fills each spinner from a fixed array and
 * turns each stored number into a list position; saveSettings reverses that arithmetic. getView
 * must run first, because it sets the context, the preferences object and every widget field that
 * the listeners and saveSettings use. Changing the theme relaunches the main activity, and the
 * terms and policy labels open web pages.
 */
package com.privoria.justmusic.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.sharedpreferences.SharedHelper;
import com.privoria.justmusic.sharedpreferences.SharedPreferences;

public class SettingsDialog implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {
	/**
	 * Each array maps list position to value by a fixed step (64 for bitrate, 5 for count and
	 * seconds), so entries must stay evenly spaced from the first step or the load and save
	 * arithmetic gives wrong values.
	 */
	private String[] bitrates = { "64", "128", "192", "256", "320" };
	private String[] count = { "5", "10", "15", "20", "25", "30", "35", "40",
			"45", "50" };
	private String[] seconds = { "5", "10", "15", "20", "25", "30" };
	private Spinner bitrate;
	private Spinner recentlyCount;
	private Spinner theme;
	private Spinner songDuration;
	private Spinner showFirst;
	private CheckBox enableFilter;
	private CheckBox updates;
	private CheckBox rusEnabled;
	private Context context;
	private SharedPreferences sPrefs;

	/**
	 * Stores the context for later toasts and activity starts, and caches the preferences object
	 * that saveSettings writes to.
	 */
	public View getView(Context context) {
		this.context = context;
		final View v = View.inflate(context, R.layout.settings_dialog, null);
		theme = (Spinner) v.findViewById(R.id.theme);
		String[] themes = { context.getString(R.string.dark),
				context.getString(R.string.lite) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item, themes);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		theme.setAdapter(adapter);

		recentlyCount = (Spinner) v.findViewById(R.id.count);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item, count);
		adapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		recentlyCount.setAdapter(adapter1);

		bitrate = (Spinner) v.findViewById(R.id.bitrate);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item, bitrates);
		adapter2.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		bitrate.setAdapter(adapter2);

		sPrefs = SharedHelper.getSharedPreferences();

		// The theme is stored as the list index itself: 0 for dark and 1 for light, in the order
		// of the themes array.
		theme.setSelection(sPrefs.getTheme());
		// A stored count of 15 gives 15 / 5 - 1 = 2, the "15" entry.
		recentlyCount.setSelection((sPrefs.getRecentlyCount() / 5) - 1);
		// A stored bitrate of 192 gives 192 / 64 - 1 = 2, the "192" entry; the value must be a
		// multiple of 64 from 64 to 320 to land inside the five entries.
		bitrate.setSelection((sPrefs.getBitrate() / 64) - 1);

		enableFilter = (CheckBox) v.findViewById(R.id.enableFilter);
		enableFilter.setChecked(sPrefs.isBitrateEnabled());
		enableFilter.setOnCheckedChangeListener(this);

		// The bitrate spinner starts enabled only when the filter is on; onCheckedChanged keeps
		// the two in step afterwards.
		bitrate.setEnabled(sPrefs.isBitrateEnabled());

		updates = (CheckBox) v.findViewById(R.id.notifyUpdates);
		updates.setChecked(sPrefs.showUpdate());
		updates.setOnCheckedChangeListener(this);

		rusEnabled = (CheckBox) v.findViewById(R.id.showRus);
		rusEnabled.setChecked(sPrefs.isRussianEnabled());
		rusEnabled.setOnCheckedChangeListener(this);

		songDuration = (Spinner) v.findViewById(R.id.songDuration);
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item, seconds);
		adapter3.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		songDuration.setAdapter(adapter3);
		// A stored duration of 30 gives 30 / 5 - 1 = 5, the last entry of seconds.
		songDuration.setSelection((sPrefs.getSongDuration() / 5) - 1);

		showFirst = (Spinner) v.findViewById(R.id.showFirst);
		// Stored as a raw index: 0 for online, 1 for my music, 2 for Auto.
		String[] fragments = { context.getString(R.string.online),
				context.getString(R.string.my_music), "Auto" };
		ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item, fragments);
		adapter4.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		showFirst.setAdapter(adapter4);
		showFirst.setSelection(sPrefs.getShowFirst());

		TextView tv = (TextView) v.findViewById(R.id.policy);

		SpannableString content = new SpannableString(
				context.getString(R.string.policy_text));
		// The underline covers the whole string, so the label reads as a link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

		tv.setText(content);

		SpannableString content2 = new SpannableString(
				context.getString(R.string.terms_text));
		content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);

		tv = (TextView) v.findViewById(R.id.terms);
		tv.setText(content2);

		// Both labels share onClick, which tells them apart by view id.
		v.findViewById(R.id.terms).setOnClickListener(this);
		v.findViewById(R.id.policy).setOnClickListener(this);

		return v;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// The update and language checkboxes also use this listener but match no case; their state
		// is only read in saveSettings.
		switch (buttonView.getId()) {
		case R.id.enableFilter:
			bitrate.setEnabled(isChecked);
			if (isChecked)
				Toast.makeText(context, R.string.filterWarning,
						Toast.LENGTH_SHORT).show();
			break;
		}
	}

	public void saveSettings() {
		// Reverses the load step: position 2 gives (2 + 1) * 64 = 192.
		sPrefs.setBitrate((bitrate.getSelectedItemPosition() + 1) * 64);

		sPrefs.setRecentlyCount((recentlyCount.getSelectedItemPosition() + 1) * 5);

		sPrefs.setBitrateEnabled(enableFilter.isChecked());

		sPrefs.setRussianEnabled(rusEnabled.isChecked());

		sPrefs.setShowUpdate(updates.isChecked());

		sPrefs.setSongDuration((songDuration.getSelectedItemPosition() + 1) * 5);

		sPrefs.setShowFirst(showFirst.getSelectedItemPosition());

		// A theme change needs the main activity to be recreated from scratch
		if (sPrefs.getTheme() != theme.getSelectedItemPosition()) {
			// The new theme is written before the restart, so the relaunched activity reads it;
			// the clear-task and new-task flags drop the current back stack, so no screen keeps
			// the old theme.
			sPrefs.setTheme(theme.getSelectedItemPosition());
			Intent i = new Intent(context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}

	}

	@Override
	public void onClick(View v) {
		// Opens the page in whatever app handles a view intent for the address.
		switch (v.getId()) {
		case R.id.terms:
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://player-app.example/terms.php")));
			break;
		case R.id.policy:
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://player-app.example/privacyPolicy.php")));
			break;
		}
	}
}

/*
 * Shows the now-playing panel as a pager with the player at page 0 and the equalizer at page 1,
 * and handles the player's toolbar actions: sharing, track list, ringtone, details, tag editing
 * and jumps to album or artist. The pager, the panel listener and the page count are static, so
 * the static onBackPressed can move the pager or hide the panel without an instance. The adapter
 * sets the page count from whether the playback service exposes its audio effects. It also serves
 * as the pages' listener, routing their menu clicks to onItemClick, navigation clicks to
 * onBackPressed and playlist requests to the panel listener. The ringtone choice arrives in
 * onClick, which registers the current track with the media store before applying it.
 */
package com.privoria.justmusic.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.adapters.TrackListDialogAdapter;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.dialogs.SongDetailsDialog;
import com.privoria.justmusic.dialogs.TagEditorDialog;
import com.privoria.justmusic.interfaces.PlayerFragmentListener;
import com.privoria.justmusic.interfaces.TolbarClickListener;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import java.io.File;
import java.io.IOException;

public class PlayerScreenFragment extends BaseFragment implements
		AdapterView.OnItemSelectedListener, DialogInterface.OnClickListener {
	/**
	 * Static so onBackPressed can reach it; set by initPager and replaced each time the pager is
	 * rebuilt.
	 */
	private static ViewPager viewPager;
	private View view;
	private static PlayerFragmentListener listener;
	/**
	 * Page count read by the adapter: 1 shows only the player and 2 adds the equalizer; it stays 0
	 * until the first adapter is built.
	 */
	private static int size = 0;
	/**
	 * Request code for the contact picker started by the ringtone dialog's second choice.
	 */
	public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 737;

	public static void setListener(PlayerFragmentListener listener) {
		PlayerScreenFragment.listener = listener;
	}

	public static PlayerScreenFragment newInstance() {
		return new PlayerScreenFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	/**
	 * Searches the inflated layout, so it works only after onCreateView has run.
	 */
	public View findViewById(int id) {
		return view.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If inflating with the given inflater throws, the layout is inflated again from the
		// activity context.
		try {

			view = inflater.inflate(R.layout.music_activity, null);
		} catch (Exception e) {
			view = View.inflate(getActivity(), R.layout.music_activity, null);
		}

		initPager();
		// Theme 1 selects the alternate background; any other value uses the default. The same
		// test picks Dialog1 or Dialog for every dialog below.
		if (SharedHelper.getSharedPreferences().getTheme() == 1)
			view.setBackgroundColor(getResources().getColor(
					R.color.background11));
		else
			view.setBackgroundColor(getResources().getColor(
					R.color.background1));
		return view;

	}

	

	private void initPager() {
		viewPager = (ViewPager) findViewById(R.id.musicPager);
		// A new adapter recomputes size in its constructor, so calling this again is what adds the
		// equalizer page once the effects exist.
		viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));

	}

	/**
	 * The spinner position is used as the preset number: it is stored in preferences and applied
	 * to the service as a short.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		SharedHelper.getSharedPreferences().setEqualizerPreset(position);
		JustMusicApplication.getSevice().setPreset((short) position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	

	/**
	 * Handles the toolbar items of the child pages, returning true for those it handles and
	 * passing any other item to the standard handler.
	 */
	public boolean onItemClick(MenuItem item) {
		switch (item.getItemId()) {


		case R.id.share:

			AlertDialog.Builder builderSingle;
			if (SharedHelper.getSharedPreferences().getTheme() == 1)
				builderSingle = new AlertDialog.Builder(getActivity(),
						R.style.Dialog1);
			else
				builderSingle = new AlertDialog.Builder(getActivity(),
						R.style.Dialog);
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_list_item_1);
			arrayAdapter.add(getString(R.string.shareTrack));
			arrayAdapter.add(getString(R.string.sharePlayer));
			arrayAdapter.add(getString(R.string.copyName));
			builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The current song is read when an option is tapped, not when the dialog was
					// built; with no song nothing happens.
					Sound song = JustMusicApplication.getSevice()
							.getCurrentSound();
					if (song != null) {
						switch (which) {
						case 0:

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.putExtra(
									Intent.EXTRA_TEXT,
									getString(R.string.listen)
											+ " "
											+ song.getArtist()
											+ " - "
											+ song.getTitle()
											+ " "
											+ getString(R.string.inJsutMusic)
											+ "\n" + getString(R.string.market_link));
							intent.setType("text/plain");
							startActivity(Intent.createChooser(intent,
									getString(R.string.shareWith)));
							break;
						case 1:
							Intent i = new Intent(Intent.ACTION_SEND);
							i.putExtra(Intent.EXTRA_TEXT,
									getString(R.string.shareText) + "\n"
											+ getString(R.string.market_link));
							i.setType("text/plain");
							startActivity(Intent.createChooser(i,
									getString(R.string.shareWith)));
							break;
						case 2:
							ClipboardManager clipboard = (ClipboardManager) getActivity()
									.getSystemService(
											FragmentActivity.CLIPBOARD_SERVICE);
							// The clip text is "Artist - Title | Just Music - " followed by the
							// market link.
							ClipData clip = ClipData
									.newPlainText("label",
											song.getArtist()
													+ " - "
													+ song.getTitle()
													+ " | "
													+ "Just Music"
													+ " - "
													+ getString(R.string.market_link));
							clipboard.setPrimaryClip(clip);
							Toast.makeText(getActivity(), R.string.copied,
									Toast.LENGTH_SHORT).show();
							break;
						default:
							break;
						}
					}
				}
			});
			builderSingle.show();
			break;
		case R.id.player:
			// Shows the player page and rebuilds the options menu for it.
			viewPager.setCurrentItem(0);
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.trackList:
			AlertDialog.Builder trackList;
			if (SharedHelper.getSharedPreferences().getTheme() == 1)

				trackList = new AlertDialog.Builder(getActivity(),
						R.style.Dialog1);
			else
				trackList = new AlertDialog.Builder(getActivity(),
						R.style.Dialog);
			ArrayAdapter<String> tracklistAdapter = new TrackListDialogAdapter(

			getActivity());
			trackList.setAdapter(tracklistAdapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int position) {
					// Reapplies the current queue and then starts from the tapped position; an
					// IOException from init is only logged.
					JustMusicApplication.getSevice().setSounds(
							JustMusicApplication.getSevice().getSounds());
					JustMusicApplication.getSevice().setInitPosition(position);
					try {
						JustMusicApplication.getSevice().init();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});
			trackList.show();
			break;
		case R.id.equalizer:
			// A pager built before the service was bound has no equalizer page: build it again.
			if (size < 2) {
				initPager();
			}
			viewPager.setCurrentItem(1);
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.ringtone:
			AlertDialog.Builder ringtoneDialog;
			if (SharedHelper.getSharedPreferences().getTheme() == 1)
				ringtoneDialog = new AlertDialog.Builder(getActivity(),
						R.style.Dialog1);
			else
				ringtoneDialog = new AlertDialog.Builder(getActivity(),
						R.style.Dialog);
			ArrayAdapter<String> ringtoneAdapter = new ArrayAdapter<String>(

			getActivity(), android.R.layout.simple_list_item_1);
			ringtoneAdapter.add(getString(R.string.standartRingtone));
			ringtoneAdapter.add(getString(R.string.contactRingtone));
			ringtoneAdapter.add(getString(R.string.notificationRingtone));
			ringtoneAdapter.add(getString(R.string.alarmRingtone));
			// This fragment is the click listener, so the chosen index 0 to 3 reaches onClick
			// below.
			ringtoneDialog.setAdapter(ringtoneAdapter, this);
			ringtoneDialog.show();
			break;
		case R.id.details:
			try {
				AlertDialog.Builder songDetails;
				if (SharedHelper.getSharedPreferences().getTheme() == 1)
					songDetails = new AlertDialog.Builder(getActivity(),
							R.style.Dialog1);
				else
					songDetails = new AlertDialog.Builder(getActivity(),
							R.style.Dialog);
				// If the details view cannot be built, an error toast is shown instead.
				songDetails.setView(
						SongDetailsDialog.getView(getActivity())).setPositiveButton(
						"Ok", null).show();
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tagEditor:
			try {
				final TagEditorDialog editorDialog = new TagEditorDialog();
				AlertDialog.Builder dialog;
				if (SharedHelper.getSharedPreferences().getTheme() == 1)
					dialog = new AlertDialog.Builder(getActivity(),
							R.style.Dialog1);
				else
					dialog = new AlertDialog.Builder(getActivity(),
							R.style.Dialog);
				dialog.setView(editorDialog.getView(getActivity()))
						.setPositiveButton(R.string.save,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Edits are written only on the save button; cancel just
										// closes the dialog.
										editorDialog.save(getActivity());
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.toAlbum:

			// Puts the current album into a static field of the album fragment before hiding the
			// panel; with no current track the panel is still hidden.
			Sound sound = JustMusicApplication.getSevice().getCurrentSound();
			if (sound != null)
				ArtistAlbumFolderFragment.album = sound.getAlbum();
			listener.hidePanel();
			break;
		case R.id.toArtist:
			Sound sound1 = JustMusicApplication.getSevice().getCurrentSound();
			if (sound1 != null)
				ArtistAlbumFolderFragment.artist = sound1.getArtist();
			listener.hidePanel();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private class FragmentAdapter extends FragmentPagerAdapter 
			implements MediaPlayerFragment.OnDialogCreateListener,
			TolbarClickListener {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
			try {
				// The equalizer page needs all three effects; if the check throws, two pages are
				// shown anyway.
				if (JustMusicApplication.getSevice() != null
						&& JustMusicApplication.getSevice().getEqualizer() != null
						&& JustMusicApplication.getSevice().getBassBoost() != null
						&& JustMusicApplication.getSevice().getVirtualizer() != null)
					size = 2;
				else
					size = 1;
			} catch (Exception e) {
				size = 2;
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Position 1 is the equalizer; any other position gives the player, which takes this
			// adapter as both its dialog listener and its toolbar listener.
			switch (position) {
			case 1:

				return EqualizerFragment.newInstance(this);
			default:
				return MediaPlayerFragment.newInstance(this,
						this);
			}
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public int getItemPosition(Object object) {

			// Makes the pager recreate every page whenever the adapter's data set changes.
			return POSITION_NONE;
		}

		
		@Override
		public void addSongToPlaylist(Sound sound) {
			if (listener != null)
				listener.startDialog(sound);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {

			return onItemClick(item);
		}

		

		

		

		@Override
		public void onNavigationItemClick() {
			onBackPressed();

		}

	};

	/**
	 * Handles the ringtone dialog: 0 sets the phone ringtone, 1 picks a contact, 2 sets the
	 * notification sound and 3 sets the alarm; nothing happens without a current track. For
	 * example, choosing 2 for a track the media store already lists marks that row and sets its
	 * URI as the notification sound.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Sound track = JustMusicApplication.getSevice().getCurrentSound();
		if (which <= 3 && track != null) {
			File file = new File(track.getUrl());
			// The row marks the file as ringtone, notification and alarm at once, so one entry
			// serves every choice. A new row gets the app name as its artist.
			ContentValues marks = new ContentValues();
			marks.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			marks.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			marks.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, track.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.Audio.AudioColumns.ARTIST, getString(R.string.app_name));
 
			values.putAll(marks);
			// IS_MUSIC false reaches only a newly inserted row, since an existing row receives
			// only the marks.
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// Insert it into the database
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
					.getAbsolutePath());
			// A row the media store already has for this path keeps its song and is only marked,
			// so the track stays in the library and repeated use adds no duplicate entries.
			Uri newUri = null;
			Cursor row = getActivity().getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() }, null);
			if (row != null) {
				if (row.moveToFirst()) {
					newUri = ContentUris.withAppendedId(uri, row.getLong(0));
				}
				row.close();
			}
			if (newUri != null) {
				getActivity().getContentResolver().update(newUri, marks, null, null);
			} else {
				newUri = getActivity().getContentResolver().insert(uri, values);
			}
			// Each default setter catches any Throwable and reports it by toast; the contact
			// choice instead starts a picker whose result comes back with
			// CONTACT_CHOOSER_ACTIVITY_CODE.
			switch (which) {
			case 0:
				try {
					RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
							RingtoneManager.TYPE_RINGTONE, newUri);
					Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG)
							.show();
				} catch (Throwable t) {
					Toast.makeText(getActivity(), "Sorry... Error",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("vnd.android.cursor.dir/contact");
				startActivityForResult(intent, CONTACT_CHOOSER_ACTIVITY_CODE);
				break;
			case 2:
				try {
					RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
							RingtoneManager.TYPE_NOTIFICATION, newUri);
					Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG)
							.show();
				} catch (Throwable t) {
					Toast.makeText(getActivity(), "Sorry... Error",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				try {
					RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
							RingtoneManager.TYPE_ALARM, newUri);
					Toast.makeText(getActivity(), "Done", Toast.LENGTH_LONG)
							.show();
				} catch (Throwable t) {
					Toast.makeText(getActivity(), "Sorry... Error",
							Toast.LENGTH_LONG).show();
				}
				break;

			}
		}
	}

	/**
	 * With a search query, one press from the equalizer page both returns to the player page and
	 * hides the panel. Without a query, the first press returns to page 0 and only the next press
	 * hides the panel.
	 */
	public static void onBackPressed() {
		if (!TextUtils.isEmpty(SearchFragment.query)) {
			if (viewPager != null && viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);

			}
			if (listener != null) {
				listener.hidePanel();
			}
		} else {
			if (viewPager != null && viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);

			} else {

				if (listener != null) {
					listener.hidePanel();
				}
			}
		}
	}

}

/*
 * Lists the audio files stored on the device, or a two-line empty message when there are none. The
 * adapter is built once at view creation; player callbacks and visibility changes refresh it while
 * keeping the layout manager. songUpdated rebuilds the list from a fresh file scan. hided replaces
 * its contents with only the files whose parent folders are enabled in the saved folder settings.
 */
package com.privoria.justmusic.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.activities.MainActivity;
import com.privoria.justmusic.adapters.SongFilesAdapter;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.interfaces.MusicPlayerListener;
import com.privoria.justmusic.interfaces.OnAdapterClickListener;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SongsFragment extends BaseFragment implements MusicPlayerListener {

	private RecyclerView mRecyclerView;
	private SongFilesAdapter adapter;
	private OnAdapterClickListener listener;

	public SongsFragment() {
	}

	/**
	 * State passed through the constructor is lost on system recreation, which uses the empty
	 * constructor and leaves the listener null.
	 */
	@SuppressLint("ValidFragment")
	public SongsFragment(final OnAdapterClickListener listener) {
		this.listener = listener;
	}

	public static SongsFragment newInstance(
			final OnAdapterClickListener listener) {
		return new SongsFragment(listener);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.downloaded_fragment, null);

		String s = getString(R.string.myMusicEmpty);

		TextView noSongs = (TextView) view.findViewById(R.id.noSongs);
		// Only the first line is bold: for a first string of length 8 the span covers characters 0
		// to 8, and the newline and second line stay plain.
		SpannableString content = new SpannableString(s + "\n"
				+ getString(R.string.myMusicEmpty1));
		StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
		content.setSpan(boldSpan, 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noSongs.setText(content);

		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.downloadedRecyclerView);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(
				getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
		// When there are no files no adapter is created, so the refresh methods and hided do
		// nothing until songUpdated runs.
		if (sounds.size() == 0) {
			noSongs.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
		} else {
			noSongs.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
			adapter = new SongFilesAdapter(getActivity(), sounds, listener);
			mRecyclerView.setAdapter(adapter);
			// The multi-selection hint is offered only when a list is actually shown and the
			// preference says it is still the first time.
			if (SharedHelper.getSharedPreferences() != null
					&& SharedHelper.getSharedPreferences()
							.isMultiSelectHintShowedFisrtTime()
					&& getActivity() != null) {
				((MainActivity) getActivity()).showMultiSelectionHint();
			}
		}

		return view;
	}

	/**
	 * Keeps a sound only if the settings JSON maps its parent folder's name to true. With
	 * {"Music":true,"Podcasts":false}, a file in Music is kept, one in Podcasts is dropped, and
	 * one in a folder with no key is dropped too, because getBoolean throws. If the settings fail
	 * to parse, every sound is kept.
	 */
	private List<Sound> filterHiddenFolders(List<Sound> soundFiles) {
		List<Sound> list = new ArrayList<Sound>();
		JSONObject data = null;
		try {
			data = new JSONObject(SharedHelper.getSharedPreferences()
					.getShowFolders());
		} catch (Exception e) {

		}
		for (Sound sound : soundFiles) {
			try {
				if (data != null) {
					if (data.getBoolean(new File(sound.getUrl()).getParentFile()
							.getName())) {
						list.add(sound);
					}
				} else {
					list.add(sound);
				}
			} catch (Exception e) {

			}
		}
		return list;
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			JustMusicApplication.getSevice().setMusicPlayerListener(this);
			if (adapter != null) {
				RecyclerView.LayoutManager manager = mRecyclerView
						.getLayoutManager();
				adapter.notifyDataSetChanged();
				mRecyclerView.setLayoutManager(manager);
			}
		}
	}

	/**
	 * Rebuilds the adapter from the current files even if none existed before, and shows the list
	 * or the empty text to match. The existing layout manager is kept.
	 */
	public void songUpdated() {
		if (mRecyclerView != null) {
			RecyclerView.LayoutManager manager = mRecyclerView
					.getLayoutManager();
			List<Sound> sounds = MusicPlayerHelper.getSoundFiles();
			adapter = new SongFilesAdapter(getActivity(), sounds, listener);
			mRecyclerView.setAdapter(adapter);
			mRecyclerView.setLayoutManager(manager);
			mRecyclerView.setVisibility(sounds.size() == 0 ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.noSongs).setVisibility(sounds.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
			JustMusicApplication.getSevice().setMusicPlayerListener(this);
			if (adapter != null) {
				RecyclerView.LayoutManager manager = mRecyclerView
						.getLayoutManager();
				adapter.notifyDataSetChanged();
				mRecyclerView.setLayoutManager(manager);
			}
		}
	}

	@Override
	public void onTrackChanged() {
		if (getActivity() != null && adapter != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RecyclerView.LayoutManager manager = mRecyclerView
							.getLayoutManager();
					adapter.notifyDataSetChanged();
					mRecyclerView.setLayoutManager(manager);
				}
			});
		}
	}

	@Override
	public void onStateChanged() {
		if (getActivity() != null && adapter != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RecyclerView.LayoutManager manager = mRecyclerView
							.getLayoutManager();
					adapter.notifyDataSetChanged();
					mRecyclerView.setLayoutManager(manager);
				}
			});
		}
	}

	@Override
	public void prepare() {
	}

	/**
	 * Only this path applies the folder filter; onCreateView and songUpdated show every file.
	 */
	public void hided() {
		if (adapter != null) {
			List<Sound> sounds = filterHiddenFolders(MusicPlayerHelper.getSoundFiles());
			adapter.setSounds(sounds);
			adapter.notifyDataSetChanged();
		}
	}
}

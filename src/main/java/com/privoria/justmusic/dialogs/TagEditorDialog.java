/*
 * Edits the title, artist, album, year and track tags of the sound the playback service is
 * currently on. getView reads the file's existing tags into the text fields and remembers the
 * file; save must be called after it to write the edited values back. After writing, save updates
 * the stored sound record and notifies the service so the new title and artist show up.
 */
package com.privoria.justmusic.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.db.tables.Sound;
import com.privoria.justmusic.mediaplayer.MusicPlayerHelper;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class TagEditorDialog {

	private EditText title, album, artist, year, trackN;
	/**
	 * Set in getView and read by save, so save depends on getView having run first.
	 */
	private File src;

	public View getView(Context context) throws Exception {
		View v = View.inflate(context, R.layout.tag_editor_dialog, null);
		Sound sound = JustMusicApplication.getSevice().getCurrentSound();
		src = new File(sound.getUrl());

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(sound.getUrl());
		mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		String artistName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String albumName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String song_title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String track_number = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
		String yearString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

		title = (EditText) v.findViewById(R.id.title);
		artist = (EditText) v.findViewById(R.id.artist);
		album = (EditText) v.findViewById(R.id.album);
		year = (EditText) v.findViewById(R.id.year);
		trackN = (EditText) v.findViewById(R.id.trackN);

		// Tags that are missing or empty leave the field blank rather than filling it with "null".
		if (!TextUtils.isEmpty(song_title))
			title.setText(song_title);

		if (!TextUtils.isEmpty(artistName))
			artist.setText(artistName);

		if (!TextUtils.isEmpty(albumName))
			album.setText(albumName);

		if (!TextUtils.isEmpty(yearString))
			year.setText(yearString);

		if (!TextUtils.isEmpty(track_number))
			trackN.setText(track_number);

		mmr.release();

		// On versions before KITKAT_WATCH with the dark theme, the field text is forced to white.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
				&& SharedHelper.getSharedPreferences().getTheme() != 1) {
			title.setTextColor(Color.WHITE);
			artist.setTextColor(Color.WHITE);
			album.setTextColor(Color.WHITE);
			year.setTextColor(Color.WHITE);
			trackN.setTextColor(Color.WHITE);
		}

		return v;
	}

	/**
	 * The year is written even when it is empty, while the track field is only written when it has
	 * text.
	 */
	public void save(Context context) {
		String titleSong = title.getText().toString();
		String albumName = album.getText().toString();
		String artistName = artist.getText().toString();
		try {
			AudioFile audioFile = AudioFileIO.read(src);
			// Files without a tag get a default one created, so the fields below always have a tag
			// to write to.
			Tag tag = audioFile.getTagOrCreateAndSetDefault();
			tag.setField(FieldKey.ARTIST, artistName);
			tag.setField(FieldKey.TITLE, titleSong);
			tag.setField(FieldKey.ALBUM, albumName);
			tag.setField(FieldKey.YEAR, year.getText().toString());
			if (!TextUtils.isEmpty(trackN.getText().toString()))
				tag.setField(FieldKey.TRACK, trackN.getText().toString());
			// The record update and service notice come after the write, so a failed write skips
			// them and only shows the error toast.
			AudioFileIO.write(audioFile);
			// The stored record is matched by the file's absolute path and gets the album, title
			// and artist; the year and track are only written to the file.
			MusicPlayerHelper.soundUpdate(src.getAbsolutePath(), albumName,
					titleSong, artistName);
			JustMusicApplication.getSevice().metadataUpdated(titleSong,
					artistName);
		} catch (Exception e) {
			Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
}

/*
 * Fills a read-only details view for the sound the playback service is currently on. Title,
 * artist, album, path and duration come from the stored sound record. Track number and year come
 * from the file's tags through a metadata retriever. Bitrate, sample rate and channel count come
 * from the first track's media format. Both media readers are released in the finally block.
 */
package com.privoria.justmusic.dialogs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.db.tables.Sound;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SongDetailsDialog {

	private static final String DURATION_PATTERN = "mm:ss";

	/**
	 * A failure in the retriever's setDataSource is not caught here and reaches the caller through
	 * the throws clause.
	 */
	public static View getView(Context context) throws Exception {
		View v = View.inflate(context, R.layout.details_dialog, null);
		Sound sound = JustMusicApplication.getSevice().getCurrentSound();

		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(sound.getUrl());

		SimpleDateFormat sdf = new SimpleDateFormat(DURATION_PATTERN);
		// Using UTC keeps the local time zone offset out of the formatted duration: 245 seconds
		// becomes 245000 ms and shows as 04:05.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		((TextView) v.findViewById(R.id.path)).setText(sound.getUrl());
		((TextView) v.findViewById(R.id.title)).setText(sound.getTitle());
		((TextView) v.findViewById(R.id.artist)).setText(sound.getArtist());
		((TextView) v.findViewById(R.id.album)).setText(sound.getAlbum());
		((TextView) v.findViewById(R.id.duration)).setText(sdf.format(new Date(sound.getDuration() * 1000)));

		String track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);

		// If the tag is missing, the field keeps the text from the layout.
		if (!TextUtils.isEmpty(track))
			((TextView) v.findViewById(R.id.trackN)).setText(track);

		String year = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

		if (!TextUtils.isEmpty(year))
			((TextView) v.findViewById(R.id.year)).setText(year);

		MediaExtractor mex = new MediaExtractor();
		try {
			mex.setDataSource(sound.getUrl());
			// Only the first track is read, and the audio fields are taken from it.
			MediaFormat mf = mex.getTrackFormat(0);
			try {
				// Kept in its own try so that a format without a bitrate key leaves the bitrate
				// label unchanged but still fills sample rate and channels; 192000 bits per second
				// shows as "192 kbps".
				int bitRate = mf.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
				((TextView) v.findViewById(R.id.bitrate)).setText(Integer.toString(bitRate) + " kbps");
			} catch (Exception e) {
			}

			int sampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channelCount = mf
					.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			((TextView) v.findViewById(R.id.frequency)).setText(Integer
					.toString(sampleRate) + " Hz");
			((TextView) v.findViewById(R.id.channelCount)).setText(Integer
					.toString(channelCount));
		} catch (IOException e) {
			// An unreadable source is logged, and the view is still returned with the fields
			// filled so far.
			e.printStackTrace();
		} finally {
			mex.release();
			mmr.release();
		}

		return v;
	}
}

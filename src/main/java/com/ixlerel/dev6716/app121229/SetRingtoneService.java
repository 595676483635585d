/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the item, asset folder and sound type, then copyToSharedStorage writes the audio into the
 * matching public directory. addToMediaStore registers that file, and its content uri becomes the
 * system default for the type. Every request ends with exactly one local broadcast: RINGTONE_SET
 * on success, or ERROR when copying, registering or setting failed.
 */
package com.ixlerel.dev6716.app121229;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that copies a track (a bundled asset under the playlist's folder, or a remote
 * file) to shared storage, registers it with the media store and makes it the default ringtone,
 * notification sound or alarm sound. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.ixlerel.dev6716.app121229.SetRingtoneService.";

	/**
	 * An AudioItem parcelable; required, since its uri names both the source and the copy's file
	 * name.
	 */
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/**
	 * Asset folder that the item's relative uri lies under; null or empty means the asset root.
	 */
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	/**
	 * Set in onCreate, which runs before any onHandleIntent call.
	 */
	private LocalBroadcastManager broadcastManager;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays false unless every step succeeded, and picks which broadcast is sent.
		boolean set = false;
		try {
			File file = copyToSharedStorage(item, folder, type);
			Uri uri = addToMediaStore(file, item.title, type);
			// A null uri means the media store refused the row; that is reported as ERROR.
			if (uri != null) {
				// Writing the system default can throw SecurityException when the app may not
				// change system settings; it is caught below.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		// The default category is added so that receivers filtering on CATEGORY_DEFAULT also
		// match.
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Copies the track, under its own file name, into the public Ringtones, Notifications or
	 * Alarms directory, replacing an earlier copy.
	 */
	private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
		// Anything other than notification or alarm, including an unknown type value, goes to the
		// Ringtones directory.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// mkdirs runs only when the directory does not exist yet; the exception is thrown when it
		// is still missing after that.
		if (dir == null || !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("No shared storage directory " + directory);
		}
		// The copy is named after the uri's last segment: "sounds/bell.mp3" gives "bell.mp3", so
		// two tracks with the same file name overwrite each other.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		HttpURLConnection connection = null;
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		} else {
			// The cast assumes a non-asset uri is an http or https address.
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			in = connection.getInputStream();
		}
		// Both streams are closed by try-with-resources before the finally block disconnects the
		// connection; an asset copy has no connection.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return file;
	}

	/**
	 * Inserts the file into the media store as a sound of the given type, after removing the row
	 * of an earlier copy at the same path. Returns the new row's uri, or null when not inserted.
	 */
	private Uri addToMediaStore(File file, String title, int type) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// Guessed from the file extension; null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		// Exactly one of the three sound flags is true, matching the directory chosen in
		// copyToSharedStorage.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Deleting the old row first keeps a repeated copy to the same path from leaving two media
		// store rows.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		return getContentResolver().insert(contentUri, values);
	}
}

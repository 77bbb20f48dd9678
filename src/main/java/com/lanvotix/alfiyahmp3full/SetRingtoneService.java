/*
 * Each request is an intent whose extras, keyed under PREFIX, name the AudioItem, its asset folder
 * and the RingtoneManager type, and IntentService handles the requests one at a time on a worker
 * thread. onHandleIntent calls saveToMediaStore, which opens the data through openTrack before it
 * touches the MediaStore, and only then points the default sound of that type at the resulting
 * content URI. A failure in either step becomes the error broadcast.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset, the
 * downloaded copy of a URL, or the URL itself) is entered in the MediaStore in the shared
 * Ringtones, Notifications or Alarms folder with the matching flag, copied there and made the
 * default sound.
 * The outcome is broadcast locally as RINGTONE_SET or ERROR and shown in a toast.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Shared by the extra keys and the broadcast actions.
   */
  private static final String PREFIX = "com.lanvotix.alfiyahmp3full.SetRingtoneService.";
  // The cache file every section switches the cache service to; its map is in the registry.
  private static final String CACHE_FILENAME = "audio_cache.dat";

  /**
   * IntentService uses this name for its worker thread.
   */
  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing extra means ringtone. Any value other than alarm or notification also gets the
    // ringtone label, and later the Ringtones folder.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound :
        type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    Intent result;
    String message;
    try {
      Uri uri = saveToMediaStore(item, folder, type);
      // This runs only after the copy has finished, so a failed save leaves the current default
      // sound as it was.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent(PREFIX + "RINGTONE_SET");
      message = getString(R.string.ringtone_set, item.title, typeName);
    } catch (IOException | SecurityException e) {
      e.printStackTrace();
      result = new Intent(PREFIX + "ERROR");
      message = getString(R.string.unable_to_set_ringtone, typeName);
    }
    // Every category on an intent must appear in a receiver's filter, so receivers must list
    // CATEGORY_DEFAULT.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    final String toastText = message;
    // A toast needs a looper, and the worker thread has none, so the toast is posted to the main
    // thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Enters the track in the MediaStore in the shared folder of its sound type (Ringtones,
   * Notifications or Alarms), flagged for that type, and copies its data there. An entry made
   * earlier for the same file is updated and overwritten. The track is opened first, so one that
   * cannot be read leaves the MediaStore as it was.
   */
  private Uri saveToMediaStore(AudioItem item, String folder, int type) throws IOException {
    // The folder follows the same type mapping as the label in onHandleIntent.
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
        type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
        Environment.DIRECTORY_RINGTONES;
    // The file keeps the track's own name, e.g. "http://host/a/b.mp3" gives "b.mp3".
    String name = Uri.parse(item.uri).getLastPathSegment();
    // A URI with no path segment, such as a bare host, gives null, and the file is then named
    // after the title plus ".mp3".
    if (name == null || name.length() == 0) {
      name = item.title + ".mp3";
    }
    // The type is guessed from the extension alone. An unknown extension gives null, and
    // audio/mpeg is stored instead.
    String mimeType = URLConnection.guessContentTypeFromName(name);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    String selection;
    String[] selectionArgs;
    // From API level Q, the entry is placed by display name and relative path, e.g. "b.mp3" in
    // "Ringtones/". Before that, the absolute path in DATA names the file, and its folder is
    // created first. In each case the same values also serve to look up an earlier entry.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + '/');
      selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
      selectionArgs = new String[] { name, directory + '/' };
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      String path = new File(dir, name).getAbsolutePath();
      values.put(MediaStore.MediaColumns.DATA, path);
      selection = MediaStore.MediaColumns.DATA + "=?";
      selectionArgs = new String[] { path };
    }
    // The track is opened before any query or insert, so an unreadable track throws while the
    // MediaStore is unchanged. The outer finally closes it on every later path.
    InputStream in = openTrack(item, folder);
    try {
      ContentResolver resolver = getContentResolver();
      Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      Uri uri = null;
      Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
          selection, selectionArgs, null);
      if (cursor != null) {
        // Only the first matching row is reused, and it is updated in place rather than
        // duplicated.
        if (cursor.moveToFirst()) {
          uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
          resolver.update(uri, values, null, null);
        }
        cursor.close();
      }
      // With no earlier entry, or a null cursor, a new row is inserted. A null result from insert
      // ends in the IOException below.
      if (uri == null) {
        uri = resolver.insert(contentUri, values);
      }
      // Mode "wt" truncates, so an updated entry does not keep bytes from a longer older file.
      OutputStream out = uri != null ? resolver.openOutputStream(uri, "wt") : null;
      if (out == null) {
        throw new IOException("Unable to save " + name + " in " + directory);
      }
      try {
        byte[] buffer = new byte[8192];
        int count;
        // The copy runs in 8192-byte chunks until read returns -1 at the end of the stream.
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
      return uri;
    } finally {
      in.close();
    }
  }

  // The track's data: the asset, the downloaded copy of a URL, or the URL itself.
  private InputStream openTrack(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // Asset tracks lie in the playlist's folder, e.g. folder "a" and uri "b.mp3" give "a/b.mp3".
      return getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.uri : item.uri);
    }
    // A cached copy is used only when the map lists the URI and its file still exists on disk.
    // Otherwise the track falls through to the network.
    AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
    if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
      return new FileInputStream(cache.getFilePath(item.uri));
    }
    // A malformed URI throws MalformedURLException, which is an IOException and so ends in the
    // error broadcast.
    return new URL(item.uri).openStream();
  }
}

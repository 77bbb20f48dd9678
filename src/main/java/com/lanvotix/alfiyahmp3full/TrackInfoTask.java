/*
 * Subclasses implement doInBackground for one kind of source, and readTags and release serve the
 * subclasses that use a retriever. AsyncTask calls onPostExecute on the main thread with the value
 * doInBackground returned, so subclasses return empty() instead of throwing.
 */
package com.lanvotix.alfiyahmp3full;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the info of one track off the UI thread and hands it to the listener on the UI thread:
 * TrackMetadata.empty() when nothing could be read. A cancelled task does not call the listener.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
  interface Listener {
    void onTrackInfo(TrackMetadata metadata);
  }

  /**
   * The listener is held strongly until the task finishes.
   */
  private final Listener listener;

  TrackInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    listener.onTrackInfo(metadata);
  }

  /** The tags of the retriever's data source, empty() when it has none. */
  static TrackMetadata readTags(MediaMetadataRetriever retriever) {
    String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    // tag never returns null, so the joined text is empty only when all four tags are empty. A
    // year alone still yields a full TrackMetadata.
    if ((title + artist + album + year).length() == 0) {
      return TrackMetadata.empty();
    }
    // The title is not kept as a field; it only becomes the first line of the display text.
    return new TrackMetadata(title, artist, album, year);
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      // The IOException is logged and dropped, so cleanup in a finally block cannot replace the
      // task's result.
      retriever.release();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    // Trimming makes a tag that holds only whitespace count as empty.
    return value == null ? "" : value.trim();
  }
}

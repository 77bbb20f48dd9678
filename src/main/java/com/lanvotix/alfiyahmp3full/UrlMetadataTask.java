/*
 * Each run creates a fresh retriever, points it at the URL with no extra request headers, reads it
 * through readTags and releases it in finally.
 */
package com.lanvotix.alfiyahmp3full;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file on a web server. */
final class UrlMetadataTask extends TrackInfoTask<String> {
  UrlMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackMetadata doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // This overload lets the retriever fetch over the network. A failure comes back as a runtime
      // exception, such as IllegalArgumentException.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // The file could not be fetched or read.
      e.printStackTrace();
      return TrackMetadata.empty();
    } finally {
      release(retriever);
    }
  }
}

/*
 * In the background, points a MediaMetadataRetriever at the descriptor's byte range, passes it to
 * readTags, and falls back to TrackMetadata.empty() when reading throws.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file in the app's assets; closes the descriptor it is given. */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
  AssetMetadataTask(Listener listener) {
    super(listener);
  }

  @Override
  protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
    // Only the first descriptor passed to execute is read.
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // The retriever could not read the file.
      e.printStackTrace();
      return TrackMetadata.empty();
    } finally {
      // Runs on every path, including the successful return, so the retriever is released and the
      // descriptor closed even after a failed read.
      release(retriever);
      try {
        file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}

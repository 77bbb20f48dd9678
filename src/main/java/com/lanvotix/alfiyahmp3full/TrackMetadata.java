/*
 * One class holds both results: the status constructor fills the counters and leaves the tag
 * strings empty, while the tag constructor zeroes the counters and builds the display text from
 * the tags. Every field is final and set once. EMPTY comes from the tag constructor.
 */
package com.lanvotix.alfiyahmp3full;

/**
 * What a TrackInfoTask read: a SHOUTcast server's status (status, listeners, bitrate and the song
 * now playing) or a file's tags (artist, album, year). The shared empty() instance stands for
 * "nothing could be read" and is compared by identity.
 */
final class TrackMetadata {
  /**
   * A real source can produce an instance with the same zeros and empty strings, which is why
   * callers compare by identity.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "");

  final int status;
  final int currentListeners;
  final int uniqueListeners;
  final int peakListeners;
  final int maxListeners;
  final int bitrate;
  final String artist;
  final String album;
  final String year;
  private final String streamTitle;

  /** A server's status; the arguments are in the order of its 7.html page. */
  TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    // The fields are assigned by name, because the argument list puts currentListeners first and
    // status second, as the page does.
    this.status = status;
    this.currentListeners = currentListeners;
    this.uniqueListeners = uniqueListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
    this.artist = "";
    this.album = "";
    this.year = "";
    this.streamTitle = songTitle;
  }

  /** A file's tags; the text under the item title lists the non-empty ones, one a line. */
  TrackMetadata(String title, String artist, String album, String year) {
    this.status = 0;
    this.currentListeners = 0;
    this.uniqueListeners = 0;
    this.peakListeners = 0;
    this.maxListeners = 0;
    this.bitrate = 0;
    this.artist = artist;
    this.album = album;
    this.year = year;
    // Every tag must be non-null, because length() is called on each; readTags meets this through
    // tag().
    String lineSeparator = System.getProperty("line.separator");
    StringBuilder summary = new StringBuilder();
    for (String tag : new String[] {title, artist, album, year}) {
      if (tag.length() > 0) {
        // Separators go only between entries. For example, title "T", artist "", album "A" and
        // year "Y" give T, A and Y on three lines, and the empty artist is skipped.
        if (summary.length() > 0) {
          summary.append(lineSeparator);
        }
        summary.append(tag);
      }
    }
    this.streamTitle = summary.toString();
  }

  static TrackMetadata empty() {
    return EMPTY;
  }

  /** The text shown under the item title: a stream's current song, or a file's tags. */
  String getStreamTitle() {
    return streamTitle;
  }
}

/*
 * A plain Serializable record with public fields and no checks, so whatever a caller sets is
 * stored as is.
 */
package com.lanvotix.alfiyahmp3full;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a track's offline copy. fileName is the name of the
 * downloaded file inside the map's directory; AudioCacheMap.getFilePath turns it into a full path.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed so that Java serialization can read back entries written before, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheState state = CacheState.NONE;
    // True while the downloaded file can be played in place of the track's URI.
    public boolean available;
    /**
     * Empty rather than null on a fresh entry, including one from empty().
     */
    public String fileName = "";
    // The stored playback position of the track.
    public int progress;

    /**
     * A fresh entry with no state and no file, for lookups that find nothing.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

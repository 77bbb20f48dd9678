/*
 * Holds the download state of cached audio URIs and owns the files those entries name. Setters
 * create an entry on first use through item, under the map's own lock. File deletions, listener
 * calls and the copy taken from another map in merge run outside that lock. save and load move the
 * whole map through an app-private file, serialised by one static lock, and writeObject locks the
 * map while its entries are written.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.lanvotix.alfiyahmp3full.CacheItem.CacheState;
import com.lanvotix.alfiyahmp3full.FileDeleteTask.FileDeleteCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by file URI. Each entry names its downloaded file,
 * which lives in getDirectory(). The setters add an entry for a URI not yet in the map.
 *
 * The map is kept in an app-private file with Java serialisation (save, load); the listeners are
 * not written. Its methods are synchronized, because the service, CacheSyncTask and the saver
 * reach the same map from different threads.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Kept fixed so that files written by save stay readable by load as long as the serialised
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Saves and loads of any cache file run one at a time, so no file is read half written.
    private static final Object fileLock = new Object();

    public interface DeleteListener {
        void onDeleted(String fileUri, String filePath, boolean successful);
    }

    // Told about each file the map deletes because no entry refers to it any more.
    public transient DeleteListener deleteListener;
    // Told about every setState call.
    public transient PendingTask.Callback statusListener;

    /**
     * Entries by URI. A URI without an entry reads as CacheItem.empty(), CacheState.NONE or not
     * cached.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the URI's entry, adding a fresh CacheItem on first use. Callers hold the map's lock,
     * so the get and the put cannot interleave with another thread.
     */
    private CacheItem item(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    /**
     * Only the write is locked. The listener is read once into a local, so a concurrent change of
     * statusListener cannot null it between the check and the call.
     */
    public void setState(String fileUri, CacheState state) {
        synchronized (this) {
            item(fileUri).state = state;
        }
        // The listener is called outside the lock, so it may call back into the map.
        PendingTask.Callback listener = statusListener;
        if (listener != null) listener.onStatusChanged(fileUri, state);
    }

    public synchronized void setAvailable(String fileUri, boolean available) {
        item(fileUri).available = available;
    }

    public synchronized void setProgress(String fileUri, int progress) {
        item(fileUri).progress = progress;
    }

    /**
     * Stores the name of the entry's file. A different file the entry named before is deleted.
     */
    public void setPath(String fileUri, String fileName) {
        String oldPath = null;
        synchronized (this) {
            CacheItem item = item(fileUri);
            // The old path is looked up before fileName is overwritten, because getFilePath reads
            // the entry. For example, an entry naming a.mp3 that is set to b.mp3 deletes
            // getDirectory()/a.mp3. Setting a.mp3 again deletes nothing, and neither does an entry
            // that had no name.
            if (item.fileName != null && item.fileName.length() > 0 && !item.fileName.equals(fileName)) {
                oldPath = getFilePath(fileUri);
            }
            item.fileName = fileName;
        }
        if (oldPath != null) deleteFile(fileUri, oldPath);
    }

    /**
     * The entry for the URI, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String fileUri) {
        // The stored CacheItem itself is returned, not a copy, so changes a caller makes to it
        // land in the map without its lock.
        CacheItem item = items.get(fileUri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String fileUri) {
        return items.containsKey(fileUri);
    }

    /**
     * True when the URI has a downloaded file that is available.
     */
    public synchronized boolean isCached(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null && item.available;
    }

    public synchronized CacheState getState(String fileUri) {
        CacheItem item = items.get(fileUri);
        return (item != null) ? item.state : CacheState.NONE;
    }

    /**
     * The full path of a file in the cache directory. A URI in the map gives its entry's file;
     * any other argument is taken as a stored file name (CacheItem.fileName). The answer is ""
     * for an entry without a file.
     */
    public synchronized String getFilePath(String fileUri) {
        CacheItem item = items.get(fileUri);
        // A URI that is not in the map is used as the name itself. For example,
        // getFilePath("x.mp3") gives getDirectory() + "/x.mp3" when "x.mp3" is no key.
        String fileName = (item != null) ? item.fileName : fileUri;
        if (fileName == null || fileName.length() <= 0) return "";
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The folder of the downloaded files: the app's own folder on the shared storage, which
     * needs no storage permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanvotix.alfiyahmp3full/files/audio_cache").getPath();
    }

    /**
     * A new file name for a download of the URI, made from the URI's hash and the time, with the
     * URI's file extension.
     */
    public String newPath(String fileUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri);
        // Returns only a file name, with no directory. For a URI ending in song.mp3 it gives the
        // hex hash of the whole URI, an underscore, the hex clock in ms and ".mp3". The time part
        // keeps two downloads of one URI apart.
        String fileName = Integer.toHexString(fileUri.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis());
        return (extension != null && extension.length() > 0) ? fileName + "." + extension : fileName;
    }

    /**
     * Folds the entries of other into this map. An entry of other replaces this map's entry for
     * the same URI, unless only this map's entry has an available file. A file of a replaced entry
     * that the new entry does not name is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // other's entries are copied under other's lock, which is released before this map's lock
        // is taken. No thread holds both locks, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }

        Map<String, String> droppedPaths = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                String fileUri = entry.getKey();
                CacheItem otherItem = entry.getValue();
                CacheItem item = items.get(fileUri);
                if (item != null) {
                    // For example, this map's entry is available with a.mp3 and other's entry is
                    // not, so this map's entry is kept. When both or neither are available,
                    // other's entry wins, and if it names b.mp3, a.mp3 is queued for deletion.
                    if (item.available && !otherItem.available) continue;
                    if (item.fileName != null && item.fileName.length() > 0 && !item.fileName.equals(otherItem.fileName)) {
                        // Read before the put below, while the URI still maps to this map's own
                        // entry, so the old file's path is what gets recorded.
                        droppedPaths.put(fileUri, getFilePath(fileUri));
                    }
                }
                // other's CacheItem object is put in as it is, so afterwards both maps hold the
                // same entry object.
                items.put(fileUri, otherItem);
            }
        }

        for (Map.Entry<String, String> entry : droppedPaths.entrySet()) {
            deleteFile(entry.getKey(), entry.getValue());
        }
    }

    private void deleteFile(final String fileUri, final String filePath) {
        // A file that is already gone is skipped, so deleteListener hears nothing about it.
        if (!new File(filePath).exists()) return;
        new FileDeleteTask(new FileDeleteCallback() {
            @Override
            public final void onDeleted(boolean successful) {
                // The listener is read when the task reports back, so the listener set at that
                // moment is told, not the one set when the delete started.
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleted(fileUri, filePath, successful);
            }
        }).execute(filePath);
    }

    /**
     * Writes the map to the app-private file filename.
     */
    public void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's earlier content. The locks are taken in a fixed order:
        // fileLock first, then the map's own lock inside writeObject.
        synchronized (fileLock) {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeObject(this);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Reads a map from the app-private file filename. A missing file throws
     * FileNotFoundException. The map comes without listeners.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        synchronized (fileLock) {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
                    context.openFileInput(filename)));
            try {
                return (AudioCacheMap) in.readObject();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Serialisation hook. Holding the map's lock while the fields are written keeps the setters
     * and merge from changing items in the middle of the write.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}

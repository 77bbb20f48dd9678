/*
 * Keeps an ordered track list with a cursor, currentIndex, which advance and previous move
 * according to repeatMode and shuffleMode. A playlist comes from one of three places:
 * PlaylistBuilder on the main thread, PlaylistExpander on a worker thread, or PlaylistLoader from
 * a JSON file written earlier by its save. The first two turn parallel resource arrays into
 * AudioItems through createItems. toJson and fromJson carry every field, including the cursor and
 * savedPosition, so a saved list resumes at the same track and position. The expander and the
 * loader keep a volatile state, so another thread can cancel them while they run.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, and the repeat and shuffle modes that decide
 * which track comes next.
 *
 * A playlist is known by its id (the owning activity's class name) and its title (the key the
 * activity gives it, e.g. "Audio227558/playlist_682093_673461_227558"). The key is also the
 * playlist's folder: asset tracks are read from that folder of the app's assets.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum ExpansionMode {
		MANUAL, AUTOMATIC
	}

	/**
	 * Why the playlist moves on: MANUAL is the user's "next", COMPLETED is the end of the current
	 * track. Only a completed track is repeated by RepeatMode.ONE_TRACK.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/** Picks shuffled tracks; shared by all playlists. */
	private static Random random;

	public String id;
	public String title;
	/**
	 * Starts equal to title in the constructor; fromJson overwrites it with the stored value.
	 */
	public String folder;
	public String author;
	public String description;
	public String category;
	public String artwork;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public ExpansionMode expansionMode = ExpansionMode.MANUAL;
	/** Playback position (ms) within the current track, carried over when a list is swapped. */
	public int savedPosition;

	/**
	 * Kept as given by the constructor, and no method here adds or removes tracks.
	 */
	private final List<AudioItem> items;
	/**
	 * Is -1 only when the list was empty at construction; setCurrentIndex, advance and previous
	 * only ever store a valid index.
	 */
	private int currentIndex;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = title;
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Makes sure the shared random generator used for shuffling exists.
	 */
	static void prepare() {
		// Created on first use; after that one Random serves every playlist.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when the track arrays hold a track that is not an asset (a URL or a stream). Such a
	 * playlist is kept in a file and can be refreshed; an asset-only one is built straight from
	 * the arrays.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Stops at the shorter array. A non-asset type with an empty file name does not count, so
		// a blank row keeps the list asset-only.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) != AudioItem.Type.ASSET && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		// An index out of range, including -1 for an empty list, gives null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes the track at index the current one; an index outside the list is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps an empty list's cursor from matching a caller's -1 "no track" value.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The index of this very item object, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares references, so an equal but separate AudioItem is not found; indexOfUri
			// matches by value.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first track with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so indexOfUri(null) finds the first
			// track with no uri.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. A completed track is played again in ONE_TRACK mode; SHUFFLE picks
	 * another track at random; otherwise the following track, wrapping to the first in ALL_TRACKS
	 * mode.
	 *
	 * @return false when there is no next track (the end of the list with repeat OFF or ONE_TRACK,
	 *         or an empty list); the current track is then left as it was
	 */
	public boolean advance(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// A MANUAL reason skips this, so the user's next still moves on in ONE_TRACK mode.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Shuffle always returns true, whatever repeatMode is. A one-track list takes the
		// sequential path instead: it wraps to itself with ALL_TRACKS and otherwise returns false.
		if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
			prepare();
			if (currentIndex < 0) {
				currentIndex = random.nextInt(count);
			} else {
				// a random track other than the current one
				int next = random.nextInt(count - 1);
				// For example, with count 5 and current 2, nextInt(4) gives 0 to 3 and moves 2 and
				// 3 up to 3 and 4, so each other track is equally likely and 2 is never picked.
				currentIndex = next >= currentIndex ? next + 1 : next;
			}
			return true;
		}
		int next = currentIndex + 1;
		// For example, with 3 tracks at index 2, next is 3: it wraps to 0 with ALL_TRACKS and
		// otherwise the call returns false.
		if (next >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/**
	 * Moves to the previous track, wrapping to the last in ALL_TRACKS mode.
	 *
	 * @return false when there is no previous track; the current track is then left as it was
	 */
	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// Shuffle is not used here, so previous in SHUFFLE mode steps back in list order, not to
		// the track played before.
		int prev = currentIndex - 1;
		if (prev < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			prev = count - 1;
		}
		currentIndex = prev;
		return true;
	}

	/**
	 * True only for this very playlist object. A different object, even one holding the same
	 * tracks, may have another current track, so it does not match.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * True when the other playlist is the same list: the same id and title, whatever its tracks
	 * and current track (a list stays the same list when it is reloaded or expanded). False for
	 * null.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
	}

	/**
	 * The modes are written by name and each track through AudioItem.toJson; fromJson reads the
	 * same keys. Null fields such as author are left out, since JSONObject.put removes a key given
	 * null.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("folder", folder);
		json.put("author", author);
		json.put("description", description);
		json.put("category", category);
		json.put("artwork", artwork);
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("expansionMode", expansionMode.name());
		json.put("currentIndex", currentIndex);
		json.put("savedPosition", savedPosition);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(item.toJson());
		}
		json.put("tracks", tracks);
		return json;
	}

	/**
	 * Only tracks is required and throws JSONException when missing; every other key falls back to
	 * a default. A mode name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static Playlist fromJson(JSONObject json) throws JSONException {
		List<AudioItem> items = new ArrayList<AudioItem>();
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		}
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
		playlist.folder = json.optString("folder", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.category = json.optString("category", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		playlist.expansionMode = ExpansionMode.valueOf(json.optString("expansionMode", ExpansionMode.MANUAL.name()));
		// An index outside the loaded list is ignored, leaving the constructor's 0, or -1 when
		// there are no tracks.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		playlist.savedPosition = json.optInt("savedPosition", 0);
		return playlist;
	}

	static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		// The files array sets the track count. Shorter arrays give empty titles and descriptions
		// and a null type; for example, with 3 files and 2 titles the third title is "".
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "",
					AudioItem.Type.fromString(i < types.length ? types[i] : null)));
		}
		return items;
	}

	/**
	 * Builds a playlist on the main thread, either empty (a template for the playlist manager to
	 * expand) or with the tracks of the section's resource arrays.
	 */
	public static class PlaylistBuilder {
		/** The playlist's title and folder, e.g. "Audio227558/playlist_682093_673461_227558". */
		public String key;
		/** The playlist's id: the class name of the activity that owns it. */
		public String ownerClassName;
		public ExpansionMode expansionMode = ExpansionMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		/** Takes the tracks from the four resource arrays; returns this builder. */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			items = createItems(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
			return this;
		}

		public Playlist build() {
			// Copies the items, so changing the builder later does not alter a playlist it has
			// already built.
			Playlist playlist = new Playlist(ownerClassName, key, new ArrayList<AudioItem>(items));
			playlist.expansionMode = expansionMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Builds the full playlist from the section's track arrays on the playlist manager's worker
	 * thread. cancel() may be called from another thread; a cancelled expander builds nothing.
	 */
	public static class PlaylistExpander {
		private enum State {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		private final String id;
		private final String title;
		public String author;
		public String description;
		public String category;
		public String artwork;
		private volatile State state = State.PENDING;
		private List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The first addTracks moves PENDING to RUNNING. After a cancel or a build, further
			// tracks are ignored.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			if (state == State.RUNNING) {
				items.addAll(createItems(files, titles, descriptions, types));
			}
			return this;
		}

		/** Returns the expanded playlist, or null when cancelled. */
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			// The expander's own list is handed over without a copy; because build sets FINISHED,
			// addTracks no longer changes it.
			Playlist playlist = new Playlist(id, title, items);
			playlist.author = author;
			playlist.description = description;
			playlist.category = category;
			playlist.artwork = artwork;
			state = State.FINISHED;
			return playlist;
		}

		public void cancel() {
			// The volatile state makes a cancel from another thread visible to the next addTracks
			// or build; a playlist already returned by build is not affected.
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's private files. The state
	 * may be set to CANCELLED from another thread while a file is read.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file read by load() was last modified (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		/** A loader for load() and read(). */
		public PlaylistLoader() {
		}

		/** A writer of the given playlist, for save(). */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the named file. A file that is not valid JSON leaves the loader FAILED; a missing
		 * file throws FileNotFoundException.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader cancelled before load starts reads nothing and stays CANCELLED.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			// Kept so the file's modification time can be read after a successful read.
			File file = context.getFileStreamPath(filename);
			String text;
			try {
				FileInputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					// The state check lets a cancel stop the copy between 8 KB chunks; the text
					// read so far is then dropped below.
					while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
						out.write(buffer, 0, count);
					}
					text = out.toString("UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// A cancel made during the failed read is not overwritten by FAILED; the exception
				// is rethrown either way.
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.FAILED;
				}
				throw e;
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			timestamp = file.lastModified();
			try {
				// Only the JSON parse happens here. Turning it into a Playlist waits for read(),
				// which can still fail and set FAILED.
				json = new JSONObject(text);
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		/** The playlist read by load(), or null when nothing was read. */
		public Playlist read(Context context) {
			if (json == null) {
				return null;
			}
			try {
				return fromJson(json);
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
				return null;
			}
		}

		/** Writes the playlist given to the constructor to the named file. */
		public void save(Context context, String filename) throws IOException {
			// save does not check for a cancel: it sets RUNNING and writes anyway, and
			// MODE_PRIVATE replaces any existing file of that name.
			state = LoaderState.RUNNING;
			try {
				byte[] bytes = playlist.toJson().toString().getBytes("UTF-8");
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// The JSONException is wrapped, so callers handle a single exception type.
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}

/*
 * Describes a playlist track and converts it to and from its two stored forms. Type decides
 * whether AudioService opens the track from the assets and whether the cache can supply it.
 * matches and areSame compare tracks by uri alone, so two items with different titles but the same
 * uri count as one track. toJson and fromJson use lower-case type strings, while the Parcel form
 * uses the enum constant's name.
 */
package com.lanvotix.alfiyahmp3full;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. It goes into intents and saved state as a Parcelable, and into the
 * playlist file as JSON.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names, in lower case, are the strings the
	 * AudioNNNNNN_track_types arrays hold: "asset", "url" and "stream".
	 */
	public enum Type {
		/** A file packed in the app's assets, under the playlist folder. */
		ASSET,
		/** A file on a web server; it can be downloaded for offline use. */
		URL,
		/** A live stream; it has no end and cannot be downloaded. */
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Reads a track type string; anything other than "url" or "stream" is an asset. */
		static Type fromString(String name) {
			// Case is ignored, so "URL" and "Url" both give URL. A null or unknown string falls
			// through to ASSET.
			if ("stream".equalsIgnoreCase(name)) {
				return STREAM;
			}
			if ("url".equalsIgnoreCase(name)) {
				return URL;
			}
			return ASSET;
		}

		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * An item that stands for "no track": it matches no track of a playlist.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	/**
	 * True when both are the same object, or both are set and name the same track. Two nulls are
	 * the same; a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// For example, areSame(null, null) is true by the first test, and areSame(null, x) is
		// false because a is null.
		return a == b || (a != null && a.matches(b));
	}

	/**
	 * True when the other item names the same track, that is the same uri; false for null.
	 */
	public boolean matches(AudioItem other) {
		// TextUtils.equals treats two null uris as equal.
		return other != null && (other == this || TextUtils.equals(uri, other.uri));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** True for tracks on the web (a URL or a stream): their uri is a link worth sharing. */
	public boolean isRemote() {
		return type != Type.ASSET;
	}

	/** True for tracks that can be downloaded to the cache for offline use. */
	public boolean isDownloadable() {
		return type == Type.URL;
	}

	/**
	 * JSONObject.put with a null value removes the key, so an unset album, artist or year is left
	 * out of the JSON.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("uri", uri);
		json.put("title", title);
		json.put("description", description);
		json.put("album", album);
		json.put("artist", artist);
		json.put("year", year);
		json.put("type", type.toString());
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		AudioItem item = new AudioItem(json.optString("uri", ""), json.optString("title", ""),
				json.optString("description", ""), Type.fromString(json.optString("type")));
		// Missing keys come back as null here, which restores the unset fields. uri, title and
		// description default to empty strings instead.
		item.album = json.optString("album", null);
		item.artist = json.optString("artist", null);
		item.year = json.optString("year", null);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads take uri, title and
			// description in the order writeToParcel wrote them. The reads below must keep that
			// order too.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			// The Parcel carries the constant's name, for example "URL", which valueOf needs
			// exactly as written. fromString is not used here.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

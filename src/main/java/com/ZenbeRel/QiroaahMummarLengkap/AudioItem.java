package com.ZenbeRel.QiroaahMummarLengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a bundled asset's path (relative to the playlist folder), a
 * remote file's URL or a live stream's URL, as its type says. It travels in intents and saved
 * state as a Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track the track_types arrays name.
	 */
	public enum Type {
		FILE("file"), URL("url"), STREAM("stream");

		public final String typeName;

		Type(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * An unknown or missing name is taken from the uri: a remote address is a URL file, anything
		 * else a bundled file.
		 */
		public static Type fromName(String name, String uri) {
			for (Type type : values()) {
				if (type.typeName.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return isRemoteUri(uri) ? URL : FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		type = Type.valueOf(in.readString());
	}

	/**
	 * The item that stands for no track: it matches no item, itself included.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	static boolean isRemoteUri(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Two items are the same track when both have the same uri and type.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri) && a.type == b.type;
	}

	public boolean matches(AudioItem other) {
		return areSame(this, other);
	}

	/**
	 * A bundled file, opened from the app's assets.
	 */
	public boolean isAsset() {
		return type == Type.FILE && !isRemote();
	}

	public boolean isRemote() {
		return isRemoteUri(uri);
	}

	/**
	 * A remote file that the audio cache can download; live streams have no end to download.
	 */
	public boolean isCacheable() {
		return type == Type.URL && isRemote();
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
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

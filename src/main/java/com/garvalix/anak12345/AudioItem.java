/*
 * Value object for one track, with a Source enum that maps the track-type words to kinds of audio.
 * Matching between items uses source, uri and title (isSameItem, areSame), never the metadata
 * fields, and the shared empty() item stands for no track. The parcel form carries every field in
 * a fixed order, with the source written by enum name and allowed to be null.
 */
package com.garvalix.anak12345;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an audio file shipped in the assets, a file on the device, a remote
 * audio file or a live stream (see {@link Source}; the track-type vocabulary of the resource
 * arrays is written down at the top of {@link Playlist}). Items are parcelled into intents and
 * saved in the playlist file.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track's audio comes from. The code is the track-type word of the *_track_types
	 * arrays and of the saved playlist file.
	 */
	public enum Source {
		/** A file in the app's assets; uri is the asset path (under the playlist's folder). */
		ASSET("asset"),
		/** A file on the device; uri is its absolute path. */
		FILE("file"),
		/** A remote audio file (http or https); it can be streamed or downloaded. */
		URL("url"),
		/** A live stream (http); it is only streamed, and its server has a status page. */
		STREAM("stream");

		/**
		 * The word as it appears in resources and files; fromCode compares against it ignoring
		 * case.
		 */
		public final String code;

		Source(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Returns the source named by a track-type word, or null for a word that names no track
		 * (an expandable type, or an unknown word).
		 */
		public static Source fromCode(String code) {
			for (Source source : values()) {
				// equalsIgnoreCase returns false for null, so fromCode(null) gives null; e.g.
				// "Stream" or "STREAM" both give STREAM.
				if (source.code.equalsIgnoreCase(code)) {
					return source;
				}
			}
			return null;
		}
	}

	/**
	 * An asset source with empty uri, title and description; its metadata fields stay null and its
	 * duration 0.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String title;
	public String description;
	/** Asset path, file path or http(s) URL, depending on source. */
	public String uri;
	/**
	 * Null only when a parcel carried no source; isLiveStream guards against that, and the other
	 * is* tests simply return false.
	 */
	public Source source;
	/** Artist or author. */
	public String artist;
	/** Album, or the podcast the episode belongs to. */
	public String album;
	/** Publication date as given by the feed (RFC 822 in RSS); see DateParser. */
	public String pubDate;
	/** Length in seconds; 0 when unknown. */
	public int duration;
	/** MIME type of the audio, when the feed gives one. */
	public String mimeType;

	/**
	 * Only the four core fields are set here; artist, album, pubDate and mimeType start as null
	 * and duration as 0.
	 */
	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * The shared item that stands for "no track"; it matches no real item. Callers compare it by
	 * reference.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe form of isSameItem: two nulls are the same, a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			// Here a == b is true only when both are null.
			return a == b;
		}
		return a.isSameItem(b);
	}

	/**
	 * True when other is the same track: same source, uri and title.
	 */
	public boolean isSameItem(AudioItem other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		// Metadata such as artist or duration is ignored, so two copies of a track with different
		// tags still match; equal counts two null fields as equal.
		return source == other.source && equal(uri, other.uri) && equal(title, other.title);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isLocalFile() {
		return source == Source.FILE;
	}

	/**
	 * True for a remote audio file or live stream.
	 */
	public boolean isRemote() {
		return source == Source.URL || source == Source.STREAM;
	}

	public boolean isLiveStream() {
		return source != null && source.isLiveStream();
	}

	/**
	 * Whether the uri means something outside the app and is worth sharing: only web addresses
	 * are.
	 */
	public boolean shouldShareUri() {
		// An empty uri is not shared even for a remote item.
		return isRemote() && uri != null && uri.length() > 0;
	}

	/**
	 * Two nulls count as equal; a null and a string do not.
	 */
	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel field for field; title comes first even though the
		// constructor takes uri first.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		// The enum name, or null for no source, which createFromParcel turns back into a null
		// source.
		out.writeString(source != null ? source.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(pubDate);
		out.writeInt(duration);
		out.writeString(mimeType);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String description = in.readString();
			String uri = in.readString();
			String source = in.readString();
			// Read into locals first because the constructor takes uri, title, description and
			// source, an order different from the parcel's.
			AudioItem item = new AudioItem(uri, title, description, source != null ? Source.valueOf(source) : null);
			item.artist = in.readString();
			item.album = in.readString();
			item.pubDate = in.readString();
			item.duration = in.readInt();
			item.mimeType = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

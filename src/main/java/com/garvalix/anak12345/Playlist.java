/*
 * Models a list of tracks with a current index and moves through it by the repeat, shuffle and
 * advance modes. PlaylistExpander gathers tracks from parallel resource arrays, fetching and
 * parsing RSS, M3U and PLS sources over HTTP, and build turns them into a Playlist with a
 * read-only track list. next, previous and shuffle change the current index under the playlist's
 * own lock, in list order or in a drawn permutation. PlaylistLoader writes a built playlist to a
 * JSON file and reads it back into a new Playlist. Each builder has a volatile flag that another
 * thread can set to cancel it.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The tracks of one audio or podcast screen, with the current track, the repeat and shuffle
 * modes and the play order.
 *
 * <p>A screen builds its playlist from four string arrays of equal length: *_track_files,
 * *_track_titles, *_track_descriptions and *_track_types. Each entry's type is one of these
 * words:
 * <ul>
 * <li>{@code asset}: a file in the app's assets; the file entry is the asset path
 * (e.g. audio/tone1.wav), read under {@link #folder} when that is set.</li>
 * <li>{@code file}: a file on the device; the entry is its absolute path.</li>
 * <li>{@code url}: a remote audio file (http or https), streamed or downloaded.</li>
 * <li>{@code stream}: a live stream (http), only streamed; its server answers a status page
 * (see DownloadResult).</li>
 * <li>{@code rss}: a podcast feed (RSS 2.0); it becomes one {@code url} track per feed item
 * that has an enclosure.</li>
 * <li>{@code m3u}: a remote M3U playlist; it becomes one track per entry (a {@code stream}
 * where the entry's length is -1, else a {@code url}).</li>
 * <li>{@code pls}: a remote PLS playlist; handled like {@code m3u}.</li>
 * </ul>
 * The first four become tracks as they are ({@link AudioItem.Source}). The last three need
 * fetching: {@link #isExpandable} is true for a list that holds one, and
 * {@link PlaylistExpander} fetches and parses them on the calling thread (the playlist
 * manager's worker thread). The managers save the result with {@link PlaylistLoader}.
 *
 * <p>Indexes are positions in the track list as the resources give it. With shuffle on, next
 * and previous follow a shuffled play order instead.
 */
public class Playlist {

	private static final String TAG = "Playlist";

	/**
	 * OFF stops after the last track; ONE_TRACK replays only when a track ends on its own;
	 * ALL_TRACKS wraps around in both directions.
	 */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * SHUFFLE makes next and previous follow the drawn order instead of list order.
	 */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Why the current track moves on: MANUAL when the user asks for it, AUTOMATIC when a track
	 * ends. As a playlist's {@link #advanceMode} it says whether tracks follow one another by
	 * themselves (AUTOMATIC, a music list) or play one at a time (MANUAL, podcast episodes).
	 */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	/** The track types that need fetching; see the class comment. */
	private static final List<String> EXPANDABLE_TYPES = Arrays.asList("rss", "m3u", "pls");

	/** Shared by all playlists for shuffling. */
	private static Random random;

	/** Identifies the list, e.g. "Audio178259/playlist_...": the screen name, a slash, a name. */
	public String playlistId;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String category;
	public String language;
	/** The web page of the podcast or playlist, when its source gives one. */
	public String baseUrl;
	/** The feed or playlist URL the tracks were expanded from. */
	public String sourceUrl;
	/** Asset folder that asset track paths are relative to; null or "" for the assets root. */
	public String folder;
	/** Class name of the screen that plays this list. */
	public String className;
	/**
	 * A part of the class names of this list's screens: the screen name that starts the
	 * playlist id (e.g. "Podcast30642"). Never null; lists that lose className on the way
	 * (expanded by a manager) are still recognised by it.
	 */
	public String classNameFragment;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	/** The player's state for this list, copied from the audio service by the screens. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * Read and written under the object's lock; -1 only for an empty list, because setCurrentIndex
	 * rejects -1.
	 */
	private int currentIndex;
	/** Play order with shuffle on: a permutation of the track indexes, drawn by shuffle. */
	private int[] order;
	/**
	 * False while order still holds list order; set once shuffle has drawn an order.
	 */
	private boolean shuffled;

	Playlist(String playlistId, List<AudioItem> items) {
		this.playlistId = playlistId;
		// The list is copied and made read-only, so later changes to the builder's list never
		// reach the playlist and index lookups need no lock.
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		this.currentIndex = items.isEmpty() ? -1 : 0;
		// Starts as 0..n-1; hasSameOrder compares this array, so two unshuffled lists of the same
		// size count as having the same order.
		this.order = sequentialOrder();
	}

	/**
	 * Sets classNameFragment from the playlist id and class name. Called once the fields are set.
	 */
	private void complete() {
		String fragment = null;
		if (playlistId != null && playlistId.length() > 0) {
			// Example: "Podcast30642/playlist_main" has its slash at 12 and gives "Podcast30642".
			// An id without a slash, or with the slash first (slash 0), is used whole.
			int slash = playlistId.indexOf('/');
			fragment = slash > 0 ? playlistId.substring(0, slash) : playlistId;
		}
		// "null" is in no class name, so a list without id or class name matches no screen.
		classNameFragment = fragment != null ? fragment : String.valueOf(className);
	}

	/**
	 * Makes sure the state shared by all playlists (the random source for shuffling) is there.
	 * The screens call it before comparing their list with the audio service's.
	 */
	public static synchronized void checkInstances() {
		// The static synchronized lock keeps two threads from each creating a Random.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when the types array holds a type that needs fetching (rss, m3u, pls) for a
	 * non-empty entry of the files array.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		// Bounded by the shorter array, so a type without a matching file entry is ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (isExpandableType(types[i]) && files[i] != null && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	static boolean isExpandableType(String type) {
		// Trimmed and lower-cased, so " RSS " counts as rss.
		return type != null && EXPANDABLE_TYPES.contains(type.trim().toLowerCase());
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Returns the track at index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		// Not synchronized: the track list never changes after construction.
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** Returns the uri of the track at index, or null for an index out of range. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when the list is empty. */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves the current index as it is. */
	public synchronized void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public synchronized boolean isCurrentIndex(int index) {
		// The -1 test keeps an empty list, whose current index is -1, from calling -1 current.
		return index != -1 && index == currentIndex;
	}

	/** Returns the current track, or null when there is none. */
	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of the first track that isSameItem item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first track with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			String itemUri = items.get(i).uri;
			if (itemUri != null && itemUri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when other is the same list: the same playlist id, whatever its tracks and state.
	 * Lists without an id match only themselves. Null matches nothing.
	 */
	public boolean matches(Playlist other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		return playlistId != null && playlistId.equals(other.playlistId);
	}

	/**
	 * Moves to the next track and returns its index, or -1 when playback should stop there
	 * (the current index then stays).
	 * <ul>
	 * <li>AUTOMATIC (a track ended): ONE_TRACK repeats the current track; a list that advances
	 * MANUAL stops unless repeat is ALL_TRACKS; otherwise the next track in play order, and
	 * after the last one the first again only with ALL_TRACKS.</li>
	 * <li>MANUAL (the user): the next track in play order whatever the repeat mode; after the
	 * last one the first again with ALL_TRACKS, else -1.</li>
	 * </ul>
	 * With nothing current, the first track in play order is next.
	 */
	public synchronized int next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return -1;
		}
		if (currentIndex == -1) {
			currentIndex = playOrder()[0];
			return currentIndex;
		}
		if (mode == AdvanceMode.AUTOMATIC) {
			// ONE_TRACK returns the same index without moving, so the caller restarts that track.
			if (repeatMode == RepeatMode.ONE_TRACK) {
				return currentIndex;
			}
			// A MANUAL-advance list, such as one built from a feed, stops after each episode ends;
			// ALL_TRACKS overrides that.
			if (advanceMode == AdvanceMode.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
		}
		int[] playOrder = playOrder();
		// Example: list order of 4 tracks with current 3 gives position 4, past the end, so -1
		// unless ALL_TRACKS, which wraps to track 0. With the shuffled order [2,0,3,1] and current
		// 3, position 3 gives track 1.
		int position = positionOf(playOrder, currentIndex) + 1;
		if (position >= playOrder.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = playOrder[position];
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order and returns its index. Before the first track
	 * it wraps to the last with ALL_TRACKS and otherwise stays on the first. -1 only for an empty
	 * list.
	 */
	public synchronized int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int[] playOrder = playOrder();
		if (currentIndex == -1) {
			currentIndex = playOrder[0];
			return currentIndex;
		}
		int position = positionOf(playOrder, currentIndex) - 1;
		if (position < 0) {
			// Example: order [2,0,3,1] with current 2 gives position -1; ALL_TRACKS wraps to track
			// 1, otherwise position 0 keeps track 2.
			position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.length - 1 : 0;
		}
		currentIndex = playOrder[position];
		return currentIndex;
	}

	/**
	 * Draws a new play order for shuffle mode. The current track comes first, so shuffling while
	 * a track plays does not replay it. The order is used while shuffleMode is SHUFFLE; a list
	 * switched to SHUFFLE through the field draws one when it first needs it.
	 */
	public synchronized void shuffle() {
		checkInstances();
		int[] shuffled = sequentialOrder();
		// Fisher–Yates: each step swaps slot i with a random slot j in 0..i, so every permutation
		// is equally likely.
		for (int i = shuffled.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = shuffled[i];
			shuffled[i] = shuffled[j];
			shuffled[j] = swap;
		}
		if (currentIndex != -1) {
			// Swaps the current track into slot 0 instead of shifting the rest, so the other slots
			// keep their drawn places.
			int position = positionOf(shuffled, currentIndex);
			shuffled[position] = shuffled[0];
			shuffled[0] = currentIndex;
		}
		order = shuffled;
		// The field, not the local array: marks the order as drawn so playOrder does not draw
		// again. Switching back to SEQUENTIAL keeps this order for the next time SHUFFLE is on.
		this.shuffled = true;
	}

	/** True when other has the same shuffled play order as this list. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		// Compares the arrays element by element.
		return Arrays.equals(order, other.order);
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Called from next and previous with the lock held; shuffle locks the same object, so
			// the nested call just takes the lock again.
			if (!shuffled) {
				shuffle();
			}
			return order;
		}
		// A new array on every call when shuffle is off.
		return sequentialOrder();
	}

	/** The track indexes in list order: 0, 1, 2 ... */
	private int[] sequentialOrder() {
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	private static int positionOf(int[] playOrder, int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		// An index that is absent falls back to position 0, which makes next go to position 1 and
		// previous to -1.
		return 0;
	}

	/**
	 * Builds playlists. A screen configures one with fields and fromResources and calls build on
	 * the main thread when its list needs no fetching. A playlist manager configures one with
	 * the fields of the current list, hands it the resource arrays with expand, which fetches
	 * and parses the rss, m3u and pls entries on the manager's worker thread, and calls build.
	 * cancel, from any thread, stops a running expansion; build then returns null.
	 */
	public static class PlaylistExpander {
		/**
		 * state only moves forward: PENDING, then RUNNING at the first expand, then DONE at build.
		 */
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;
		/**
		 * A fetch that times out throws an IOException, which fails the whole expansion.
		 */
		private static final int CONNECT_TIMEOUT_MILLIS = 15000;
		private static final int READ_TIMEOUT_MILLIS = 30000;

		public String playlistId;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String category;
		public String language;
		public String baseUrl;
		public String sourceUrl;
		public String folder;
		public String className;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;

		/**
		 * Collects tracks across all expand calls; build copies them into the playlist.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile because cancel runs on another thread while expand runs on the worker;
		 * connection holds the fetch in progress so that cancel can disconnect it.
		 */
		private volatile int state = PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		/**
		 * Read and written only on the expanding thread.
		 */
		private boolean failed;

		/**
		 * An expander for a screen; the screen sets playlistId and the modes.
		 */
		public PlaylistExpander(Context context) {
		}

		/**
		 * An expander for a playlist manager, starting from the id and title of the current list.
		 */
		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/**
		 * Reads the four string arrays and adds their entries as with expand. Used for lists that
		 * need no fetching, so it does not touch the network then.
		 */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			// All four arrays go to expand; when none of the types is rss, m3u or pls, only local
			// and remote track entries are added and nothing is fetched.
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per entry of the parallel arrays, in order. asset, file, url and stream
		 * entries become tracks as they are; rss, m3u and pls entries are fetched and parsed here,
		 * on the calling thread, into their tracks. An entry of an unknown type is skipped. A fetch
		 * that fails makes build return null; after cancel the remaining entries are skipped.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == PENDING) {
				state = RUNNING;
			}
			try {
				// The loop is bounded by the files array, stops after a cancel or the first failed
				// fetch, and leaves the remaining entries unread.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					String file = files[i];
					String entryTitle = entry(titles, i);
					String entryDescription = entry(descriptions, i);
					// Lower-cased so that "RSS" and "rss" are treated alike; a missing type reads
					// as "".
					String type = entry(trackTypes, i).trim().toLowerCase();
					if (file == null || file.length() == 0) {
						continue;
					}
					if (isExpandableType(type)) {
						try {
							if ("rss".equals(type)) {
								expandFeed(file);
							} else {
								expandPlaylistFile(file, type, entryDescription);
							}
						} catch (IOException | XmlPullParserException | RuntimeException e) {
							// After cancel, the disconnect makes the fetch throw; that is
							// expected, so it is neither logged nor counted as failed, and build
							// still returns null because cancelled is set.
							if (!cancelled) {
								Log.w(TAG, "Cannot expand " + file, e);
								failed = true;
							}
						}
					} else {
						AudioItem.Source source = AudioItem.Source.fromCode(type);
						if (source != null) {
							items.add(new AudioItem(file, entryTitle, entryDescription, source));
						} else {
							Log.w(TAG, "Unknown track type \"" + type + "\" for " + file);
						}
					}
				}
			} finally {
				// Cleared on every exit, so a later cancel does not disconnect a finished fetch.
				connection = null;
			}
			return this;
		}

		/**
		 * Returns the playlist, or null when an expansion failed or was cancelled.
		 */
		public Playlist build() {
			// DONE is set even when null is returned.
			state = DONE;
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist(playlistId, items);
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.language = language;
			playlist.baseUrl = baseUrl;
			playlist.sourceUrl = sourceUrl;
			playlist.folder = folder;
			playlist.className = className;
			// A mode a caller set to null falls back to the default.
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.advanceMode = advanceMode != null ? advanceMode : AdvanceMode.AUTOMATIC;
			// Must run after playlistId and className are set, because it derives
			// classNameFragment from them.
			playlist.complete();
			return playlist;
		}

		/** Stops a running or later expansion; an open connection is closed at once. */
		public void cancel() {
			cancelled = true;
			// Read once into a local, because the worker can clear the field between the null test
			// and disconnect.
			HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** True from the first expand until build. */
		public boolean isRunning() {
			return state == RUNNING;
		}

		/** True until expand or build is first called. */
		public boolean isPending() {
			return state == PENDING;
		}

		private static String entry(String[] array, int index) {
			// A missing array, a short array and a null entry all read as "".
			return array != null && index < array.length && array[index] != null ? array[index] : "";
		}

		/**
		 * Adds the items of an RSS 2.0 feed that have an enclosure. The channel's title,
		 * description, author, image, language, category and link fill the fields not set yet.
		 * The list then advances MANUAL: episodes play one at a time.
		 */
		private void expandFeed(String feedUrl) throws IOException, XmlPullParserException {
			InputStream in = open(feedUrl);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces on, getNamespace gives the namespace URI of itunes: elements and
				// "" for plain ones, which the tests below rely on.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(in, null);
				List<AudioItem> feedItems = new ArrayList<AudioItem>();
				String channelTitle = null;
				String channelDescription = null;
				String channelAuthor = null;
				String channelImage = null;
				String channelLanguage = null;
				String channelCategory = null;
				String channelLink = null;
				boolean sawChannel = false;
				AudioItem item = null;
				boolean inImage = false;
				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (cancelled) {
						throw new InterruptedIOException("Expansion cancelled");
					}
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						// Any namespace URI that contains "itunes" counts as the itunes namespace.
						boolean itunes = parser.getNamespace().contains("itunes");
						if ("channel".equals(name)) {
							sawChannel = true;
						} else if ("item".equals(name)) {
							// A non-null item means the parser is inside an <item>; item tags are
							// matched before channel tags, so an episode's title never replaces
							// the channel title.
							item = new AudioItem(null, "", "", AudioItem.Source.URL);
						} else if ("image".equals(name) && !itunes) {
							inImage = true;
						} else if (item != null) {
							if ("enclosure".equals(name)) {
								item.uri = parser.getAttributeValue(null, "url");
								item.mimeType = parser.getAttributeValue(null, "type");
							} else if ("title".equals(name) && !itunes) {
								// text calls nextText, which leaves the parser on the element's
								// end tag.
								item.title = text(parser);
							} else if ("description".equals(name)) {
								item.description = text(parser);
							} else if ("summary".equals(name) && itunes) {
								String summary = text(parser);
								// itunes:summary fills only an empty description; a <description>
								// that comes later replaces it.
								if (item.description.length() == 0) {
									item.description = summary;
								}
							} else if ("pubDate".equals(name)) {
								item.pubDate = text(parser);
							} else if ("author".equals(name)) {
								// itunes:author always wins; a plain author only fills an empty
								// artist.
								if (itunes || item.artist == null) {
									item.artist = text(parser);
								}
							} else if ("duration".equals(name) && itunes) {
								item.duration = parseDuration(text(parser));
							}
						} else if (inImage) {
							if ("url".equals(name)) {
								channelImage = text(parser);
							}
						} else if ("title".equals(name) && !itunes) {
							channelTitle = text(parser);
						} else if ("description".equals(name)) {
							channelDescription = text(parser);
						} else if ("author".equals(name) && itunes) {
							channelAuthor = text(parser);
						} else if ("managingEditor".equals(name) && channelAuthor == null) {
							channelAuthor = text(parser);
						} else if ("image".equals(name) && itunes && channelImage == null) {
							channelImage = parser.getAttributeValue(null, "href");
						} else if ("language".equals(name)) {
							channelLanguage = text(parser);
						} else if ("category".equals(name) && channelCategory == null) {
							// itunes:category holds its name in the text attribute; only the first
							// category counts.
							channelCategory = itunes ? parser.getAttributeValue(null, "text") : text(parser);
						} else if ("link".equals(name) && !itunes && parser.getNamespace().length() == 0) {
							channelLink = text(parser);
						}
					} else if (event == XmlPullParser.END_TAG) {
						String name = parser.getName();
						if ("item".equals(name) && item != null) {
							// Items without an enclosure URL are dropped, since there is nothing
							// to play.
							if (item.uri != null && item.uri.length() > 0) {
								feedItems.add(item);
							}
							item = null;
						} else if ("image".equals(name)) {
							inImage = false;
						}
					}
					event = parser.next();
				}
				// A document without a <channel> element is rejected, which fails the whole
				// expansion.
				if (!sawChannel) {
					throw new IOException("Not an RSS feed: " + feedUrl);
				}
				for (AudioItem feedItem : feedItems) {
					// Every episode takes the channel title as its album; the channel author only
					// fills an episode without an author.
					feedItem.album = channelTitle;
					if (feedItem.artist == null) {
						feedItem.artist = channelAuthor;
					}
				}
				items.addAll(feedItems);
				// Fields set by the caller or by an earlier entry win; only null fields are
				// filled.
				if (title == null) {
					title = channelTitle;
				}
				if (description == null) {
					description = channelDescription;
				}
				if (author == null) {
					author = channelAuthor;
				}
				if (imageUrl == null) {
					imageUrl = channelImage;
				}
				if (language == null) {
					language = channelLanguage;
				}
				if (category == null) {
					category = channelCategory;
				}
				if (baseUrl == null) {
					baseUrl = channelLink;
				}
				if (sourceUrl == null) {
					sourceUrl = feedUrl;
				}
				// One feed makes the whole list advance MANUAL, whatever the other entries are.
				advanceMode = AdvanceMode.MANUAL;
			} finally {
				in.close();
			}
		}

		/**
		 * Adds the entries of an M3U or PLS playlist. An entry whose length is -1 is a live
		 * stream, any other a remote file; relative entries are resolved against the playlist's
		 * URL.
		 */
		private void expandPlaylistFile(String playlistUrl, String type, String entryDescription) throws IOException {
			List<String> lines = new ArrayList<String>();
			InputStream in = open(playlistUrl);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Checked for each line, so a cancel stops a long read early.
					if (cancelled) {
						throw new InterruptedIOException("Expansion cancelled");
					}
					lines.add(line.trim());
				}
			} finally {
				in.close();
			}
			// The base for relative entries: "song.mp3" resolves into the same directory as the
			// playlist file.
			URL base = new URL(playlistUrl);
			List<AudioItem> entries = "pls".equals(type) ? parsePls(lines, base) : parseM3u(lines, base);
			for (AudioItem entry : entries) {
				// Every entry takes the resource entry's description in place of the "" that
				// playlistEntry gives it.
				entry.description = entryDescription;
			}
			items.addAll(entries);
			if (sourceUrl == null) {
				sourceUrl = playlistUrl;
			}
		}

		private static List<AudioItem> parseM3u(List<String> lines, URL base) throws IOException {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			int length = 0;
			String entryTitle = null;
			for (String line : lines) {
				if (line.length() == 0) {
					continue;
				}
				// Example: "#EXTINF:-1,Radio" gives length -1 and title "Radio", so the next
				// location line becomes a STREAM track; "#EXTINF:215,Song" gives a URL track of
				// 215 seconds.
				if (line.startsWith("#EXTINF:")) {
					String info = line.substring("#EXTINF:".length());
					int comma = info.indexOf(',');
					length = (int) parseLong(comma >= 0 ? info.substring(0, comma) : info);
					entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
				} else if (!line.startsWith("#")) {
					entries.add(playlistEntry(base, line, entryTitle, length));
					length = 0;
					entryTitle = null;
				}
			}
			return entries;
		}

		private static List<AudioItem> parsePls(List<String> lines, URL base) throws IOException {
			SortedMap<Integer, String> files = new TreeMap<Integer, String>();
			Map<Integer, String> titles = new HashMap<Integer, String>();
			Map<Integer, Integer> lengths = new HashMap<Integer, Integer>();
			for (String line : lines) {
				int equals = line.indexOf('=');
				// Skips lines without '=' or starting with it, such as the "[playlist]" header.
				if (equals <= 0) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase();
				String value = line.substring(equals + 1).trim();
				// Keys match by prefix after lower-casing: "File3" gives index 3; a suffix that is
				// not a number gives index 0. Other keys, such as "Version", are ignored.
				if (key.startsWith("file")) {
					files.put((int) parseLong(key.substring(4)), value);
				} else if (key.startsWith("title")) {
					titles.put((int) parseLong(key.substring(5)), value);
				} else if (key.startsWith("length")) {
					lengths.put((int) parseLong(key.substring(6)), (int) parseLong(value));
				}
			}
			List<AudioItem> entries = new ArrayList<AudioItem>();
			// The TreeMap gives ascending index order whatever order the lines came in; a repeated
			// index keeps the last value.
			for (Map.Entry<Integer, String> file : files.entrySet()) {
				if (file.getValue().length() > 0) {
					Integer length = lengths.get(file.getKey());
					// A missing length counts as 0, which makes a URL track.
					entries.add(playlistEntry(base, file.getValue(), titles.get(file.getKey()), length != null ? length : 0));
				}
			}
			return entries;
		}

		private static AudioItem playlistEntry(URL base, String location, String entryTitle, int length) throws IOException {
			// An absolute location replaces the base; a malformed one throws
			// MalformedURLException, an IOException, and fails the expansion.
			String uri = new URL(base, location).toString();
			// Without a title the location itself is shown.
			AudioItem entry = new AudioItem(uri, entryTitle != null && entryTitle.length() > 0 ? entryTitle : location, "",
					length == -1 ? AudioItem.Source.STREAM : AudioItem.Source.URL);
			// A stream's -1 length is stored as duration 0.
			entry.duration = Math.max(length, 0);
			return entry;
		}

		/**
		 * Opens an http(s) GET; cancel closes it. Anything but 200 OK is an IOException.
		 */
		private InputStream open(String url) throws IOException {
			if (cancelled) {
				throw new InterruptedIOException("Expansion cancelled");
			}
			// For a URL that is not http or https the cast throws ClassCastException, which expand
			// catches as a RuntimeException.
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			http.setReadTimeout(READ_TIMEOUT_MILLIS);
			http.setInstanceFollowRedirects(true);
			// Published before the second test, so a cancel that ran after the first test but
			// before this assignment is still seen.
			connection = http;
			if (cancelled) {
				http.disconnect();
				throw new InterruptedIOException("Expansion cancelled");
			}
			// getResponseCode sends the request; a disconnect from cancel makes it throw.
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				http.disconnect();
				throw new IOException("HTTP " + code + " for " + url);
			}
			return http.getInputStream();
		}

		private static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
			String text = parser.nextText();
			return text != null ? text.trim() : "";
		}

		private static long parseLong(String text) {
			try {
				// Anything unparseable counts as 0, so bad numbers in a feed or playlist never
				// throw.
				return Long.parseLong(text.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** itunes:duration is seconds, MM:SS or HH:MM:SS. */
		static int parseDuration(String text) {
			int seconds = 0;
			// Example: "1:02:03" gives ((1×60)+2)×60+3 = 3723 and "90" gives 90; a part that is
			// not a number counts as 0.
			for (String part : text.split(":")) {
				seconds = seconds * 60 + (int) parseLong(part);
			}
			return seconds;
		}
	}

	/**
	 * Saves and loads a playlist as JSON in the app's files directory (getFilesDir()), stamped
	 * with the time it was saved, which the managers compare with their maximum age. Set mode to
	 * CANCELLED from another thread to cancel a load or save.
	 */
	public static class PlaylistLoader {

		public enum LoaderMode {
			IDLE, LOADING, SAVING, FAILED, CANCELLED
		}

		/**
		 * volatile so that a CANCELLED set from another thread is seen; load and save never
		 * overwrite CANCELLED.
		 */
		public volatile LoaderMode mode = LoaderMode.IDLE;
		/** When the loaded playlist was saved, in milliseconds since the epoch. */
		public long lastModified;

		private Playlist playlist;

		/** A loader for load. */
		public PlaylistLoader() {
		}

		/** A loader for save. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return mode == LoaderMode.LOADING;
		}

		public boolean isSaving() {
			return mode == LoaderMode.SAVING;
		}

		public boolean isCancelled() {
			return mode == LoaderMode.CANCELLED;
		}

		/** True when the file was read but held no playlist. */
		public boolean hasFailed() {
			return mode == LoaderMode.FAILED;
		}

		/**
		 * Reads filename from the files directory. A missing file throws FileNotFoundException, a
		 * file name with a path in it or a read error IOException; a file that is not a saved
		 * playlist leaves hasFailed true.
		 */
		public void load(Context context, String filename) throws IOException {
			// The name is checked before anything else, so a bad name throws even for a cancelled
			// loader.
			File file = file(context, filename);
			// A loader cancelled beforehand reads nothing and keeps a null playlist.
			if (isCancelled()) {
				return;
			}
			mode = LoaderMode.LOADING;
			String json;
			try {
				InputStream in = new FileInputStream(file);
				try {
					json = readAll(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				if (!isCancelled()) {
					mode = LoaderMode.IDLE;
				}
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject root = new JSONObject(json);
				Playlist loaded = fromJson(root);
				lastModified = root.optLong("timestamp", file.lastModified());
				// A cancel that arrives while parsing discards the result.
				if (!isCancelled()) {
					playlist = loaded;
					mode = LoaderMode.IDLE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				Log.w(TAG, "Not a saved playlist: " + file, e);
				if (!isCancelled()) {
					mode = LoaderMode.FAILED;
				}
			}
		}

		/**
		 * Returns the playlist that load read, or null when none was read.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist to filename in the files directory, stamped with the current time.
		 * The file is replaced only once it is fully written; a cancel before that throws
		 * InterruptedIOException and leaves the old file.
		 */
		public void save(Context context, String filename) throws IOException {
			File file = file(context, filename);
			if (playlist == null) {
				throw new IOException("No playlist to save");
			}
			mode = LoaderMode.SAVING;
			byte[] data;
			try {
				// The current time goes in as the timestamp that load reads back into
				// lastModified.
				data = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException("Cannot write playlist", e);
			}
			// Written to a sibling ".tmp" file and then renamed over the target, so a reader never
			// sees a partly written file.
			File temp = new File(file.getPath() + ".tmp");
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				// Checked after writing but before the rename, so a cancel leaves the old file in
				// place.
				if (isCancelled()) {
					throw new InterruptedIOException("Save cancelled");
				}
				// renameTo reports failure by returning false, not by throwing.
				if (!temp.renameTo(file)) {
					throw new IOException("Cannot write " + file);
				}
			} catch (IOException e) {
				// The temp file is removed on every failure, a cancel included.
				temp.delete();
				if (!isCancelled()) {
					mode = LoaderMode.IDLE;
				}
				throw e;
			}
			if (!isCancelled()) {
				mode = LoaderMode.IDLE;
			}
		}

		private static File file(Context context, String filename) throws IOException {
			// Rejects names with a separator and "." or "..", so the file always sits directly in
			// getFilesDir.
			if (filename == null || filename.length() == 0 || filename.contains(File.separator)
					|| ".".equals(filename) || "..".equals(filename)) {
				throw new IOException("Bad playlist file name: " + filename);
			}
			return new File(context.getFilesDir(), filename);
		}

		/** The whole stream as UTF-8 text. */
		static String readAll(InputStream in) throws IOException {
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
			return text.toString();
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject root = new JSONObject();
			// With org.json, putting a null value leaves the key out, so null fields are absent
			// from the file and string reads them back as null.
			root.put("timestamp", timestamp);
			root.put("playlistId", playlist.playlistId);
			root.put("title", playlist.title);
			root.put("description", playlist.description);
			root.put("author", playlist.author);
			root.put("imageUrl", playlist.imageUrl);
			root.put("category", playlist.category);
			root.put("language", playlist.language);
			root.put("baseUrl", playlist.baseUrl);
			root.put("sourceUrl", playlist.sourceUrl);
			root.put("folder", playlist.folder);
			root.put("className", playlist.className);
			// Saved by enum name and read back with valueOf, so renaming a constant makes older
			// files fail to load.
			root.put("repeatMode", playlist.repeatMode.name());
			root.put("shuffleMode", playlist.shuffleMode.name());
			root.put("advanceMode", playlist.advanceMode.name());
			root.put("currentIndex", playlist.getCurrentIndex());
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				JSONObject track = new JSONObject();
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("uri", item.uri);
				track.put("type", item.source.code);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("pubDate", item.pubDate);
				track.put("duration", item.duration);
				track.put("mimeType", item.mimeType);
				tracks.put(track);
			}
			root.put("tracks", tracks);
			return root;
		}

		private static Playlist fromJson(JSONObject root) throws JSONException {
			JSONArray tracks = root.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// getString throws JSONException for a missing type, and an unknown type code
				// throws one too, so load sets FAILED.
				AudioItem.Source source = AudioItem.Source.fromCode(track.getString("type"));
				if (source == null) {
					throw new JSONException("Unknown track type " + track.getString("type"));
				}
				AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"), string(track, "description"), source);
				item.artist = string(track, "artist");
				item.album = string(track, "album");
				item.pubDate = string(track, "pubDate");
				// A missing duration reads as 0.
				item.duration = track.optInt("duration");
				item.mimeType = string(track, "mimeType");
				items.add(item);
			}
			Playlist playlist = new Playlist(string(root, "playlistId"), items);
			playlist.title = string(root, "title");
			playlist.description = string(root, "description");
			playlist.author = string(root, "author");
			playlist.imageUrl = string(root, "imageUrl");
			playlist.category = string(root, "category");
			playlist.language = string(root, "language");
			playlist.baseUrl = string(root, "baseUrl");
			playlist.sourceUrl = string(root, "sourceUrl");
			playlist.folder = string(root, "folder");
			playlist.className = string(root, "className");
			playlist.repeatMode = RepeatMode.valueOf(root.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(root.getString("shuffleMode"));
			playlist.advanceMode = AdvanceMode.valueOf(root.getString("advanceMode"));
			// setCurrentIndex ignores a saved index out of range, leaving the constructor's 0, or
			// -1 for an empty list.
			playlist.setCurrentIndex(root.optInt("currentIndex", 0));
			// Run after playlistId and className are set, as in build.
			playlist.complete();
			return playlist;
		}

		/** A missing or null value reads as null. */
		private static String string(JSONObject object, String name) {
			// isNull is true both for an absent key and for a JSON null; optString alone would
			// give a string for those instead of null.
			return object.isNull(name) ? null : object.optString(name);
		}
	}
}

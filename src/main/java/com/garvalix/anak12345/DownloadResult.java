/*
 * Holds the seven fields of a stream server's status page and parses them from the page's raw
 * text. parse returns a new instance or null. empty() always returns one shared instance, which
 * callers recognise by reference.
 */
package com.garvalix.anak12345;

/**
 * What a live stream's server says about the stream, read from its status page for the
 * track-info dialog.
 *
 * <p>The status page of a stream is {@code /7.html} on the stream's server (for a stream at
 * http://host:port/live it is http://host:port/7.html). Its body is one line of seven
 * comma-separated fields, optionally inside html/body tags:
 * <pre>
 * current listeners,stream status (1 online, 0 offline),peak listeners,max listeners,unique listeners,bitrate in kbps,title
 * </pre>
 * e.g. {@code <html><body>3,1,7,100,2,128,Evening Tones</body></html>}. The title is the rest of
 * the line and may hold commas.
 */
public class DownloadResult {

	/**
	 * Its numeric fields stay 0 and its title "", but they are public, so anything written to them
	 * is seen by every caller of empty().
	 */
	private static final DownloadResult EMPTY = new DownloadResult();

	/** 1 when the stream is online, 0 when not. */
	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;
	private String title = "";

	/**
	 * The shared result that stands for "nothing was read"; callers compare it by reference.
	 */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page in the form described above. Returns null for a page that does not
	 * have that form.
	 */
	public static DownloadResult parse(String page) {
		if (page == null) {
			return null;
		}
		// Strips every tag first, so <html><body>3,1,…</body></html> becomes 3,1,…; the
		// surrounding whitespace is then trimmed.
		String line = page.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps any further commas inside the title field; "3,1,7,100,2,128,A, B"
		// gives the title "A, B".
		String[] fields = line.split(",", 7);
		// Six fields are enough, so a page without a title still parses and gets "" as its title.
		if (fields.length < 6) {
			return null;
		}
		DownloadResult result = new DownloadResult();
		// Any non-integer among the first six fields rejects the whole page rather than leaving a
		// half-filled result.
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.serverStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.title = fields.length > 6 ? fields[6].trim() : "";
		return result;
	}

	/** The title the stream is playing; "" when there is none. */
	public String getTitle() {
		return title;
	}
}

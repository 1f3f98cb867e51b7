/*
 * Runs one status page fetch per execute: doInBackground maps the stream URL to its server's page,
 * fetches it with 10-second timeouts and parses it, leaving an error code in a field whenever it
 * returns null. onPostExecute, on the main thread, reports to whichever of the two listeners the
 * constructor set.
 */
package com.garvalix.anak12345;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status page (title, listeners, bitrate: see DownloadResult), off the main
 * thread, for the track-info dialog: execute(streamUrl). The page is /7.html on the stream's
 * server.
 *
 * <p>A BackgroundTaskListener gets the status, or null when it could not be read. A
 * DownloadListener is first told of a failure, with the stream's URL and one of the ERROR_ codes,
 * and then gets the result, null after a failure.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, DownloadResult> {

	/** The stream's address is not an http or https URL. */
	public static final int ERROR_BAD_URL = -1;
	/** The server could not be reached or read, or failed for now; a later try may work. */
	public static final int ERROR_CONNECTION = -2;
	/** The server answered without a status page. */
	public static final int ERROR_NO_STATUS_PAGE = -3;

	private static final int TIMEOUT_MS = 10000;
	/** A status page is one short line; more than this is not one. */
	private static final int MAX_PAGE_BYTES = 64 * 1024;

	/**
	 * Told of a status page fetch: of its failure first, if it fails, then of its result.
	 */
	public interface DownloadListener {
		void onDownloadComplete(DownloadResult result);

		void onDownloadError(String url, int errorCode);
	}

	private final BackgroundTaskListener listener;
	private final DownloadListener downloadListener;
	/**
	 * url and errorCode carry doInBackground's outcome to onPostExecute; errorCode means something
	 * only when the result is null.
	 */
	private String url;
	private int errorCode;

	public RemoteTrackInfoTask(BackgroundTaskListener listener) {
		this.listener = listener;
		this.downloadListener = null;
	}

	public RemoteTrackInfoTask(DownloadListener downloadListener) {
		this.listener = null;
		this.downloadListener = downloadListener;
	}

	/**
	 * The status page of the server of the stream at streamUrl, e.g. http://host:8000/7.html for
	 * http://host:8000/live.
	 */
	static URL getStatusPageUrl(String streamUrl) throws MalformedURLException {
		URL stream = new URL(streamUrl);
		String protocol = stream.getProtocol();
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			throw new MalformedURLException("not an http URL: " + streamUrl);
		}
		return new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		url = urls[0];
		URL page;
		try {
			page = getStatusPageUrl(url);
		} catch (MalformedURLException e) {
			errorCode = ERROR_BAD_URL;
			return null;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Stream servers answer the status page to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// 5xx, e.g. 503, gives ERROR_CONNECTION since a later try may work; any other
				// non-200 code, e.g. 404, gives ERROR_NO_STATUS_PAGE.
				errorCode = (responseCode >= 500) ? ERROR_CONNECTION : ERROR_NO_STATUS_PAGE;
				return null;
			}

			DownloadResult result = DownloadResult.parse(readPage(connection.getInputStream()));
			if (result == null) {
				// A body that parse cannot read as a status page is reported like a missing page.
				errorCode = ERROR_NO_STATUS_PAGE;
			}
			return result;
		} catch (IOException e) {
			// Timeouts are IOExceptions too, so a slow server lands here.
			errorCode = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, early returns included, so the connection is released even
				// when no body is read.
				connection.disconnect();
			}
		}
	}

	/**
	 * The page's text, or null for a page too long to be a status page.
	 */
	private String readPage(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
				// Checked after each chunk, so at most one 4096-byte buffer past the limit is read
				// before giving up; exactly 65536 bytes still passes.
				if (bytes.size() > MAX_PAGE_BYTES) {
					return null;
				}
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (downloadListener != null) {
			if (result == null) {
				// onDownloadComplete(null) still follows the error, so a DownloadListener sees
				// every fetch end there.
				downloadListener.onDownloadError(url, errorCode);
			}
			downloadListener.onDownloadComplete(result);
		}
		if (listener != null) {
			listener.onTaskDone(result);
		}
	}
}

/*
 * A single handler on the root context tests each request path in turn against the fixed pages,
 * tone files, feeds and episode files, and builds every body anew per request; feeds and the
 * playlist embed baseUrl(), so their links carry the port actually bound.
 */
package com.garvalix.anak12345;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the podcast hosts and the stream server that the app talks to, which do not exist
 * here. A small HTTP server on the loopback address only (JDK HttpServer), for tests and the
 * start command. Its port is the system property {@value #PORT_PROPERTY}, by default
 * {@value #DEFAULT_PORT}, the port that the URLs in res/values/arrays.xml name.
 *
 * <p>What it serves (any other path is 404):
 * <ul>
 * <li>/podcast/24644.rss, /podcast/30642.rss, /podcast/30643.rss, /podcast/30644.rss: one RSS 2.0
 * feed per podcast screen, three episodes each;</li>
 * <li>/podcast/&lt;id&gt;/episode&lt;n&gt;.wav: the episodes' audio;</li>
 * <li>/audio/tone_c.wav, /audio/tone_e.wav: small audio files;</li>
 * <li>/playlist.m3u: an M3U playlist of two of those files and the live stream;</li>
 * <li>/live: the live stream (a short tone, sent as a stream);</li>
 * <li>/7.html: the live stream's status page, in the form DownloadResult reads.</li>
 * </ul>
 * All audio is half a second of 8 kHz 8-bit mono WAV, made here.
 *
 * <p>Run alone: {@code java com.garvalix.anak12345.StandInServer [port]}; it serves until
 * stopped.
 */
public class StandInServer {

	public static final String PORT_PROPERTY = "standin.port";
	public static final int DEFAULT_PORT = 18765;

	/** The live stream's status: listeners 3, online, peak 7, max 100, unique 2, 128 kbps, title. */
	static final String STATUS_PAGE = "<html><body>3,1,7,100,2,128,Evening Tones</body></html>";

	/** id, title, author, description, category (escaped for XML). */
	private static final String[][] PODCASTS = {
		{"24644", "Weekly Podcast", "Ana Weekly", "A short show every week.", "Society &amp; Culture"},
		{"30642", "Stories Podcast", "Ben Stories", "Short stories, read aloud.", "Arts"},
		{"30643", "News Podcast", "Cleo News", "The news in brief.", "News"},
		{"30644", "Interviews Podcast", "Dan Talks", "Short talks with guests.", "Society &amp; Culture"},
	};

	private static final double[] EPISODE_FREQUENCIES = {392.0, 440.0, 493.88};

	private final HttpServer server;

	private StandInServer(HttpServer server) {
		this.server = server;
	}

	/** The port from the system property, or the default. */
	public static int configuredPort() {
		return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
	}

	/** Starts a server on the configured port. */
	public static StandInServer start() throws IOException {
		return start(configuredPort());
	}

	public static StandInServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StandInServer standIn = new StandInServer(server);
		server.createContext("/", standIn.new Handler());
		server.start();
		return standIn;
	}

	public String baseUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
		StandInServer server = start(port);
		System.out.println("Stand-in feed and stream server on " + server.baseUrl());
	}

	private final class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String path = exchange.getRequestURI().getPath();
				if ("/7.html".equals(path)) {
					send(exchange, 200, "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
				} else if ("/live".equals(path)) {
					send(exchange, 200, "audio/x-wav", tone(330.0));
				} else if ("/playlist.m3u".equals(path)) {
					send(exchange, 200, "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
				} else if (toneFrequency(path) > 0) {
					send(exchange, 200, "audio/x-wav", tone(toneFrequency(path)));
				} else if (feed(path) != null) {
					send(exchange, 200, "application/rss+xml", feed(path).getBytes(StandardCharsets.UTF_8));
				} else if (episodeFrequency(path) > 0) {
					send(exchange, 200, "audio/x-wav", tone(episodeFrequency(path)));
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			} finally {
				exchange.close();
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String playlist() {
		String base = baseUrl();
		return "#EXTM3U\n"
				+ "#EXTINF:1,Tone C (remote)\n" + base + "/audio/tone_c.wav\n"
				+ "#EXTINF:1,Tone E (remote)\n" + "audio/tone_e.wav\n"
				+ "#EXTINF:-1,Tone Radio\n" + base + "/live\n";
	}

	private static double toneFrequency(String path) {
		if ("/audio/tone_c.wav".equals(path)) {
			return 523.25;
		} else if ("/audio/tone_e.wav".equals(path)) {
			return 659.25;
		}
		return 0;
	}

	/** The RSS feed at path, or null. */
	private String feed(String path) {
		for (String[] podcast : PODCASTS) {
			if (("/podcast/" + podcast[0] + ".rss").equals(path)) {
				return feed(podcast);
			}
		}
		return null;
	}

	private String feed(String[] podcast) {
		String id = podcast[0];
		String base = baseUrl();
		StringBuilder rss = new StringBuilder();
		rss.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
				.append("<channel>\n")
				.append("<title>").append(podcast[1]).append("</title>\n")
				.append("<link>").append(base).append("/podcast/").append(id).append("</link>\n")
				.append("<description>").append(podcast[3]).append("</description>\n")
				.append("<language>en</language>\n")
				.append("<itunes:author>").append(podcast[2]).append("</itunes:author>\n")
				.append("<itunes:category text=\"").append(podcast[4]).append("\"/>\n");
		// Every tone is 44 header bytes plus 4000 samples, so each enclosure's length is 4044, the
		// size that /podcast/<id>/episode<n>.wav returns.
		int length = tone(EPISODE_FREQUENCIES[0]).length;
		// Items run newest first: episodes 3, 2 and 1 get the pubDate days 22, 15 and 8.
		for (int n = 3; n >= 1; n--) {
			rss.append("<item>\n")
					.append("<title>").append(podcast[1]).append(", episode ").append(n).append("</title>\n")
					.append("<description><![CDATA[Episode ").append(n).append(" of the ").append(podcast[1])
					.append(": <b>half a second</b> of tone.]]></description>\n")
					.append("<pubDate>").append(String.format("Mon, %02d Jan 2024 08:30:00 GMT", n * 7 + 1)).append("</pubDate>\n")
					.append("<itunes:author>").append(podcast[2]).append("</itunes:author>\n")
					.append("<itunes:duration>0:01</itunes:duration>\n")
					.append("<guid>").append(id).append("-").append(n).append("</guid>\n")
					.append("<enclosure url=\"").append(base).append("/podcast/").append(id).append("/episode").append(n)
					.append(".wav\" type=\"audio/x-wav\" length=\"").append(length).append("\"/>\n")
					.append("</item>\n");
		}
		rss.append("</channel>\n</rss>\n");
		return rss.toString();
	}

	/** The tone of /podcast/&lt;id&gt;/episode&lt;n&gt;.wav, or 0 when path is no episode. */
	private static double episodeFrequency(String path) {
		for (String[] podcast : PODCASTS) {
			for (int n = 1; n <= EPISODE_FREQUENCIES.length; n++) {
				if (("/podcast/" + podcast[0] + "/episode" + n + ".wav").equals(path)) {
					return EPISODE_FREQUENCIES[n - 1];
				}
			}
		}
		return 0;
	}

	/** Half a second of a sine tone as 8 kHz 8-bit mono WAV. */
	static byte[] tone(double frequency) {
		int rate = 8000;
		int samples = rate / 2;
		ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + samples);
		writeAscii(wav, "RIFF");
		writeInt(wav, 36 + samples);
		writeAscii(wav, "WAVEfmt ");
		writeInt(wav, 16);
		writeShort(wav, 1);
		writeShort(wav, 1);
		writeInt(wav, rate);
		writeInt(wav, rate);
		writeShort(wav, 1);
		writeShort(wav, 8);
		writeAscii(wav, "data");
		writeInt(wav, samples);
		for (int i = 0; i < samples; i++) {
			// The tone fades in and out over 200 samples (25 ms) at each end; with amplitude 100
			// around 128, every sample stays within 28..228.
			double envelope = Math.min(1.0, Math.min(i / 200.0, (samples - 1 - i) / 200.0));
			wav.write((int) Math.round(128 + 100 * envelope * Math.sin(2 * Math.PI * frequency * i / rate)));
		}
		return wav.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		out.write(bytes, 0, bytes.length);
	}

	/**
	 * WAV fields are little-endian: the low 16 bits go first, and each short writes its low byte
	 * first.
	 */
	private static void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value & 0xffff);
		writeShort(out, value >>> 16);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write((value >>> 8) & 0xff);
	}
}

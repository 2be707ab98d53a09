package org.mitatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Shared by the tests: the program's own start, media made by ffmpeg, and a websocket client of
 * the server that `--server` starts.
 */
public class TestSupport {

	/** Runs the start as the command line does, in the project root. */
	public static void run(String... argv) throws Exception {
		// Runs in this JVM, so the program's static state carries over between tests.
		MitaTec.main(argv);
	}

	/** Makes a media file with ffmpeg, e.g. ffmpeg(out, "-f", "lavfi", "-i", "testsrc=d=2"). */
	public static File ffmpeg(File out, String... args) throws Exception {
		// -y overwrites an existing output; -v error keeps only errors. ffmpeg must be on the
		// PATH.
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
		cmd.addAll(List.of(args));
		cmd.add(out.getAbsolutePath());
		// ffmpeg's errors show in the test output; a nonzero exit fails the test.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(0, p.waitFor(), "ffmpeg " + cmd);
		return out;
	}

	/** A 3 s test video with sound. */
	public static File video(File out) throws Exception {
		// -shortest ends the output at the shorter input; both are 3 s here.
		return ffmpeg(out, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3", "-f", "lavfi", "-i",
				"sine=frequency=440:duration=3", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
	}

	/** examples/example.xml, with the media that README's ffmpeg command makes. */
	public static File example() throws Exception {
		File media = new File("examples/media/interview.mp4");
		// Made once and then reused by later runs.
		if (!media.exists()) {
			media.getParentFile().mkdirs();
			ffmpeg(media, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=6", "-f", "lavfi", "-i",
					"sine=frequency=440:duration=6", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
		}
		// Absolute, so convert finds the page in the example's own folder.
		return new File("examples/example.xml").getAbsoluteFile();
	}

	/** An .eaf with the given media descriptor attributes whose tier T holds one annotation a second: the values given. */
	public static File eaf(File out, String media, String... values) throws Exception {
		StringBuilder slots = new StringBuilder(), anns = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Annotation i spans i to i+1 seconds: values "a", "b" give 0–1000 ms and 1000–2000
			// ms.
			slots.append("<TIME_SLOT TIME_SLOT_ID='s" + i + "' TIME_VALUE='" + i * 1000 + "'/><TIME_SLOT TIME_SLOT_ID='e" + i
					+ "' TIME_VALUE='" + (i + 1) * 1000 + "'/>");
			anns.append("<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID='a" + i + "' TIME_SLOT_REF1='s" + i + "' TIME_SLOT_REF2='e" + i
					+ "'><ANNOTATION_VALUE>" + values[i] + "</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>");
		}
		return write(out, "<ANNOTATION_DOCUMENT><HEADER><MEDIA_DESCRIPTOR " + media + "/></HEADER><TIME_ORDER>" + slots
				+ "</TIME_ORDER><TIER TIER_ID='T'>" + anns + "</TIER></ANNOTATION_DOCUMENT>");
	}

	public static String read(File f) throws Exception {
		return Files.readString(f.toPath(), StandardCharsets.UTF_8);
	}

	public static File write(File f, String content) throws Exception {
		// f must have a parent folder; missing folders are made.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content, StandardCharsets.UTF_8);
		return f;
	}

	/** Converts a document through the start and returns the page written beside it. */
	public static String convert(File xml, String... options) throws Exception {
		List<String> argv = new ArrayList<>(List.of(options));
		argv.add(xml.getAbsolutePath());
		run(argv.toArray(new String[0]));
		// The page sits beside the document with .xml swapped for .html: "i.xml" gives "i.html".
		String name = xml.getName().replaceAll("\\.xml$", "");
		return read(new File(xml.getParentFile(), name + ".html"));
	}

	/**
	 * 0 means the server is not started yet.
	 */
	private static int port;

	/** The port of the server started as `--server` starts it, once per test run. */
	public static synchronized int server() throws Exception {
		if (port != 0) return port;
		// Port 0 lets the OS choose a free port; the socket is closed so the server can bind it.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// A daemon thread, so the server doesn't keep the JVM alive after the tests; its
		// exceptions are only printed.
		Thread t = new Thread(() -> {
			try {
				run("--server", "--port", "" + port);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		// Tries to connect up to 100 times, 100 ms apart, about 10 s in all.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception ex) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not start");
	}

	/** A websocket client of the server: sends calls and keeps every message it receives. */
	public static class Ws implements WebSocket.Listener {
		public final List<JSONObject> messages = new ArrayList<>();
		/**
		 * Collects the fragments of one text message until the last one arrives.
		 */
		private final StringBuilder partial = new StringBuilder();
		private WebSocket ws;
		private int seq = 0;

		public static Ws connect() throws Exception {
			Ws c = new Ws();
			c.ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + server() + "/"), c).get(10, TimeUnit.SECONDS);
			return c;
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			partial.append(data);
			if (last) {
				synchronized (messages) {
					messages.add(new JSONObject(partial.toString()));
					// Wakes threads blocked in await.
					messages.notifyAll();
				}
				partial.setLength(0);
			}
			// Without this request, no further messages are delivered.
			webSocket.request(1);
			// null lets the client reuse data at once; it has already been copied into partial.
			return null;
		}

		/** Sends a call and returns its reply. */
		public JSONObject call(String name, JSONObject request) throws Exception {
			// Each call gets the next "#" number, and its reply is matched by it.
			String id = "" + (++seq);
			ws.sendText(request.put("_", name).put("#", id).toString(), true).get(10, TimeUnit.SECONDS);
			return await(m -> id.equals(m.optString("#")), 120);
		}

		public JSONObject call(String name) throws Exception {
			return call(name, new JSONObject());
		}

		/** Waits for a received message that matches. */
		public JSONObject await(Predicate<JSONObject> match, int seconds) throws Exception {
			long end = System.currentTimeMillis() + seconds * 1000L;
			synchronized (messages) {
				while (true) {
					// Messages are never removed, so earlier messages count, and the same match
					// can be returned again.
					for (JSONObject m : messages) if (match.test(m)) return m;
					long left = end - System.currentTimeMillis();
					// Fails the test, listing what arrived, once the deadline has passed.
					assertNotNull(left > 0 ? "" : null, "no matching message in " + messages);
					// left is always positive here; wait(0) would wait forever.
					messages.wait(left);
				}
			}
		}

		public void close() {
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
		}
	}
}

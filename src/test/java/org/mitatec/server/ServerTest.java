/*
 * Drives the websocket server with a real client (`Ws`) and checks each call's reply. A reply
 * carries its result under "r" or an error under "e", and `ok` and `err` assert which one arrived.
 * Tests that need folders, corpora or an update URL rewrite `avaa-config.xml` through set-conf
 * with `conf`. `restore` puts the original back after every test so the tests do not depend on
 * each other. Conversions return a ticket id and report through later messages, which `ticket`
 * waits for. Process checks look for a `sleep` child of the test JVM.
 */
package org.mitatec.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitatec.TestSupport;
import org.mitatec.TestSupport.Ws;
import org.mitatec.script.ScriptExecWrapper;

/**
 * The calls of the websocket server, sent by a real client to the server that `--server` starts.
 */
class ServerTest {

	/**
	 * The configuration file in the working directory, which set-conf rewrites.
	 */
	static final File CONF = new File("avaa-config.xml");
	/**
	 * Static so that it is read only once, before the first test changes anything. Every later
	 * test restores to this content.
	 */
	static String original;

	@TempDir
	File tmp;
	Ws ws;

	@BeforeEach
	void connect() throws Exception {
		if (original == null) original = TestSupport.read(CONF);
		ws = Ws.connect();
	}

	@AfterEach
	void restore() throws Exception {
		// The original content is restored through set-conf only when it changed, and before the
		// socket closes.
		if (!original.equals(TestSupport.read(CONF))) ok(ws.call("set-conf", new JSONObject().put("content", original)));
		ws.close();
	}

	/** The reply's "r", failing on an error reply. */
	static Object ok(JSONObject reply) {
		assertFalse(reply.has("e"), reply.toString());
		return reply.get("r");
	}

	static String err(JSONObject reply) {
		assertTrue(reply.has("e"), reply.toString());
		return reply.getString("e");
	}

	/** Adds elements to the config through set-conf; restored after each test. */
	void conf(String elements) throws Exception {
		// Drops every self-closing DIR element of the original and inserts the given elements
		// before `</CONFIG>`. As a result the folder calls see only the test's folders.
		ok(ws.call("set-conf", new JSONObject().put("content", original.replaceAll("<DIR [^>]*/>", "").replace("</CONFIG>", elements + "</CONFIG>"))));
	}

	JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		// Arguments are read as key, value pairs, so `json("a", 1, "b", true)` gives
		// {"a":1,"b":true}.
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	File doc(String name, String section) throws Exception {
		return TestSupport.write(new File(tmp, name), "<DOC title=\"T\"><SECTION title=\"S\">" + section + "</SECTION></DOC>");
	}

	/** Starts a conversion and returns its ticket id. */
	int convert(File f, Object... options) throws Exception {
		// The options become fields beside `file`. The reply's result is the ticket id that later
		// messages carry.
		return (Integer) ok(ws.call("convert", json(options).put("file", f.getAbsolutePath())));
	}

	JSONObject ticket(int id, int seconds) throws Exception {
		// Waits up to `seconds` for the "ticket" message of this id, which carries either `result`
		// or `error`.
		return ws.await(m -> "ticket".equals(m.optString("_")) && m.optInt("ticket") == id, seconds);
	}

	static boolean sleeping() {
		// True while any descendant process of the test JVM runs a command ending in `/sleep`.
		return ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("/sleep"));
	}

	static void waitFor(java.util.function.BooleanSupplier c) throws Exception {
		// Polls every 100 ms, at most 200 times (about 20 s), then asserts the condition one last
		// time.
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(c.getAsBoolean());
	}

	@Test
	void helloPingVersionStatus() throws Exception {
		JSONObject hello = (JSONObject) ok(ws.call("hello"));
		assertTrue(hello.getBoolean("server"));
		assertTrue(hello.getBoolean("login"));
		assertEquals("Enter any name", hello.getString("loginGreet"));
		// A hello flagged as admin reports `server` as false.
		assertFalse(((JSONObject) ok(ws.call("hello", json("admin", true)))).getBoolean("server"));

		JSONObject ping = ws.call("ping");
		assertEquals("OK", ok(ping));
		assertEquals("ping", ping.getString("_"));

		JSONObject version = (JSONObject) ok(ws.call("version"));
		assertTrue(version.getString("toolkit").matches("\\d[\\w.-]*"), version.toString());
		assertTrue(version.getString("ffmpeg").matches("\\S+.*"), version.toString());

		JSONObject status = (JSONObject) ok(ws.call("get-status"));
		assertEquals(new File("").getAbsolutePath(), status.getString("avaaPath"));
		assertTrue(status.getString("tempPath").endsWith("/temp"));
		assertTrue(status.getString("assetsPath").endsWith("/assets"));
		assertTrue(status.getLong("tempFree") > 0);

		JSONObject unknown = ws.call("no-such-call");
		assertEquals("unknown call: no-such-call", err(unknown));
		assertEquals("no-such-call", unknown.getString("_"));
	}

	@Test
	void getConfAndSetConf() throws Exception {
		assertEquals(original, ((JSONObject) ok(ws.call("get-conf"))).getString("content"));
		conf("<DIR path=\"" + tmp + "\"/>");
		assertTrue(TestSupport.read(CONF).contains(tmp.toString()));
		assertTrue(((JSONArray) ok(ws.call("list-folders"))).toList().contains(tmp.toString()));
		// An unclosed `<CONFIG>` is refused with an error message.
		assertTrue(err(ws.call("set-conf", json("content", "<CONFIG>"))).length() > 0);
	}

	@Test
	void filesOfTheConfiguredFolders() throws Exception {
		File a = TestSupport.write(new File(tmp, "docs/a.xml"), "<DOC/>");
		File single = TestSupport.write(new File(tmp, "single/c.xml"), "<DOC/>");
		String docs = a.getParent();
		// The three DIRs are a folder, a path to a single file, and a missing folder. Only the
		// first is listed as a folder. The single file is still listed with its parent as `arg`,
		// and the missing folder adds nothing.
		conf("<DIR path=\"" + docs + "\"/><DIR path=\"" + single + "\"/><DIR path=\"" + tmp + "/none\"/>");

		assertEquals(new JSONArray().put(docs).toList(), ((JSONArray) ok(ws.call("list-folders"))).toList());
		JSONArray files = (JSONArray) ok(ws.call("list-files"));
		assertEquals(2, files.length(), files.toString());
		JSONObject fa = files.getJSONObject(0), fc = files.getJSONObject(1);
		assertEquals("a.xml", fa.getString("name"));
		assertEquals(a.getPath(), fa.getString("path"));
		assertEquals(docs, fa.getString("arg"));
		assertEquals("c.xml", fc.getString("name"));
		assertEquals(single.getParent(), fc.getString("arg"));

		assertEquals("<DOC/>", ((JSONObject) ok(ws.call("get-file", json("path", a.getPath())))).getString("content"));
		File elsewhere = TestSupport.write(new File(tmp, "outside.xml"), "<DOC/>");
		// A file outside the configured entries cannot be read.
		assertTrue(err(ws.call("get-file", json("path", elsewhere.getPath()))).startsWith("path is outside"));

		JSONObject created = ((JSONObject) ok(ws.call("create-file", json("folder", docs, "name", "b")))).getJSONObject("file");
		assertEquals("b.xml", created.getString("name"));
		assertTrue(new File(docs, "b.xml").exists());
		// Without an extension the name gets ".xml", so "b.xml" clashes with the file made just
		// before.
		assertTrue(err(ws.call("create-file", json("folder", docs, "name", "b.xml"))).startsWith("This file already exists"));
		assertTrue(err(ws.call("create-file", json("folder", tmp.getPath(), "name", "x"))).contains("couldn't find"));
		// A name that climbs out of the folder is refused, and no file appears above it.
		assertTrue(err(ws.call("create-file", json("folder", docs, "name", "../up"))).startsWith("name is outside"));
		assertFalse(new File(tmp, "up.xml").exists());

		ok(ws.call("set-file", json("path", a.getPath(), "content", "<DOC title=\"A\"/>")));
		assertEquals("<DOC title=\"A\"/>", TestSupport.read(a));
		ok(ws.call("set-file", json("path", single.getPath(), "content", "<C/>")));
		assertEquals("<C/>", TestSupport.read(single));
		// Three paths are refused: one escaping `docs` with `..`, a new file beside the single
		// configured file, and the configured folder itself.
		for (String outside : new String[] { docs + "/../out.xml", single.getParent() + "/d.xml", docs }) {
			assertTrue(err(ws.call("set-file", json("path", outside, "content", "x"))).startsWith("path is outside"));
		}
		assertFalse(new File(tmp, "out.xml").exists());
	}

	@Test
	void loginThenServerDocuments() throws Exception {
		TestSupport.write(new File(tmp, "pub/doc.xml"), "<DOC title=\"P\"/>");
		TestSupport.write(new File(tmp, "priv/secret.xml"), "<DOC/>");
		TestSupport.eaf(new File(tmp, "pub/corpus/a.eaf"), "MEDIA_URL='file:///none.mp4'", "from the corpus");
		TestSupport.write(new File(tmp, "pub/corpus/corpus.xml"), "<DOC><DOMAIN><FILE path='./a.eaf'/></DOMAIN></DOC>");
		// the public corpus's path is relative to the toolkit root
		String pub = new File("").getAbsoluteFile().toPath().relativize(tmp.toPath()) + "/pub";
		conf("<SERVER><CORPUS id=\"t\" path=\"" + pub + "\" public=\"true\"/><CORPUS id=\"p\" path=\"" + tmp
				+ "/priv\"/></SERVER>");

		// Writing needs a login. The name check then refuses both an empty name and a missing one.
		assertEquals("not logged", err(ws.call("set-file", json("path", "@t/doc.xml", "content", "x"))));
		assertTrue(err(ws.call("login", json("name", ""))).contains("a name is required"));
		assertTrue(err(ws.call("login")).contains("a name is required"));

		JSONObject user = (JSONObject) ok(ws.call("login", json("name", "ann")));
		assertEquals("ann", user.getString("id"));
		assertEquals("Welcome", user.getString("greet"));
		JSONObject corpora = new JSONObject();
		for (Object c : user.getJSONArray("corpora")) corpora.put(((JSONObject) c).getString("id"), c);
		// The private corpus `p` is not offered to the user.
		assertFalse(corpora.has("p"), corpora.toString());
		assertEquals("@t/doc.xml", corpora.getJSONObject("t").getJSONArray("documents").getJSONObject(0).getString("name"));

		assertEquals("<DOC title=\"P\"/>", ((JSONObject) ok(ws.call("get-file", json("path", "@t/doc.xml")))).getString("content"));
		// A logged-in user may read corpus documents but not write them.
		assertEquals("not admin", err(ws.call("set-file", json("path", "@t/doc.xml", "content", "x"))));

		// an "@" document reads the files of a corpus beside it
		int id = (Integer) ok(ws.call("convert", json("file", "@t/doc.xml", "content",
				"<DOC><DOMAIN><CORPUS path='./corpus/corpus.xml'/></DOMAIN><SECTION><VIEW type='list'><SELECT tier='T'/></VIEW></SECTION></DOC>")));
		// The result URL is relative to the corpus folder, so the page is read from `pub/` plus
		// the URL.
		String url = ticket(id, 120).getJSONObject("result").getString("url");
		assertTrue(TestSupport.read(new File(tmp, "pub/" + url)).contains("<span class=\"value\">from the corpus</span>"), url);
	}

	@Test
	void getDefinitionsListsTheScripts() throws Exception {
		JSONObject def = ((JSONObject) ok(ws.call("get-definitions"))).getJSONObject("definitions");
		for (String kind : new String[] { "view", "chart", "legend", "tag", "op", "mod", "proc", "provider", "misc" }) {
			assertNotNull(def.getJSONObject(kind));
		}
		JSONObject login = def.getJSONObject("misc").getJSONObject("login-guest");
		assertEquals("login-guest", login.getString("id"));
		assertEquals("Guest login", login.getString("label"));
		assertEquals("name", login.getJSONArray("params").getJSONObject(0).getString("syntax").trim());
		assertTrue(def.getJSONArray("afExtensions").toList().contains("eaf"));
		assertTrue(def.getJSONArray("mfExtensions").toList().contains("mp4"));
		JSONObject setting = def.getJSONObject("misc").getJSONObject("poster-details").getJSONArray("settings").getJSONObject(0);
		assertEquals("poster-resolution", setting.getString("name"));
		assertEquals("640x240", setting.getString("def"));
		assertNotNull(def.getJSONArray("settings"));
	}

	@Test
	void convertSendsProgressThenTheResult() throws Exception {
		assertEquals("file not found: none.xml", err(ws.call("convert", json("file", tmp + "/none.xml"))));

		File f = TestSupport.example(), folder = f.getParentFile();
		int id = convert(f);
		JSONObject done = ticket(id, 120);
		// Learn progress messages for the same file must arrive before the final ticket.
		JSONObject progress = ws.await(m -> m.optString("_").startsWith("learn-") && f.getPath().equals(m.optString("file")), 1);
		assertTrue(ws.messages.indexOf(progress) < ws.messages.indexOf(done));
		JSONArray exported = done.getJSONObject("result").getJSONArray("exported");
		assertEquals("example.html", exported.getJSONObject(0).getString("name"));
		assertTrue(TestSupport.read(new File(folder, "example.html")).contains("<h2 id="));

		// settings may be numbers or booleans
		File s = doc("s.xml", "<IFTAGS condition=\"doc.getSetting('n') == '2'\"><NOTE>two</NOTE></IFTAGS>");
		// Settings may be sent as a number (2) and a boolean; the condition sees `n` equal to '2'.
		assertTrue(ticket(convert(s, "settings", json("n", 2, "test-mode", true)), 60).has("result"));
		assertTrue(TestSupport.read(new File(tmp, "s.html")).contains("<div class=\"note\">two</div>"));

		// With both flags the export lists the PDF first and the zip second.
		id = convert(f, "zip", true, "pdf", true);
		exported = ticket(id, 120).getJSONObject("result").getJSONArray("exported");
		assertEquals("example.pdf", exported.getJSONObject(0).getString("name"));
		assertEquals("example.zip", exported.getJSONObject(1).getString("name"));
		assertEquals("%PDF", new String(Files.readAllBytes(new File(folder, "example.pdf").toPath()), "ISO-8859-1").substring(0, 4));
		try (ZipFile zip = new ZipFile(new File(folder, "example.zip"))) {
			assertNotNull(zip.getEntry("example.html"));
		}
	}

	@Test
	void abortTicketEndsARunningConversion() throws Exception {
		// `max-iterations="0"` together with a condition that sleeps 60 s and then yields true
		// keeps the conversion busy until it is aborted.
		File f = doc("loop.xml", "<LOOP max-iterations=\"0\" condition=\"api.exec(['sleep', '60']).run(), true\"/>");
		int id = convert(f, "settings", json("test-mode", "true"));
		waitFor(ServerTest::sleeping);
		long start = System.currentTimeMillis();
		// The abort must end the ticket well within the sleep's 60 s and stop the sleep process.
		// After that the ticket id is no longer valid.
		ok(ws.call("abort-ticket", json("ticket", id)));
		assertEquals("aborted by user", ticket(id, 30).getString("error"));
		assertTrue(System.currentTimeMillis() - start < 30000);
		waitFor(() -> !sleeping());
		assertEquals("this ticket is invalid or has expired", err(ws.call("abort-ticket", json("ticket", id))));
	}

	@Test
	void resumeTicketContinuesAnInteractiveLoop() throws Exception {
		// The condition counts with `n`: 1 < 3 and 2 < 3 go on, 3 < 3 stops. The final report
		// reads iteration 2.
		File f = doc("resume.xml", "<LOOP interactive=\"true\" condition=\"(n = (typeof n == 'undefined' ? 0 : n) + 1) &lt; 3\"/>");
		int id = convert(f, "settings", json("test-mode", "true"));
		ws.await(m -> m.toString().contains("\"waitingUserResume\":true"), 60);
		// After waiting 1.5 s no ticket has arrived, so the loop stays paused until it is resumed.
		Thread.sleep(1500);
		assertFalse(ws.messages.stream().anyMatch(m -> "ticket".equals(m.optString("_"))));
		ok(ws.call("resume-ticket", json("ticket", id)));
		JSONObject loop = ticket(id, 60).getJSONObject("result").getJSONObject("learn").getJSONObject("/DOC[0]/SECTION[0]/LOOP[0]");
		assertEquals(2, loop.getInt("iteration"));
		assertEquals("this ticket is invalid or has expired", err(ws.call("resume-ticket", json("ticket", 99999))));
	}

	@Test
	void killExecEndsTheProcess() throws Exception {
		// Killing the sleep makes `run()` return non-zero, so the condition turns false and the
		// conversion finishes with a result instead of an error.
		File f = doc("kill.xml", "<LOOP condition=\"api.exec(['sleep', '60']).run() == 0\"/>");
		int id = convert(f, "settings", json("test-mode", "true"));
		waitFor(ServerTest::sleeping);
		// The wrapper registered under `__id` is the one running `sleep`, and its `id` is what
		// kill-exec takes.
		ScriptExecWrapper w = ScriptExecWrapper.get(ScriptExecWrapper.__id);
		assertEquals("sleep", w.commands[0]);
		assertEquals("OK", ok(ws.call("kill-exec", json("id", w.id))));
		assertTrue(ticket(id, 30).has("result"));
		assertFalse(sleeping());
	}

	@Test
	void buildRemoteCorpusCopiesTheMediaAndKeepsOnlyItsName() throws Exception {
		// A long folder name makes a long absolute MEDIA_URL, while the relative URL stays short.
		File media = new File(tmp, "a-folder-whose-long-name-makes-a-long-media-url/media/rec5.mp4");
		media.getParentFile().mkdirs();
		TestSupport.video(media);
		String name = "rc" + System.nanoTime() + ".eaf";
		// The .eaf sits in `docs/` beside `media/`, so `../media/rec5.mp4` resolves to the video.
		File eaf = TestSupport.eaf(new File(media.getParentFile().getParentFile(), "docs/" + name),
				"MEDIA_URL=\"file://" + media + "\" RELATIVE_MEDIA_URL=\"../media/rec5.mp4\"", "one");
		File f = TestSupport.write(new File(tmp, "rc.xml"), "<DOC><DOMAIN><FILE path='" + eaf + "'/></DOMAIN></DOC>");
		assertEquals("OK", ok(ws.call("build-remote-corpus", json("file", f.getPath()))));
		// The output goes to `remote-corpus-test` under the server's temp path.
		File out = new File(((JSONObject) ok(ws.call("get-status"))).getString("tempPath"), "remote-corpus-test");
		assertEquals(media.length(), new File(out, "rec5.mp4").length());
		String written = TestSupport.read(new File(out, name));
		// Both media URLs are rewritten to the bare file name of the copy placed beside the .eaf.
		assertTrue(written.contains("MEDIA_URL=\"rec5.mp4\" RELATIVE_MEDIA_URL=\"rec5.mp4\""), written);
	}

	@Test
	void jumpRunsAMiscScript() throws Exception {
		// `arg` is passed to the misc script as its input. An empty `arg` fails the same name
		// check as login.
		assertEquals("OK", ok(ws.call("jump", json("id", "login-guest", "arg", json("name", "ann")))));
		assertEquals("invalid jump id", err(ws.call("jump", json("id", "no-such-script", "arg", json()))));
		assertTrue(err(ws.call("jump", json("id", "login-guest", "arg", json()))).startsWith("a name is required"));
	}

	@Test
	void clearAssetsAndTemp() throws Exception {
		JSONObject status = (JSONObject) ok(ws.call("get-status"));
		File asset = TestSupport.write(new File(status.getString("assetsPath"), "old.mp4"), "x");
		File temp = TestSupport.write(new File(status.getString("tempPath"), "old/t.txt"), "x");
		assertEquals("OK", ok(ws.call("clear-assets")));
		assertFalse(asset.exists());
		assertTrue(new File(asset.getParent(), "blank.mp4").length() > 0);
		assertTrue(new File(asset.getParent(), "blank.png").length() > 0);
		assertEquals("OK", ok(ws.call("clear-temp")));
		assertFalse(temp.getParentFile().exists());
		assertTrue(new File(status.getString("tempPath")).isDirectory());
	}

	@Test
	void openFileThroughTheHostCommands() throws Exception {
		// `STUBS_LOG` names a log that stubbed host commands write to. The expected entries are
		// the Windows explorer and rundll32 commands, with the path turned into backslashes for
		// "show".
		File log = new File(System.getenv("STUBS_LOG"));
		String path = tmp + "/page.html";
		assertEquals("OK", ok(ws.call("open-file", json("path", path))));
		assertEquals("OK", ok(ws.call("open-file", json("path", path, "browse", true))));
		String shown = "explorer.exe: show /select, \"" + path.replace('/', '\\') + "\"";
		// The commands run asynchronously, so the log is polled until the "show" entry appears.
		waitFor(() -> log.exists() && uncheckedRead(log).contains(shown));
		assertTrue(uncheckedRead(log).contains("rundll32: open url.dll,FileProtocolHandler file://" + path));
		assertEquals("missing `path`", err(ws.call("open-file", json("path", ""))));
	}

	static String uncheckedRead(File f) {
		try {
			return TestSupport.read(f);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Test
	void fileDialogReturnsTheSelection() throws Exception {
		// The dialog is a real AWT window and needs an X display.
		assertNotNull(System.getenv("DISPLAY"), "file-dialog needs an X display: run the tests under xvfb-run");
		File forFile = TestSupport.write(new File(tmp, "docs/doc.xml"), "<DOC/>");
		// A second thread plays the user. It finds the showing FileDialog, sets a directory and
		// file on the event thread, and hides it, which returns the selection to the waiting call.
		Thread user = new Thread(() -> {
			try {
				FileDialog[] fd = new FileDialog[1];
				waitFor(() -> {
					for (Window w : Window.getWindows()) if (w instanceof FileDialog && w.isShowing()) fd[0] = (FileDialog) w;
					return fd[0] != null;
				});
				Thread.sleep(500);
				EventQueue.invokeAndWait(() -> {
					fd[0].setDirectory(tmp + "/media/");
					fd[0].setFile("clip.mp4");
					fd[0].setVisible(false);
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		user.start();
		JSONObject pick = (JSONObject) ok(ws.call("file-dialog", json("title", "Pick", "file", forFile.getPath())));
		assertEquals("clip.mp4", pick.getString("name"));
		assertEquals(tmp + "/media/clip.mp4", pick.getString("path"));
		// `relative` is taken from the folder of the given file, `tmp/docs`, so
		// `tmp/media/clip.mp4` becomes `./../media/clip.mp4`.
		assertEquals("./../media/clip.mp4", pick.getString("relative"));
	}

	@Test
	void installFfmpegRefusesOffWindows() throws Exception {
		assertTrue(err(ws.call("install-ffmpeg")).startsWith("Installer is only for Windows"));
		ws.await(m -> "install-ffmpeg".equals(m.optString("_")) && m.toString().contains("only for Windows"), 5);
	}

	@Test
	void updateAvaaChecksTheNewestVersion() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The update zip holds only a changelog whose first line names version 0.60.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("changelog.md"));
			zip.write("0.60\n- newer\n".getBytes());
		}
		byte[] zip = bytes.toByteArray();
		JSONObject version = new JSONObject();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			// Paths ending in .zip get the zip. Every other path gets the current content of
			// `version`, so the tests can change it between calls.
			byte[] body = x.getRequestURI().getPath().endsWith(".zip") ? zip : version.toString().getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		// the call names the downloaded zip after the version
		File[] downloaded = {};
		try {
			conf("<UPDATES url=\"" + base + "/version.json\"/>");
			version.put("version", "0.60").put("url", base + "/update.zip").put("size", zip.length);
			// The zip is downloaded into the working directory under a name ending in `-0.60.zip`,
			// with the size of the served zip.
			assertEquals("42", err(ws.call("update-avaa")));
			downloaded = new File(".").listFiles((d, name) -> name.endsWith("-0.60.zip"));
			assertEquals(1, downloaded.length);
			assertEquals(zip.length, downloaded[0].length());
			assertTrue(ws.messages.stream().anyMatch(m -> "update-avaa".equals(m.optString("_"))));

			// A declared size one byte larger than the zip makes the call refuse it.
			version.put("size", zip.length + 1);
			assertTrue(err(ws.call("update-avaa")).startsWith("zip has incorrect size"));

			// With version 0.59 the call's error text is "ok".
			version.put("version", "0.59");
			assertEquals("ok", err(ws.call("update-avaa")));
		} finally {
			http.stop(0);
			// The downloaded zip is deleted even when an assertion fails.
			for (File f : downloaded) f.delete();
		}
	}
}

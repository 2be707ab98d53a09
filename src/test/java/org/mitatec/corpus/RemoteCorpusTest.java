/*
 * Serves a small corpus over a loopback HTTP server and checks that a document naming remote
 * corpora loads them only once they are downloaded. The download is triggered either by the
 * `--download-remote-corpus` option or by the corpus-manager websocket call. `serve` writes the
 * site into the JUnit temp folder and starts the server before each test. `stop` halts the server
 * and deletes the local copy, so every test starts from an undownloaded corpus. `parse` builds the
 * arguments from its options, then writes and parses a document that names the served descriptor
 * and a descriptor the server does not have.
 */
package org.mitatec.corpus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.beust.jcommander.JCommander;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitatec.Args;
import org.mitatec.DocConverter;
import org.mitatec.MitaTec;
import org.mitatec.TestSupport;
import org.mitatec.util.Utils;

public class RemoteCorpusTest {

	/**
	 * Temp folder holding both the served `site` folder and the document that `parse` writes.
	 */
	@TempDir
	File dir;
	HttpServer http;
	/**
	 * The server root with a trailing slash; descriptor URLs are formed by appending a file name,
	 * such as `url + "corpus.xml"`.
	 */
	String url;

	/** Serves dir/site on loopback: a descriptor with a subset "b" file that is not there, an .eaf, a video. */
	@BeforeEach
	void serve() throws Exception {
		File site = new File(dir, "site");
		TestSupport.write(new File(site, "corpus.xml"), "<CORPUS><PROVIDER file='s.eaf'/><FILE file='media/v.mp4'/>"
				+ "<PROVIDER file='other.eaf' subset='b'/></CORPUS>");
		TestSupport.eaf(new File(site, "s.eaf"), "MEDIA_URL='media/v.mp4' MIME_TYPE='video/mp4'", "hello");
		new File(site, "media").mkdirs();
		TestSupport.video(new File(site, "media/v.mp4"));
		// Port 0 lets the system choose a free port, which is read back to build `url`.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			// The request path is resolved under `site`. Anything that is not a regular file
			// answers 404 with no body (-1), which covers `missing.xml` and the subset-b
			// `other.eaf`.
			File f = new File(site, x.getRequestURI().getPath());
			if (!f.isFile()) {
				x.sendResponseHeaders(404, -1);
			} else if ("HEAD".equals(x.getRequestMethod())) {
				x.getResponseHeaders().set("Content-Length", "" + f.length());
				x.sendResponseHeaders(200, -1);
			} else {
				// GET declares the exact file length as the body length, then streams the bytes.
				x.sendResponseHeaders(200, f.length());
				Files.copy(f.toPath(), x.getResponseBody());
			}
			x.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	@AfterEach
	void stop() throws Exception {
		http.stop(0);
		// The downloaded copy sits under `corpora/` in the working directory, in a folder named by
		// the slug of the descriptor URL. Removing it keeps the next test from finding the corpus
		// already downloaded.
		FileUtils.deleteDirectory(new File("corpora/" + Utils.toSlug(url + "corpus.xml")));
	}

	private DocConverter parse(String... options) throws Exception {
		Args args = new Args();
		// JCommander fills `args` from the options; with no options every default stays.
		JCommander.newBuilder().addObject(args).build().parse(options);
		// The served descriptor is asked for with subset `a`. `missing.xml` gets a 404 from the
		// handler above.
		File xml = TestSupport.write(new File(dir, "doc.xml"), "<DOCUMENT><DOMAIN><CORPUS url='" + url
				+ "corpus.xml' subset='a'/><CORPUS url='" + url + "missing.xml'/></DOMAIN></DOCUMENT>");
		DocConverter doc = new DocConverter(new MitaTec(args), xml);
		doc.parse();
		return doc;
	}

	@Test
	void documentLoadsRemoteCorpusOnlyWhenDownloaded() throws Exception {
		DocConverter doc = parse();
		// Without the option nothing is fetched. Each corpus gets an error keyed `CORPUS:` plus
		// its URL, and the domain stays empty.
		assertEquals("REMOTE CORPUS IS NOT DOWNLOADED!", doc.domainFilesError.get("CORPUS:" + url + "corpus.xml"));
		assertEquals("REMOTE CORPUS DESCRIPTOR IS NOT DOWNLOADED!", doc.domainFilesError.get("CORPUS:" + url + "missing.xml"));
		assertTrue(doc.domain.isEmpty());

		// With the option the descriptor and its files are fetched. Only `s.eaf` joins the domain
		// because `other.eaf` belongs to subset `b`. Its media file then exists locally.
		doc = parse("--download-remote-corpus");
		assertFalse(doc.domainFilesError.containsKey("CORPUS:" + url + "corpus.xml"));
		assertEquals(1, doc.domain.size());
		assertEquals("hello", doc.domain.get(0).annotations.values().iterator().next().value);
		assertTrue(doc.domain.get(0).mediaFiles.get(0).file.isFile());
	}

	@Test
	void corpusManagerDownloadsWithProgress() throws Exception {
		TestSupport.Ws ws = TestSupport.Ws.connect();
		// With no `action` the call only reports the corpus state, which is not yet downloaded.
		JSONObject r = ws.call("corpus-manager", new JSONObject().put("url", url + "corpus.xml").put("subset", "a"));
		assertFalse(r.getJSONObject("r").getJSONObject("corpus").getBoolean("downloaded"), r.toString());

		r = ws.call("corpus-manager", new JSONObject().put("url", url + "corpus.xml").put("subset", "a").put("action", "download"));
		JSONObject corpus = r.getJSONObject("r").getJSONObject("corpus");
		assertTrue(corpus.getBoolean("downloaded"), r.toString());
		// The descriptor lists `s.eaf` first and the video second, so entry 1 of `files` is
		// compared with the video's length.
		assertEquals(new File(dir, "site/media/v.mp4").length(), corpus.getJSONArray("files").getJSONObject(1).getLong("size"));
		// Waits up to 1 second for a progress message reporting 100 percent over 2 files: the .eaf
		// and the video.
		ws.await(m -> "corpus-download-progress".equals(m.optString("_")) && m.getInt("percent") == 100
				&& m.getInt("files") == 2, 1);
		ws.close();
	}
}

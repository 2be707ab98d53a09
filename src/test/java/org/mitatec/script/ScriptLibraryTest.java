package org.mitatec.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mitatec.TestSupport.convert;
import static org.mitatec.TestSupport.ffmpeg;
import static org.mitatec.TestSupport.video;
import static org.mitatec.TestSupport.write;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitatec.TestSupport;
import org.mitatec.util.FFMPEG;

/**
 * The shipped scripts (scripts/), run by the tags of converted documents.
 */
class ScriptLibraryTest {

	@TempDir
	File dir;

	/** An .eaf on the given media whose tier T holds one annotation a second: the values given. */
	File eaf(String name, File media, String... values) throws Exception {
		return TestSupport.eaf(new File(dir, name), "MEDIA_URL='file://" + media.getAbsolutePath() + "'", values);
	}

	File doc(String name, String head, String sections) throws Exception {
		return write(new File(dir, name), "<DOC title='t'>" + head + sections + "</DOC>");
	}

	static String domain(String... eafs) {
		return "<DOMAIN><FILE path='" + String.join("'/><FILE path='", eafs) + "'/></DOMAIN>";
	}

	/** The toolkit files that the page's src and poster attributes name, in page order. */
	static List<File> assets(String page) {
		List<File> files = new ArrayList<>();
		// The lazy prefix makes the group start at the first "assets/" in the attribute. The file
		// is then resolved against the working directory, where the toolkit keeps its assets.
		Matcher m = Pattern.compile("(?:src|poster)=\"[^\"]*?(assets/[^\"]+)\"").matcher(page);
		while (m.find()) files.add(new File(m.group(1)).getAbsoluteFile());
		return files;
	}

	@Test
	void listViewOpLimitJsBlockAndBarChartWithLegend() throws Exception {
		// none.mp4 does not exist. Lists and charts are expected to render without media.
		eaf("a.eaf", new File(dir, "none.mp4"), "one", "two", "three");
		String page = convert(doc("d.xml", domain(dir + "/a.eaf"), "<SECTION>"
				+ "<VIEW type='list'><SELECT tier='T'/><OP limit='2'/><JS>list.remove(0); list</JS></VIEW>"
				+ "<CHART type='bar'><SELECT tier='T'/><OP limit='2'/><OP values=''/><LEGEND type='list'/></CHART>"
				+ "<CHART type='bar'><SELECT tier='T'/><OP values=''/><LEGEND/></CHART>"
				+ "<IFTAGS condition=\"variables.n = 2; doc.html.append('[json:' + Packages.org.mitatec.script.ScriptContext.current.stringify("
				+ "{u: undefined, j: {toJSON: function () { return 1; }}, v: variables}) + ']'); false\"/></SECTION>"));
		// script objects and the variables map, as JSON.stringify gives them
		assertTrue(page.contains("[json:{\"j\":1,\"v\":{\"n\":2}}]"), page);
		// the OP kept two annotations, the JS block dropped the first
		assertTrue(page.contains("<div class=\"view view-list \"><ul><li><span class=\"value\">two</span> <span class=\"tier\">T</span>"
				+ " <span class=\"time\">0:00:01-0:00:02</span></li></ul></div>"), page);
		// the chart's data is the values of the annotations that the OP kept, as JSON
		Matcher m = Pattern.compile("var data = \\[\"one\",\"two\"\\]; "
				+ "var chart(\\d+) = chart\\['bar'\\]\\(data, \\{ id:'chart\\1', .*?\\);legend\\.list\\(chart\\1,document\\.getElementById"
				+ "\\('legend-\\1'\\),\\{\\}\\);</script>").matcher(page);
		assertTrue(m.find(), page);
		assertTrue(page.contains("<div id=\"legend-" + m.group(1) + "\" class=\"chart-legend chart-legend-list\"></div><svg id=\"chart"
				+ m.group(1) + "\"></svg>"), page);
		assertTrue(page.contains("chart['bar'] = function(data, {") && page.contains("legend.list = function (chart, element, options)"), page);
		// a legend without a type leaves its chart without a legend
		assertTrue(page.matches("(?s).*var data = \\[\"one\",\"two\",\"three\"\\]; var chart\\d+ = chart\\['bar'\\]\\(data, \\{[^<]*\\);</script></div>.*"), page);
	}

	@Test
	void videoViewCutsClipsAndPostersOrBlankAssetsInPreview() throws Exception {
		// The assets folder is shared between runs. The nanoTime prefix makes this run's asset
		// names unique, and they are checked by that prefix.
		String id = "v" + System.nanoTime();
		File video = video(new File(dir, "v.mp4"));
		eaf(id + ".eaf", video, "one", "two");
		// A two-second sine tone generated by ffmpeg's lavfi input.
		eaf(id + "s.eaf", ffmpeg(new File(dir, "s.wav"), "-f", "lavfi", "-i", "sine=d=2"), "beep");
		String sections = "<SECTION><VIEW type='video'><SELECT value-match='two|beep'/></VIEW></SECTION>";
		List<File> files = assets(convert(doc("d.xml", domain(dir + "/" + id + ".eaf", dir + "/" + id + "s.eaf"), sections)));
		// a clip of the second video second and a frame of it; the sound's clip and its waveform
		assertEquals(4, files.size(), "" + files);
		for (File f : files) {
			assertTrue(f.getName().startsWith(id) && f.length() > 0, f + " is not made");
			f.delete();
		}
		// "two" sits at 1000 to 2000 ms in the video, and "beep" at 0 to 1000 ms in the sound.
		assertTrue(files.get(0).getName().endsWith("_1000_2000.mp4") && files.get(1).getName().endsWith(".jpg"), "" + files);
		assertTrue(files.get(2).getName().endsWith("_0_1000.wav") && files.get(3).getName().contains("_audio_details_"), "" + files);

		File blank = new File("assets/blank.mp4"), blankPoster = new File("assets/blank.png");
		// The placeholders are removed first, so the assertions show that the preview run made
		// them again.
		blank.delete();
		blankPoster.delete();
		// In test mode the view names the blank placeholders instead of cutting clips.
		files = assets(convert(doc("p.xml", "<GLOBAL test-mode='true'/>" + domain(dir + "/" + id + ".eaf"), sections)));
		assertEquals(List.of(blank.getAbsoluteFile(), blankPoster.getAbsoluteFile()), files);
		assertTrue(blank.length() > 0 && blankPoster.length() > 0);

		// an input setting past the file's media takes the first; clip() reports progress to a plain function
		TestSupport.eaf(new File(dir, id + "m.eaf"), "MEDIA_URL='file://" + video + "'/><MEDIA_DESCRIPTOR MEDIA_URL='file://" + video + "'", "one");
		String page = convert(doc("m.xml", "<GLOBAL video-input='3' snap-input='3'/>" + domain(dir + "/" + id + "m.eaf"), sections.replace("two|beep", "one")
				+ "<SECTION><IFTAGS condition=\"var n = 0; doc.domain.get(0).mediaFiles.get(0).clip({output: '" + dir + "/p.mp4', stop: 500,"
				+ " onProgress: function (p) { n++; }}); doc.html.append('[progress:' + (n > 0) + ']'); false\"/></SECTION>"));
		assertTrue(page.contains("[progress:true]"), page);
		files = assets(page);
		// With input 3 out of range, the first media still gives a clip and a poster.
		assertEquals(2, files.size(), page);
		for (File f : files) {
			assertTrue(f.length() > 0, f + " is not made");
			f.delete();
		}
	}

	@Test
	void processorConvertsPipelineMediaOnceWithCacheAndFalseAbortsItsSection() throws Exception {
		String id = "c" + System.nanoTime();
		eaf(id + ".eaf", video(new File(dir, "v.mp4")), "one");
		File xml = doc(id + ".xml", domain(dir + "/" + id + ".eaf"),
				"<SECTION><PROC type='convert' vf='scale=80:60' pipeline-cache='true' pipeline-cache-id='p'/>"
						+ "<VIEW type='video'><SELECT tier='T'/></VIEW></SECTION>"
						+ "<SECTION><PROC type='convert' format='nosuch'/><NOTE>skipped</NOTE></SECTION><SECTION><NOTE>built</NOTE></SECTION>"
						// a pipeline asked whether to abort goes on; an exec gives every line its process writes
						+ "<SECTION><IFTAGS condition=\"doc.pipe.shouldAbort(); var w = api.exec(['sh', '-c', 'exec 2>&amp;-; for i in 1 2 3; do echo $i; sleep 0.3; done']);"
						+ " w.run() == 0 &amp;&amp; w.lines.size() == 3\"><NOTE>went on</NOTE></IFTAGS></SECTION>");
		String page = convert(xml);
		File clip = assets(page).get(0);
		// the view cut its clip from the converted media
		assertEquals(80, FFMPEG.ffprobe.probe(clip.getPath()).getStreams().get(0).width);
		assertFalse(page.contains("skipped"), page);
		assertTrue(page.contains("<div class=\"note\">built</div>"), page);
		assertTrue(page.contains("<div class=\"note\">went on</div>"), page);
		// a second run takes the converted media from the cache: a new conversion would be another temp file, so another clip
		assertEquals(clip, assets(convert(xml)).get(0));
		for (File f : assets(page)) f.delete();
	}

	@Test
	void scriptedTagAndFooterMod() throws Exception {
		String page = convert(doc("d.xml", "<MODS><MOD id='footer' text='Made &amp; kept'/></MODS>", "<SECTION><NOTE kind='tip'>Hello</NOTE></SECTION>"));
		assertTrue(page.contains("<div class=\"note tip\">Hello</div>"), page);
		assertTrue(page.contains("<footer class=\"mod-footer\">Made &amp; kept</footer></body>"), page);
		// Splitting on "<footer" gives one more piece than there are footers, so the footer
		// appears exactly once.
		assertEquals(1, page.split("<footer").length - 1, page);
	}

	@Test
	void documentWritesAndReadsMongoThroughTheApi() throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		try {
			// Port 0 picks a free port, which is then passed to the conversion as --mongo-port.
			server.bind("127.0.0.1", 0);
			int port = server.getLocalAddress().getPort();
			String page = convert(doc("d.xml", "", "<SECTION><IFTAGS condition=\"var c = doc.api.getMongo().db.getCollection('notes');"
					+ " c.insertOne(new org.bson.Document('text', 'hi')); c.find().first().getString('text') == 'hi'\">"
					+ "<NOTE>read back</NOTE></IFTAGS></SECTION>"), "--mongo-host", "127.0.0.1", "--mongo-port", "" + port, "--mongo-db", "mdb");
			assertTrue(page.contains("<div class=\"note\">read back</div>"), page);
			try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
				// The document wrote to the database named by --mongo-db.
				assertEquals(1, client.getDatabase("mdb").getCollection("notes").countDocuments());
			}
		} finally {
			server.shutdownNow();
		}
	}
}

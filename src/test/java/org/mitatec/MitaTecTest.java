package org.mitatec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line start: converting examples/, and a test document run with --test.
 */
class MitaTecTest {

	@Test
	void convertsTheExampleDocument(@TempDir File dir) throws Exception {
		String page = TestSupport.convert(TestSupport.example());
		// the TOC lists the sections, the loop's headings and the imported document
		assertTrue(page.contains("<toc><ol><li><a href=\"#conversation\">Conversation</a></li>"), page);
		assertTrue(page.contains("<a href=\"#round-two\">Round two</a>"), page);
		// Section numbers in toc-id follow the example's section order; reordering the example
		// changes "2." and "6.1.".
		assertTrue(page.contains("<h3 id=\"round-one\"><span class=\"toc-id\">6.1.</span>Round one</h3>"), page);
		assertTrue(page.contains("<h4 id=\"from-another-document\">"), page);
		// GLOBAL settings, STYLE colours and CSS, the MOD footer
		assertTrue(page.contains("The GLOBAL greeting is set."), page);
		assertTrue(page.contains("const CHART_COLORS = {\"nod\":\"#ff7f0e\",\"wave\":\"#1f77b4\"};"), page);
		assertTrue(page.contains("<style>.note { border: 1px solid #999; padding: .5em; }</style>"), page);
		assertTrue(page.contains("<footer class=\"mod-footer\">Converted from examples/example.xml</footer>"), page);
		// the false IFTAGS branch is left out
		assertFalse(page.contains("This note is left out"), page);
		// the JS block and the OP keep one greeting; ref-tier with ref-value keeps Anna's first gesture
		assertTrue(page.contains("<section><h2 id=\"greetings\"><span class=\"toc-id\">2.</span>Greetings</h2><div class=\"part part-view\">"
				+ "<div class=\"view view-list \"><ul><li><span class=\"value\">hello there</span>"), page);
		// Only the text between the greetings and gestures ids is searched, so "hi Anna" elsewhere
		// is allowed. Greetings must come before gestures, or substring throws.
		assertFalse(page.substring(page.indexOf("id=\"greetings\""), page.indexOf("id=\"gestures\"")).contains("hi Anna"), page);
		assertTrue(page.contains("Welcome to the talk"), page);
		// the chart counts the gestures' values
		assertTrue(page.contains("var data = [\"wave\",\"nod\",\"wave\"]; var chart") && page.contains("chart['bar'](data, { id:'chart"), page);
		// Only the asset's folder and extension are fixed, not its file name.
		assertTrue(page.matches("(?s).*<video controls preload=\"none\" src=\"\\.\\./assets/[^\"]+\\.mp4\".*"), page);

		// an import before any heading; a loop whose iteration fails gives the section back its assets
		TestSupport.write(new File(dir, "part.xml"), "<DOC><SECTION title='Part'><NOTE>imported</NOTE></SECTION></DOC>");
		// The media path points at no file.
		TestSupport.eaf(new File(dir, "a.eaf"), "MEDIA_URL='file:///none.mp4'", "one");
		page = TestSupport.convert(TestSupport.write(new File(dir, "i.xml"), "<DOC><DOMAIN><FILE path='" + dir + "/a.eaf'/></DOMAIN>"
				+ "<SECTION><DOC path='part.xml'/></SECTION><SECTION><IFTAGS condition=\"doc.addAsset(doc.domain.get(0).mediaFiles.get(0), 'x.mp4'); false\"/>"
				+ "<LOOP condition=\"if (variables.i) throw 'stop'; variables.i = 1\"/>"
				+ "<IFTAGS condition=\"doc.html.append('[assets:' + doc.sectionAssets.size() + ']'); false\"/></SECTION></DOC>"));
		assertTrue(page.contains("<div class=\"note\">imported</div>"), page);
		assertTrue(page.contains("[assets:1]"), page);
	}

	@Test
	void testDocumentCountsPassingAndFailingTests(@TempDir File dir) throws Exception {
		File doc = TestSupport.write(new File(dir, "t.xml"), "<DOC><SECTION><TEST name='suite'>"
				+ "<TEST name='passes' code='1 + 1 == 2'/><TEST name='fails' code='1 + 1 == 3'/></TEST></SECTION></DOC>");
		// Test results go to the log on the error stream; the failing test is named after its
		// file.
		String log = stderr("--test", doc.getPath());
		assertTrue(log.contains("TESTS COMPLETED, PASSED 1/2"), log);
		assertTrue(log.contains("[t.xml] fails"), log);
	}

	@Test
	void convertLogsTheDomainFilesLeftOut(@TempDir File dir) throws Exception {
		// none.eaf is never written, so the domain file is missing.
		File doc = TestSupport.write(new File(dir, "d.xml"), "<DOC><DOMAIN><FILE path='" + dir + "/none.eaf'/></DOMAIN></DOC>");
		String log = stderr(doc.getPath());
		assertTrue(log.contains("Domain file " + dir + "/none.eaf left out"), log);
		// a document that isn't well-formed is reported
		log = stderr(TestSupport.write(new File(dir, "bad.xml"), "<DOC><SECTION></DOC>").getPath());
		assertTrue(log.contains("Can't parse bad.xml"), log);
	}

	/** What the start writes to the error stream, where the log goes. */
	static String stderr(String... argv) throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(log, true));
		try {
			TestSupport.run(argv);
		} finally {
			System.setErr(err);
		}
		return log.toString();
	}
}

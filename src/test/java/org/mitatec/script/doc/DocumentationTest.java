/*
 * Runs the toolkit with `--doc` and checks the three files it writes in the working directory:
 * `documentation.html`, `definitions.json` and `scripting-guide.html`. Both HTML pages and the
 * JSON carry the version from `MitaTec.getVersion()`.
 */
package org.mitatec.script.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.mitatec.MitaTec;
import org.mitatec.TestSupport;

/**
 * `--doc` on the shipped scripts.
 */
class DocumentationTest {

	@Test
	void documentsTheShippedScripts() throws Exception {
		TestSupport.run("--doc");

		String html = TestSupport.read(new File("documentation.html"));
		// Each shipped script gets an element whose id is its kind and name joined by a hyphen.
		for (String id : new String[] { "views-list", "views-video", "charts-bar", "operations-limit", "processors-convert" }) {
			assertTrue(html.contains("id=\"" + id + "\""), id + " in " + html);
		}
		assertTrue(html.contains("<a href=\"#tags-note\">NOTE</a>"), html);
		// usage examples in the doc blocks are shown as text
		assertTrue(html.contains("&lt;OP limit=\"3\"/&gt;"), html);
		// attributes from @attr and from a chart's options (@chart), and the command-line usage
		assertTrue(html.contains("<li><i>vf</i> <em title=\"type of the attribute\">(string"), html);
		// `width` comes from a chart's options rather than an `@attr` line.
		assertTrue(html.contains("<li><i>width</i>"), html);
		assertTrue(html.contains("--download-remote-corpus"), html);
		assertTrue(html.contains(MitaTec.getVersion() + "</h1>"), html);

		JSONObject definitions = new JSONObject(TestSupport.read(new File("definitions.json")));
		assertEquals(MitaTec.getVersion(), definitions.getString("version"));
		// Definitions group scripts by kind, each keyed by name.
		assertTrue(definitions.getJSONObject("view").keySet().containsAll(java.util.Set.of("list", "video")), definitions.toString());
		assertTrue(definitions.getJSONObject("op").has("limit"), definitions.toString());
		// The first documented attribute of the NOTE tag is `kind`.
		assertEquals("kind", definitions.getJSONObject("tag").getJSONObject("note").getJSONArray("attributes").getJSONObject(0).getString("name"));

		assertTrue(TestSupport.read(new File("scripting-guide.html")).contains("</i> " + MitaTec.getVersion() + "</h1>"));
	}
}

/*
 * Writes three documentation files into atk.path. It first writes documentation.html and
 * definitions.json from one Builder. It then writes scripting-guide.html, read with
 * Utils.readResource, after turning its @RESOURCE: references into base64 data URIs and filling in
 * the $ATK and $VERSION placeholders.
 */
package org.mitatec.script.doc;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.mitatec.MitaTec;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Documentation {
	static final Logger log = LoggerFactory.getLogger(Documentation.class);

	private static final String PREFIX = "@RESOURCE:";

	public static void generate(MitaTec atk) {
		try {
			log.info("Generating documentation - AVAA Toolkit " + MitaTec.getVersion());

			// Documentation builder
			Builder builder = new Builder(atk);

			//
			// documentation.html
			//
			File f = new File(atk.path + "/documentation.html");
			FileUtils.writeStringToFile(f, builder.html.toString(), StandardCharsets.UTF_8);
			log.info("documentation.html generated");

			//
			//  definitions.json
			//
			f = new File(atk.path + "/definitions.json");
			FileUtils.writeStringToFile(f, builder.toJSON().toString(), StandardCharsets.UTF_8);
			log.info("definitions.json generated");

			//
			// Scripting guide
			//
			String s = Documentation.embedResources(Utils.readResource("scripting-guide.html"));
			s = StringUtils.replace(s, "$ATK", "<i class=\"atk\">AVAA Toolkit</i>");
			s = StringUtils.replace(s, "$VERSION", MitaTec.getVersion());

			f = new File(atk.path + "/scripting-guide.html");
			FileUtils.writeStringToFile(f, s, StandardCharsets.UTF_8);
			log.info("scripting-guide.html generated");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String embedResources(String s) {
		// embed resources 
		// syntax: @RESOURCE:icons/make-v-column.svg
		int p = s.indexOf(PREFIX);
		// Each pass replaces every copy of the found marker at once and rescans from the start.
		// Base64 text contains no '@', so the marker count drops on each pass. A marker with no
		// double quote after it makes substring throw, which generate catches.
		while (p != -1) {
			String res = s.substring(p + PREFIX.length(), s.indexOf("\"", p));
			log.info("EMBEDDING RESOURCE: {}", res);

			String ext = FilenameUtils.getExtension(res).toLowerCase();
			String b64 = Utils.readResourceAsBase64(res);
			// The MIME subtype is the lower-cased extension, e.g. "icons/a.png" gives
			// "data:image/png;base64, ...", and svg is "svg+xml".
			s = StringUtils.replace(s, PREFIX + res, "data:image/" + ("svg".equals(ext) ? "svg+xml" : ext) + ";base64, " + b64);

			p = s.indexOf(PREFIX);
		}
		return s;
	}
}

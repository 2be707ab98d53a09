package org.mitatec.formats;

import org.apache.commons.io.FilenameUtils;
import org.mitatec.DocConverter;
import org.mitatec.model.AnnotationFile;
import org.w3c.dom.Element;

/**
 * Makes the annotation file of a FILE element by the extension of its path.
 */
public class Formats {
	public static AnnotationFile toAnnotationFile(DocConverter doc, Element e) throws Exception {
		String path = e.getAttribute("path");
		AnnotationFile af;
		// Lowercasing accepts ".EAF". A path without an extension gives "" and throws.
		switch (FilenameUtils.getExtension(path).toLowerCase()) {
			case "eaf":
				af = new EAF(doc);
				break;
			default:
				throw new Exception("unknown annotation file format: " + path);
		}
		// parseElement resolves the path into file, as GenericProvider relies on, and parse then
		// reads that file.
		af.parseElement(e);
		af.parse();
		return af;
	}
}

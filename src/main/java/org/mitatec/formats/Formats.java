package org.mitatec.formats;

import org.mitatec.DocConverter;
import org.mitatec.model.AnnotationFile;
import org.w3c.dom.Element;

// THIN: filled by the annotation files issue
public class Formats {
	public static AnnotationFile toAnnotationFile(DocConverter doc, Element e) throws Exception {
		throw new Exception("not implemented");
	}
}

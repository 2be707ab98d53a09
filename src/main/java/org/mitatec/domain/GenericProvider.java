package org.mitatec.domain;

import org.mitatec.DocConverter;
import org.w3c.dom.Element;

// THIN: filled by the annotation files issue
public class GenericProvider {
	DocConverter doc;
	Element element;

	public GenericProvider(DocConverter doc, Element element) {
		this.doc = doc;
		this.element = element;
	}

	public void load() throws Exception {
		throw new Exception("not implemented");
	}
}

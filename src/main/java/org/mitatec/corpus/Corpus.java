package org.mitatec.corpus;

import java.util.List;

import org.mitatec.model.AnnotationFile;

/**
 * The annotation files of a document, over the document's own domain list.
 */
public class Corpus {

	public List<AnnotationFile> files;
	// time of the corpus's start, read from DOMAIN's beginning attribute
	public long beginning = 0;

	/**
	 * The list is held, not copied, so add appends to the caller's list.
	 */
	public Corpus(List<AnnotationFile> files) {
		this.files = files;
	}

	public void add(AnnotationFile af) {
		files.add(af);
	}
}

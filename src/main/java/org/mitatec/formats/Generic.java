package org.mitatec.formats;

import org.mitatec.DocConverter;
import org.mitatec.model.AnnotationFile;

/**
 * An empty annotation file that scripts fill (api.createAnnotationFile()).
 */
public class Generic extends AnnotationFile {
	/**
	 * GenericProvider also uses an unfilled instance, only to resolve a path the way a FILE
	 * element does.
	 */
	public Generic(DocConverter doc) throws Exception {
		super(doc);
	}
}

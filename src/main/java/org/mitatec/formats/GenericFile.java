package org.mitatec.formats;

import java.io.File;

import org.mitatec.DocConverter;

/**
 * An empty annotation file bound to its source file, that provider scripts fill
 * (api.createAnnotationFile(file)).
 */
public class GenericFile extends Generic {
	public GenericFile(DocConverter doc, File file) throws Exception {
		super(doc);
		// The source file is bound at construction; otherwise this is the same as Generic.
		setSourceFile(file);
	}
}

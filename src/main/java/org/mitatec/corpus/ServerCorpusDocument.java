package org.mitatec.corpus;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mitatec.util.Utils;

/**
 * A document of a server corpus, named "<corpus id>/<file name>"; clients refer to it as
 * "@<name>".
 */
public class ServerCorpusDocument {

	/**
	 * Shared by all corpora and cleared by AVAAConf.reload before they are rebuilt.
	 */
	public static final Map<String, ServerCorpusDocument> documents = new ConcurrentHashMap<>();

	public String name;
	public File file;
	// unique among server documents, used in the output folder names
	public String uid;

	ServerCorpusDocument(String name, File file) {
		this.name = name;
		this.file = file;
		// The first 12 characters of Utils.md5(name). The value depends on the name alone, so a
		// document keeps its uid across reloads.
		this.uid = Utils.md5(name).substring(0, 12);
	}

	static ServerCorpusDocument add(String name, File file) {
		ServerCorpusDocument d = new ServerCorpusDocument(name, file);
		// Replaces any earlier document of the same name.
		documents.put(name, d);
		return d;
	}

	/**
	 * The document of that name, null when none.
	 */
	public static ServerCorpusDocument get(String name) {
		return documents.get(name);
	}
}

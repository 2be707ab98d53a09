/*
 * Keeps one cache of stored pipeline results per document id in a static map, created on first
 * request, so every pipe for the same document shares it. The id given to the constructor is not
 * stored.
 */
package org.mitatec.script;

import java.util.HashMap;
import java.util.Map;

import org.mitatec.DocConverter;

public class PipeDocumentCache {

	public static Map<String, PipeDocumentCache> cache = new HashMap<String, PipeDocumentCache>();

	public static PipeDocumentCache get(DocConverter doc) {
		if (!cache.containsKey(doc.id)) {
			cache.put(doc.id, new PipeDocumentCache(doc.id));
		}
		return cache.get(doc.id);
	}

	public Map<String, PipeCache> pipeCache = new HashMap<String, PipeCache>();

	public PipeDocumentCache(String id) {
	}
}

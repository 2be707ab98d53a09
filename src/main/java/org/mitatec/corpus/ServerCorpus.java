package org.mitatec.corpus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mitatec.util.Utils;
import org.w3c.dom.Element;

/**
 * A folder of documents that the server offers, read from a CORPUS element of the config's
 * SERVER section (id, path, public).
 */
public class ServerCorpus {

	public String id;
	public File folder;
	public boolean isPublic;
	public List<ServerCorpusDocument> documents = new ArrayList<>();

	public ServerCorpus(Element e) {
		// a relative path is taken against the toolkit root, the working directory
		folder = new File(e.getAttribute("path")).getAbsoluteFile().toPath().normalize().toFile();
		// The id defaults to the folder's name.
		id = e.hasAttribute("id") ? e.getAttribute("id") : folder.getName();
		isPublic = Utils.isAttrTrue(e, "public");
		// Only .xml files directly in the folder count, with the extension matched in any case.
		// listFiles gives null for a missing or unreadable folder, which leaves no documents.
		File[] files = folder.listFiles((java.io.FileFilter) new WildcardFileFilter("*.xml", IOCase.INSENSITIVE));
		if (files == null) return;
		for (File f : files) {
			// Two corpora with the same id and file name share one registry name, and the later
			// one replaces the earlier.
			documents.add(ServerCorpusDocument.add(id + "/" + f.getName(), f));
		}
	}

	public JSONObject toJSON() {
		JSONArray docs = new JSONArray();
		for (ServerCorpusDocument d : documents) {
			// The "@" prefix is how clients refer to server documents.
			docs.put(new JSONObject().put("name", "@" + d.name).put("file", d.file.getName()));
		}
		return new JSONObject().put("id", id).put("public", isPublic).put("documents", docs);
	}
}

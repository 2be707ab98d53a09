/*
 * Loads the toolkit's XML config into public fields that the rest of the program reads directly.
 * The constructor reads the file once when it exists. A missing or unreadable file is only logged,
 * and the defaults stay. reload can be called again later. It empties the folder list, the PDF
 * settings, the path replacers and the whole server section before refilling them. Only direct
 * children of the root, and of PDF and SERVER elements, are read. Reloading also empties the
 * shared ServerCorpusDocument registry, which the ServerCorpus constructors then refill.
 */
package org.mitatec;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mitatec.corpus.ServerCorpus;
import org.mitatec.corpus.ServerCorpusDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The settings read from the config file at the toolkit root.
 */
public class AVAAConf {

	private static final Logger log = LoggerFactory.getLogger(AVAAConf.class);

	public static final String FILE_NAME = "avaa-config.xml";

	public File confFile;
	// folders, or single .xml files, that the server lists and lets edit
	public List<String> dirs = new ArrayList<>();
	// "auto" or the path of a browser able to print a page to PDF
	public String pdfExe = "auto";
	public List<String> pdfArgs = new ArrayList<>();
	// media path rewrites, from -> to
	public Map<String, String> pathReplacers = new LinkedHashMap<>();
	/**
	 * Replaced by the path of the last FONT element. When the file has no FONT element, reload
	 * leaves this value as it was, and does the same for updateURL.
	 */
	public String fontPath = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
	public String updateURL = "https://updates.example/version.json";

	public Element serverElement;
	public Element serverLogin;
	public String serverGreet = "";
	public List<ServerCorpus> serverCorpora = new ArrayList<>();
	public File serverOutputDir;
	public String serverOutputURL = "";

	public AVAAConf(File confFile) {
		this.confFile = confFile;
		if (confFile.exists()) {
			try {
				reload();
			} catch (Exception ex) {
				log.error("Can't read {}: {}", confFile.getAbsolutePath(), ex.getMessage());
			}
		} else {
			log.warn("No config file at {}", confFile.getAbsolutePath());
		}
	}

	public void reload() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Turning off external entities keeps a DOCTYPE in the config from making the parser read
		// other files or URLs.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document xml = dbf.newDocumentBuilder().parse(confFile);
		Element root = xml.getDocumentElement();

		dirs.clear();
		for (Element e : children(root, "DIR")) dirs.add(e.getAttribute("path"));

		pdfExe = "auto";
		pdfArgs.clear();
		for (Element e : children(root, "PDF")) {
			if (e.hasAttribute("exe")) pdfExe = e.getAttribute("exe");
			for (Element a : children(e, "ARG")) pdfArgs.add(a.getTextContent().trim());
		}

		pathReplacers.clear();
		for (Element e : children(root, "PATH_REPLACER")) pathReplacers.put(e.getAttribute("from"), e.getAttribute("to"));

		for (Element e : children(root, "FONT")) fontPath = e.getAttribute("path");
		for (Element e : children(root, "UPDATES")) updateURL = e.getAttribute("url");

		serverElement = null;
		serverLogin = null;
		serverGreet = "";
		serverCorpora.clear();
		serverOutputDir = null;
		serverOutputURL = "";
		// Cleared before the corpora are rebuilt, because each new ServerCorpus adds its documents
		// to this registry. Without it, documents of removed corpora could still be found by name.
		ServerCorpusDocument.documents.clear();
		for (Element e : children(root, "SERVER")) {
			serverElement = e;
			// An empty or absent output-dir leaves the folder null, rather than a File of the
			// empty path.
			if (!e.getAttribute("output-dir").isEmpty()) serverOutputDir = new File(e.getAttribute("output-dir"));
			serverOutputURL = e.getAttribute("output-url");
			for (Element l : children(e, "LOGIN")) serverLogin = l;
			for (Element g : children(e, "GREET")) serverGreet = g.getTextContent().trim();
			for (Element c : children(e, "CORPUS")) serverCorpora.add(new ServerCorpus(c));
		}
	}

	/**
	 * Unlike getElementsByTagName, this matches only direct child elements. For example, a DIR
	 * nested inside SERVER is not taken as a listed folder.
	 */
	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element && tag.equals(nl.item(i).getNodeName())) list.add((Element) nl.item(i));
		}
		return list;
	}
}

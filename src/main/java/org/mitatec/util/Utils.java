/*
 * Static helpers with no shared state: they escape and hash text, measure and read files and
 * class-path resources, encode Base64, and turn DOM elements into attribute maps, tree paths,
 * plain text or XML text. Failures in folder measuring, element serialising and resource reading
 * are logged and become 0, an empty string or null. The file, Base64 and URL readers pass their
 * IOException on, and md5 wraps its failure in a RuntimeException.
 */
package org.mitatec.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers shared by the converter, the scripts and the server calls.
 */
public class Utils {

	private static final Logger log = LoggerFactory.getLogger(Utils.class);

	/**
	 * Null gives an empty string. Each of the five markup characters becomes its entity and every
	 * other char is copied, so a<b becomes a&lt;b.
	 */
	public static String escapeHTML(String s) {
		if (s == null) return "";
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#039;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Size in bytes, 0 when the file is absent.
	 */
	public static long fileSize(File f) {
		return f.exists() ? f.length() : 0;
	}

	public static long fileSize(Path p) {
		return fileSize(p.toFile());
	}

	/**
	 * Total size of the files under a folder, 0 when it is absent.
	 */
	public static long folderSize(Path p) {
		// A missing path or a plain file gives 0 here. Only regular files are summed, so
		// directories add nothing themselves.
		if (!Files.isDirectory(p)) return 0;
		// The stream is closed to release directory handles. Only an IOException thrown while
		// opening the walk is caught, and it gives 0 for the whole folder.
		try (Stream<Path> walk = Files.walk(p)) {
			return walk.filter(Files::isRegularFile).mapToLong(Utils::fileSize).sum();
		} catch (IOException ex) {
			log.warn("can't measure {}", p);
			return 0;
		}
	}

	public static String fileToBase64(File f) throws IOException {
		return Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(f));
	}

	public static String toBase64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The attributes in document order.
	 */
	public static Map<String, String> getElementAttributes(Element e) {
		Map<String, String> attr = new LinkedHashMap<>();
		NamedNodeMap nnm = e.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			// Each attribute's node name keys its value, and the LinkedHashMap keeps the order in
			// which the NamedNodeMap lists them.
			attr.put(nnm.item(i).getNodeName(), nnm.item(i).getNodeValue());
		}
		return attr;
	}

	public static URL getResource(String name) {
		return Utils.class.getClassLoader().getResource(name);
	}

	/**
	 * A path of tag names with the index of each element among its element siblings, for
	 * example "/DOC[0]/SECTION[1]/VIEW[0]".
	 */
	public static String getTreeRef(Element e) {
		StringBuilder ref = new StringBuilder();
		Node n = e;
		// Climbs parent by parent until it meets a node that is not an element, such as the
		// Document, so the root element is the first step of the path.
		while (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
			int index = 0;
			// The index counts preceding element siblings of any tag name, and text or comment
			// nodes don't shift it. A VIEW preceded by a TITLE element and whitespace text gets
			// [1].
			for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
				if (s.getNodeType() == Node.ELEMENT_NODE) index++;
			}
			// Each step is prepended because the walk runs from the element up to the root.
			ref.insert(0, "/" + n.getNodeName() + "[" + index + "]");
			n = n.getParentNode();
		}
		return ref.toString();
	}

	public static boolean isAttrTrue(Element e, String attr) {
		// Only the exact text "true" counts. "TRUE", "1" and a missing attribute are all false.
		return "true".equals(e.getAttribute(attr));
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lower-case hex digits, so the 16-byte MD5 digest gives
			// 32 characters.
			for (byte b : d) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static String nodeToString(Element e, boolean omitXmlDeclaration, boolean indent) {
		try {
			// A new Transformer is built on each call. After a warning, a failure reaches the
			// caller as an empty string.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(sw));
			return sw.toString();
		} catch (Exception ex) {
			log.warn("can't serialize element {}", e.getNodeName());
			return "";
		}
	}

	public static String readFile(String path, Charset charset) throws IOException {
		return Files.readString(Path.of(path), charset);
	}

	/**
	 * A text resource of the program, null when it is missing.
	 */
	public static String readResource(String name) {
		// Class-loader lookup takes the name relative to the class-path root.
		try (InputStream in = Utils.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				log.error("missing resource {}", name);
				return null;
			}
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			log.error("can't read resource {}", name);
			return null;
		}
	}

	public static String readResourceAsBase64(String name) {
		try (InputStream in = Utils.class.getClassLoader().getResourceAsStream(name)) {
			// A missing resource gives null here without the error log that readResource writes.
			return in == null ? null : Base64.getEncoder().encodeToString(in.readAllBytes());
		} catch (IOException ex) {
			log.error("can't read resource {}", name);
			return null;
		}
	}

	public static String readStringFromURL(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Text of the element, CDATA included.
	 */
	public static String toPlainContent(Element e) {
		// getTextContent joins the text of all descendant nodes, so nested elements contribute
		// their text and lose their tags.
		return e.getTextContent();
	}

	/**
	 * Lower case ASCII letters and digits, other runs of characters turned into one "-".
	 */
	public static String toSlug(String s) {
		if (s == null) return "";
		// NFD splits accented letters into a base letter plus combining marks, and \p{M} then
		// removes the marks, so "Café Über" becomes "Cafe Uber" before lower-casing.
		String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		// Lower-casing comes before the filter so capitals survive as letters. The last replace
		// strips dashes at either end, so "  Hello, World! " gives "-hello-world-" and then
		// "hello-world".
		return n.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
	}

	/**
	 * A name read as ISO-8859-1 bytes, turned back into UTF-8.
	 */
	public static String utfize(String s) {
		// Each char below 256 maps back to its own byte and those bytes are decoded as UTF-8. A
		// char above 255 becomes a '?' byte first.
		return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
}

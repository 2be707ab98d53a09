package org.mitatec.corpus;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mitatec.MitaTec;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A corpus published on a web server, described by an XML descriptor at its url. Every element of
 * the descriptor with a `file` attribute (relative to the descriptor's url) names a file to fetch;
 * the PROVIDER elements among them are loaded as DocConverter loads a DOMAIN's providers. An
 * element with a `subset` attribute belongs to that subset only, one without to every subset.
 * The files go to corpora/<slug of the url> under the toolkit root.
 */
public class RemoteCorpus {

	private static final Logger log = LoggerFactory.getLogger(RemoteCorpus.class);

	/**
	 * The key uses the list's text, so subsets "a,b" and "b,a" make two separate entries.
	 */
	private static final Map<String, RemoteCorpus> corpora = new HashMap<>();

	public static class Progress {
		public int percent;
		// files fetched so far
		public int files;
		// bytes of all the files, and of those present so far
		public long size;
		public long downloaded;
	}

	public String url;
	public List<String> subsets;
	public File folder;
	public List<Element> providers = new ArrayList<>();
	// file path relative to the url and folder, to its size (-1 when the server does not tell)
	public Map<String, Long> files = new LinkedHashMap<>();
	public volatile boolean downloading = false;
	public Consumer<Progress> progressHandler;

	public static RemoteCorpus get(MitaTec atk, String url, String subset) throws Exception {
		// StringUtils.split drops empty tokens: "a,,b" gives [a, b], and "" gives an empty list,
		// which means every subset.
		return get(atk, url, Arrays.asList(StringUtils.split(subset, ",")));
	}

	/**
	 * Synchronized, so a url is fetched only once. The network fetch in the constructor makes
	 * other get calls wait.
	 */
	public static synchronized RemoteCorpus get(MitaTec atk, String url, List<String> subsets) throws Exception {
		String key = url + " " + subsets;
		RemoteCorpus rc = corpora.get(key);
		if (rc == null) {
			rc = new RemoteCorpus(atk, url, subsets);
			corpora.put(key, rc);
		}
		return rc;
	}

	/**
	 * The descriptor and every unknown remote size are fetched here. Any failure throws, and
	 * nothing is cached.
	 */
	private RemoteCorpus(MitaTec atk, String url, List<String> subsets) throws Exception {
		this.url = url;
		this.subsets = subsets;
		folder = new File(atk.path + "/corpora/" + Utils.toSlug(url));
		Document d;
		try (InputStream in = new URL(url).openStream()) {
			d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		// "*" matches every element at any depth, in document order.
		NodeList list = d.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String subset = e.getAttribute("subset");
			// An element is skipped if it has no file, or if its subset is set and not among the
			// requested ones. An empty request takes every element.
			if (!e.hasAttribute("file") || !subset.isEmpty() && !subsets.isEmpty() && !subsets.contains(subset))
				continue;
			if ("PROVIDER".equals(e.getTagName())) providers.add(e);
			String file = e.getAttribute("file");
			File local = new File(folder, file);
			// A local copy gives its length; otherwise a HEAD request asks for the size. A
			// repeated path keeps its first position but its last size.
			files.put(file, local.exists() ? local.length() : remoteSize(file));
		}
		log.info("Remote corpus {}: {} files in {}", url, files.size(), folder);
	}

	private long remoteSize(String file) throws Exception {
		URLConnection con = new URL(new URL(url), file).openConnection();
		// HEAD fetches headers only. getContentLengthLong is -1 when the length is unknown.
		if (con instanceof HttpURLConnection) ((HttpURLConnection) con).setRequestMethod("HEAD");
		return con.getContentLengthLong();
	}

	/**
	 * Only final names count, so a leftover .part file does not.
	 */
	public boolean isDownloaded() {
		return files.keySet().stream().allMatch(f -> new File(folder, f).exists());
	}

	/**
	 * Fetches the missing files, each to a .part file renamed once complete.
	 */
	public synchronized void download() throws Exception {
		// Synchronized, so a second caller waits and then skips the files already present.
		downloading = true;
		try {
			Progress p = new Progress();
			for (Map.Entry<String, Long> e : files.entrySet()) {
				// Unknown sizes (-1) count as 0: sizes 300 and -1 give a total of 300.
				p.size += Math.max(e.getValue(), 0);
				if (new File(folder, e.getKey()).exists()) p.downloaded += Math.max(e.getValue(), 0);
			}
			for (String file : files.keySet()) {
				File local = new File(folder, file);
				if (local.exists()) continue;
				log.info("Downloading {}", file);
				local.getParentFile().mkdirs();
				File part = new File(local.getPath() + ".part");
				try (InputStream in = new URL(new URL(url), file).openStream();
						OutputStream out = Files.newOutputStream(part.toPath())) {
					byte[] buffer = new byte[65536];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						p.downloaded += n;
						// 150 of 300 bytes gives 50. The value is capped at 100 because unknown
						// sizes are left out, and stays 0 when the total is 0. Reports fire only
						// when the percent changes.
						int percent = p.size > 0 ? (int) Math.min(100, p.downloaded * 100 / p.size) : 0;
						if (percent != p.percent) {
							p.percent = percent;
							report(p);
						}
					}
				}
				// The rename happens after the streams close, so a file under its final name is
				// complete. REPLACE_EXISTING overwrites anything already there.
				Files.move(part.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The real size replaces a -1 or stale value.
				files.put(file, local.length());
				p.files++;
				report(p);
			}
		} finally {
			// Reset even when a fetch throws. A failed .part file stays and is truncated by the
			// next attempt.
			downloading = false;
		}
	}

	private void report(Progress p) {
		// The handler runs on the downloading thread.
		if (progressHandler != null) progressHandler.accept(p);
	}

	public JSONObject toJSON() {
		JSONArray list = new JSONArray();
		files.forEach((f, size) -> list.put(new JSONObject().put("file", f).put("size", size)
				.put("downloaded", new File(folder, f).exists())));
		return new JSONObject().put("url", url).put("subsets", subsets).put("files", list)
				.put("downloaded", isDownloaded()).put("downloading", downloading);
	}
}

package org.mitatec.corpus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.mitatec.MitaTec;
import org.w3c.dom.Element;

// THIN: filled by the remote corpora issue
public class RemoteCorpus {

	public static class Progress {
		public int percent;
		public int files;
		public long size;
		public long downloaded;
	}

	public File folder;
	public List<Element> providers = new ArrayList<>();
	public volatile boolean downloading = false;
	public Consumer<Progress> progressHandler;

	public static RemoteCorpus get(MitaTec atk, String url, String subset) throws Exception {
		throw new Exception("not implemented");
	}

	public static RemoteCorpus get(MitaTec atk, String url, List<String> subsets) throws Exception {
		throw new Exception("not implemented");
	}

	public boolean isDownloaded() {
		return false;
	}

	public void download() throws Exception {
	}

	public JSONObject toJSON() {
		return new JSONObject();
	}
}

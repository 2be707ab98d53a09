/*
 * A pending annotation held as a property map for one annotation file, later added to that file
 * through toMap. Its string and JSON forms are the same short readable summary.
 */
package org.mitatec.script;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.mitatec.model.AnnotationFile;
import org.mozilla.javascript.NativeJSONable;

public class PipeAnnotation implements NativeJSONable {

	public PipeAnnotation(AnnotationFile af, Map<String, Object> props) {
		h.putAll(props);
		this.af = af;
	}

	public PipeAnnotation(PipeAnnotation pa) {
		h.putAll(pa.h);
		af = pa.af;
	}

	public Map<String, Object> toMap() {
		return h;
	}

	public Map<String, Object> h = new HashMap<String, Object>();

	/**
	 * A missing key counts as 0. A value such as "1234.6" is parsed as a double and rounds to
	 * 1235.
	 */
	private long asLong(String k) {
		return Math.round(Double.parseDouble(h.getOrDefault(k, "0").toString()));
	}

	@Override
	public String toString() {
		String value = h.getOrDefault("value", "").toString();
		String snip = value.length() > 15 ? value.substring(0, 15) + "\u2026" : value;
		
		// Times are milliseconds, so start 3723000 prints as 1:02:03. Values over 15 characters
		// are cut to 15 plus an ellipsis.
		return "@ " + FilenameUtils.getBaseName(af.filename)
			+ " [" + h.getOrDefault("tier", "?") + "]"
			+ " " + DurationFormatUtils.formatDuration(asLong("start"), "H:mm:ss", true)
			+ "-" + DurationFormatUtils.formatDuration(asLong("stop"), "H:mm:ss", true)
			+ " " + snip;
	}

	@Override
	public String toJSON() {
		return toString();
	}

	public String toJSON(String key) {
		return toString();
	}

	public AnnotationFile af;


}

/*
 * Wraps an exported file and describes it as JSON by its name and path.
 */
package org.mitatec.util;

import java.io.File;

import org.json.JSONObject;

public class ExportedContent {
	
	public File file;

	public ExportedContent(File file) {
		this.file = file;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("name", file.getName()).put("path", file.toPath());
	}

}

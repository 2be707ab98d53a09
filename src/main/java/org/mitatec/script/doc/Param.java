package org.mitatec.script.doc;

import org.json.JSONObject;

public class Param {
	public String syntax;
	public String desc = "";
	public String def = "";
	public String name = "";
	public boolean chart = false; // is chart attribute?
	public boolean hidden = false; // hidden parameter (not listed in interface/documentation)
	public boolean wild = false; // wild parameter (can be extended with a suffix)
	public boolean multiple = false; // multiple parameter

	public boolean isWild() {
		return wild;
	}

	Param(String line, boolean chart) {
		this(line);
		this.chart = chart;
	}

	/**
	 * Only " | " with spaces splits fields, so a bare '|' can stay inside a syntax or description.
	 */
	Param(String line) { // name=value | desc | default
		String parts[] = line.split(" \\| ");
		syntax = parts[0];
		if (parts.length > 1) {
			desc = parts[1];
		}

		if (parts.length > 2) {
			def = parts[2];
		}

		//
		// Name
		//
		parts = syntax.split("=");
		name = parts[0].trim();

		// Multiple?
		if (name.startsWith("+")) {
			multiple = true;
			name = name.substring(1);
			// Only syntax loses the '+'; the hidden and wild markers stay in syntax.
			syntax = syntax.substring(1);
		}

		// Hidden?
		if (name.startsWith("!") || name.startsWith(".")) {
			hidden = true;
			name = name.substring(1);
		}

		// Wildcard?
		if (name.startsWith("*")) {
			hidden = true; // wild always hidden
			wild = true;
			name = name.substring(1);
		}
	}

	public JSONObject toJSON() {
		return new JSONObject().put("syntax", syntax).put("desc", desc);
	}
}

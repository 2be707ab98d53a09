/*
 * Parses a "name (type) (default) description" line into fields and exports name, type and
 * description as JSON.
 */
package org.mitatec.script.doc;

import org.json.JSONObject;

class SettingOld {
	public String name;
	String type;
	String desc;
	String def = "";

	SettingOld(String line) {
		int p = line.indexOf(" ");
		name = line.substring(0, p).trim();
		line = line.substring(p).trim();

		p = line.indexOf(" ");
		if (p == -1) {
			p = line.length();
		}

		type = line.substring(0, p).trim();
		type = type.replace('(', ' ');
		type = type.replace(')', ' ').trim();
		desc = line.substring(p).trim();

		// For "w (number) (640) chart width", this gives type "number", def "640" and desc " chart
		// width", which keeps its leading space.
		if (desc.startsWith("(")) { // find default value
			def = desc.substring(1, desc.indexOf(')'));
			desc = desc.substring(desc.indexOf(')') + 1);
		}
	}

	public JSONObject toJSON() {
		return new JSONObject().put("name", name).put("type", type).put("desc", desc);
	}
}

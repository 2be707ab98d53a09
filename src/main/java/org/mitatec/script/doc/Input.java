/*
 * Splits "type description" at the first space; with no space, desc is empty.
 */
package org.mitatec.script.doc;

class Input {
	String type;
	String desc;

	Input(String line) {
		int p = line.indexOf(" ");
		if (p == -1)
			p = line.length();
		type = line.substring(0, p).trim();
		desc = line.substring(p).trim();
	}
}

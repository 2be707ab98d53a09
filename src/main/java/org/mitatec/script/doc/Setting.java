/*
 * An Attribute parsed from the same line format and used for the @setting and @global tags.
 */
package org.mitatec.script.doc;

public class Setting extends Attribute {
	Setting(String line) {
		super(line);
	}
}

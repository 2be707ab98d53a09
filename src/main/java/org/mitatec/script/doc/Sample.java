/*
 * Holds one rendered usage sample of a script, with its id, title and the image sources attached
 * to it.
 */
package org.mitatec.script.doc;

import java.util.ArrayList;

class Sample {
	public String title = "";
	public String sample = "";
	public String id = "";

	public ArrayList<String> images = new ArrayList<String>();

	Sample(String id, String sample) {
		this.id = id;
		this.sample = sample;
	}
}

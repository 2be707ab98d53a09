/*
 * Binds a DOM element to the mod script named by its id attribute, so hooks can be run on that
 * element.
 */
package org.mitatec.script;

import org.mitatec.DocConverter;
import org.w3c.dom.Element;

public class Mod {
	
	public Mod(DocConverter doc, Element e) {
		this.element = e;
		this.id = e.getAttribute("id");
		this.doc = doc;
	}
	
	public ModScriptResult runHook(String hook) {
		return ModScript.run(doc, id, hook, element);
	}
	
	private DocConverter doc;
	public String id;
	public Element element;
}

/*
 * Helpers over DOM elements that collect descendants with a tag name in document order, take the
 * first of them, and read an attribute with a default.
 */
package org.mitatec.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XML {

	public static Element getFirst(Element from, String tagName) {
		List<Element> list = getAll(from, tagName);
		// Returns null rather than throwing when nothing matches.
		return list.isEmpty()? null : list.get(0);
	}
	
	public static List<Element> getAll(Element from, String tagName) {
		
		List<Element> elements = new ArrayList<Element>();
		
		NodeList nodeList = from.getElementsByTagName(tagName);

		for (int i = 0; i < nodeList.getLength(); i++) {
			Element e = (Element) nodeList.item(i);
			elements.add(e);
		}
		
		return elements;

	}

	public static String att(Element e, String id) {
		return att(e,id,"");
	}

	public static String att(Element e, String id, String def) {
		// hasAttribute is checked because getAttribute returns an empty string for a missing
		// attribute, which would hide the default.
		return e.hasAttribute(id)? e.getAttribute(id):def;
	}
}

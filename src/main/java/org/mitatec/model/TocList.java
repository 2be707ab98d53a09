/*
 * Builds a tree of table-of-contents nodes and derives dotted section numbers from each node's
 * position among its siblings.
 */
package org.mitatec.model;

import java.util.ArrayList;
import java.util.List;

public class TocList {
	public TocList(TocList parent, String name) {
		this.name = name;
		this.parent = parent;
	}

	/**
	 * Walks up to the root, prefixing each 1-based sibling index; for example the second child of
	 * the root's first child yields "1.2.". A node that has children also gets the next child
	 * number appended.
	 */
	private String toTocID(TocList toc) {
		String current = "";

		TocList p = toc.parent;
		TocList that = toc;
		while(p != null) {
			int idx = p.children.indexOf(that);
			current = (idx+1) + "." + current;
			that = p;
			p = p.parent;
		}

		if(!toc.children.isEmpty())
			current += (toc.children.size()+1) + ".";

		return current;
	}

	/**
	 * Descends through last children to the newest leaf and numbers that leaf.
	 */
	public String getCurrent(int headingLevel) {
		//If we have children, return current of last child:
		if(!children.isEmpty()) {
			return children.get(children.size()-1).getCurrent(headingLevel);
		}
		//Else, compute and return current exNo:
		return toTocID(this);
	}

	public TocList add(String title) {
		TocList toc = new TocList(this, title);
		children.add(toc);
		return toc;
	}

	public TocList lastChild() {
		return children.get(children.size()-1);
	}

	public String name;
	public List<TocList> children = new ArrayList<>();
	public TocList parent;
}

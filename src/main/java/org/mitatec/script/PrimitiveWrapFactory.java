package org.mitatec.script;

import org.mozilla.javascript.WrapFactory;

/**
 * Java strings, numbers and booleans reach scripts as JavaScript primitives; other Java objects
 * are wrapped as usual.
 */
public class PrimitiveWrapFactory extends WrapFactory {

	public PrimitiveWrapFactory() {
		// A Java String returned to a script is a JavaScript string, so typeof gives "string" and
		// === compares values.
		setJavaPrimitiveWrap(false);
	}
}

package org.mozilla.javascript;

/**
 * A Java value that BetterNativeJSON serialises as the string its toJSON() returns.
 */
public interface NativeJSONable {
	/**
	 * The returned text is written as a JSON string, quoted and escaped.
	 */
	String toJSON();
}

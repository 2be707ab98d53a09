/*
 * Supplies JavaScript source for helper functions that script contexts prepend: now in whole
 * seconds, btoa and atob over a loaded base64 library, HTML escaping, and a utf shortcut to
 * api.utf8.
 */
package org.mitatec.script;

import org.mitatec.util.Utils;

public class JSBootstrap {

	public static String get() {
		return getNow() + getBase64() + getEscape() + getUTFShortcut();
	}
	
	public static String getUTFShortcut() {
		return "function utf(s) { return api.utf8(s); }; ";
	}
	/**
	 * The argument is coerced to a string first, and & is replaced before the other characters so
	 * the inserted entities are not escaped again.
	 */
	public static String getEscape() {
		return "function escapeHtml(unsafe)\n"
		    + "{\n"
		    + "    return (unsafe+\"\")\n"
		    + "         .replace(/&/g, \"&amp;\")\n"
		    + "         .replace(/</g, \"&lt;\")\n"
		    + "         .replace(/>/g, \"&gt;\")\n"
		    + "         .replace(/\"/g, \"&quot;\")\n"
		    + "         .replace(/'/g, \"&#039;\");\n"
		    + " }; function esc(s) { return escapeHtml(s); }";
	}
	public static String getNow() {
		return "function now(){ return Math.floor(Date.now()/1000); }\n";
	}
	public static String getBase64_danko() {
		return Utils.readResource("dankogai-base64.js") + "\nfunction btoa(s){ return Base64.encode(s);}\nfunction atob(s){ return Base64.decode(s);}\n";
	}
	public static String getBase64() {
		return Utils.readResource("base64.js") + "\nfunction btoa(s){ return base64.encode(s);}\nfunction atob(s){ return base64.decode(s);}\n";
	}
}

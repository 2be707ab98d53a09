/*
 * Text returned by a mod hook, empty by default, with its log.
 */
package org.mitatec.script;

public class ModScriptResult {
	public String result = "";
	public ScriptLogger logger;
}

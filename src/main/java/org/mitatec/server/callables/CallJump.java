/*
 * Runs the misc script chosen by id and passes it the request's "arg" object. The script's content
 * must be a JavaScript function expression. It is wrapped and evaluated in a fresh ScriptContext
 * with log, atk, args and context bound. The script's result is not returned: the reply is ok when
 * logger.errors is empty and otherwise joins the errors with newlines.
 */
package org.mitatec.server.callables;

import java.util.HashMap;
import java.util.Map;

import org.mitatec.script.MapScriptable;
import org.mitatec.script.MiscScript;
import org.mitatec.script.ScriptContext;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.StepLogger;
import org.mitatec.server.Client;
import org.json.JSONObject;
import org.mozilla.javascript.JavaScriptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Runs a misc script.
 * Gets:
 *   * id <-- the id of the misc script
 *   * arg <-- arguments object passed to the script
 */
public class CallJump extends Callable {

	private static final Logger log = LoggerFactory.getLogger(CallJump.class);

	private void runMiscJump(String id, String outputFile, String inputFile){

		Map<String, Object> args = new HashMap<>();
		args.put("annotation", this);
		args.put("output", outputFile);
		args.put("input", inputFile);

	}

	@Override
	public JSONObject call(Client c, JSONObject o) {
		
		// In dev mode scripts are reloaded first, so the id lookup sees the latest edits to misc
		// scripts.
		if(atk.args.dev) atk.reloadScripts();
		
		// getString throws when "id" is absent, before any error reply; the empty check covers
		// only an empty string.
		String id = o.getString("id");

		if(id.isEmpty()) return err("missing `id`");
		
		if(atk.jsMISC.containsKey(id) == false) return err("invalid jump id");

		ScriptFile scriptFile = atk.jsMISC.get(id);
		StepLogger logger = new StepLogger("misc." + id);
		ScriptContext context = null;

		try {
			
			context = new ScriptContext();
			context.injectDependencies(scriptFile, logger);

			context.set("log", logger)
			.set("atk", atk)
			.set("args", new MapScriptable(o.getJSONObject("arg").toMap()))
				.set("context", MiscScript.class.getSimpleName());

			String code = scriptFile.content;

			// Example: content "function(a){ return a.x; }" becomes "var f = function(a){ return
			// a.x; }; var r = f(args); r".
			String jsCode = "var f = " + code.trim() + "; var r = f(args); r";
			context.run(jsCode, "misc." + id + ".js");
		} catch (JavaScriptException ex) {
			log.error(ex.getMessage());
			logger.errors.add(ex.getMessage());
		} catch (Exception ex) {
			log.error(ex.getMessage());
			logger.errors.add(ex.getMessage());
		} catch(Throwable ex){
			log.warn(ex.getMessage());
			ex.printStackTrace();
			logger.errors.add("" + ex);
		} finally {
			// The context is destroyed on every path, including after a thrown script error.
			if(context != null) context.destroy();
		}
		
		return logger.errors.isEmpty() ? ok() : err(String.join("\n", logger.errors));
	}

}

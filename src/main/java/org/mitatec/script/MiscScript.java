/*
 * Runs a named miscellaneous script once with a map of arguments and reports only its log. The
 * script text must be a function expression. It is wrapped so that the function is called with
 * args, and its return value is discarded.
 */
package org.mitatec.script;

import java.util.Map;

import org.mitatec.DocConverter;
import org.mozilla.javascript.JavaScriptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiscScript {

	static final Logger log = LoggerFactory.getLogger(MiscScript.class);
	public static ScriptLogger run(DocConverter doc, String id, Map<String, Object> args) {
		ScriptLogger logger = new ScriptLogger("misc." + id);		
		// An unknown id returns the logger with one error and runs nothing.
		if(!doc.atk.jsMISC.containsKey(id)) {
			log.warn("UNHANDLED MISC: " + id);
			logger.errors.add("Unhandled Misc Script `" + id + "`");
			return logger;
		}
		
		ScriptContext context = null;
		try {
			context = new ScriptContext();
			context
				.set("log", logger)
				.set("api", doc.api)
				.set("args", new MapScriptable(args))
				.set("context", MiscScript.class.getSimpleName())
				;
			
			String code = doc.atk.jsMISC.get(id).content;
			String jsCode = "var f = " + code.trim() + "; " +
				"var r = f(args); " +
				"r";
			context.run(jsCode, "misc." + id + ".js");
		} catch(JavaScriptException ex) {
			log.error(ex.getMessage());
			logger.errors.add(ex.getMessage());
			return logger;
		} catch(Exception ex) {
			log.error(ex.getMessage());
			logger.errors.add(ex.getMessage());
			return logger;
		} catch(Throwable ex) {
			log.warn(ex.getMessage());
			ex.printStackTrace();
			logger.errors.add("" + ex);
			return logger;
		}finally{
			if(context != null) {
				context.destroy();
			}
		}
		return logger;
	}
}

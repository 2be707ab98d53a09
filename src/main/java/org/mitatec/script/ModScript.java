/*
 * Calls one hook of a mod script component and returns its text with a log. The context gets the
 * usual document bindings plus the element's attributes as attr. The component's hook function, if
 * defined, is applied to the component with the hook name as its single argument.
 */
package org.mitatec.script;

import org.mitatec.DocConverter;
import org.mitatec.util.Utils;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ModScript {

	static final Logger log = LoggerFactory.getLogger(ModScript.class);
	public static ModScriptResult run(DocConverter doc, String id, String hook, Element element) {
		
		ModScriptResult msr = new ModScriptResult();
		
		ScriptLogger logger = msr.logger = new ScriptLogger("mod." + id);
		ScriptFile scriptFile = doc.atk.jsMOD.get(id);
				
		// A missing id yields a result whose text stays empty and whose log holds one error.
		if(!doc.atk.jsMOD.containsKey(id)) {
			log.warn("UNHANDLED MOD: " + id);
			logger.errors.add("Unhandled Mod Script `" + id + "`");
			return msr;
		}
		
		ScriptContext context = null;
		try {
			context = new ScriptContext();
			context.setUsual(doc, logger, null);
			
			context
				.set("attr", new MapScriptable(Utils.getElementAttributes(element)))
				.set("context", ModScript.class.getSimpleName())
				;
							
			String code = "if(COMPONENT.hook) COMPONENT.hook.apply(COMPONENT,['" + hook + "']); ";
			Object result = context.runComponent(scriptFile, code);
			
			// A null or undefined result becomes the empty string; anything else is turned into
			// its string form.
			if(result != null && !(result instanceof Undefined)) {
				msr.result = ("" + result);
			} else {
				msr.result = "";
			}
		} catch(JavaScriptException ex) {
			log.error(ex.getMessage());
			logger.errors.add(ex.getMessage());
			return msr;
		} catch(Exception ex) {
			log.error(ex.getMessage());
			logger.errors.add(ex.getMessage());
			return msr;
		} catch(Throwable ex) {
			log.warn(ex.getMessage());
			ex.printStackTrace();
			return msr;
		}finally{
			if(context != null) {
				context.destroy();
			}
		}
		return msr;
	}
}

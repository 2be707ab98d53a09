/*
 * Holds one Rhino context and scope for running script code. The constructor enters a context on
 * the calling thread, selects ES6 with primitive wrapping, loads the standard objects and
 * evaluates a bootstrap script; destroy() leaves it again. Variables bound by set or setUsual,
 * dependencies and later runs all share the one scope, so earlier definitions stay visible.
 */
package org.mitatec.script;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mitatec.DocConverter;
import org.mozilla.javascript.BetterNativeJSON;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptContext {
  private static final Logger log = LoggerFactory.getLogger(ScriptContext.class);
	public Context context;
	public Scriptable scope;
  /**
   * Set at the start of each constructor to the newest instance.
   */
  public static ScriptContext current;
	public ScriptContext() {
	  current = this;
		try {
		  context = Context.enter();
		  context.setLanguageVersion(Context.VERSION_ES6);

		  // set primitive mode
		  PrimitiveWrapFactory wrapFactory = new PrimitiveWrapFactory();  
		  context.setWrapFactory(wrapFactory);
      
			scope = context.initStandardObjects();
			context.evaluateString(scope, JSBootstrap.get(), "js-bootstrap", 1, null);
		} catch (Exception e) {
			// On failure the context is exited before the exception is rethrown.
			destroy();
			throw e;
		}
	}
	
	public ScriptContext set(String varname, Object value) {
		scope.put(varname, scope, value);
		return this;
	}
	
	public MapScriptable evaluateAttr(MapScriptable attr) {
    // Only string values written as ${...} are evaluated; for example ${1+2} runs 1+2 and the key
    // then holds the result 3, while other values stay untouched.
    for(Object k : attr.keySet()) {
      Object v = attr.get(k);
      if(v instanceof String) {
        String s = v.toString();
        if(s.startsWith("${") && s.endsWith("}")) {
          s = s.substring(2);
          s = s.substring(0, s.length() - 1);
          log.info("evaluating " + s);
          attr.put(k, evaluateOneAttr("" + k, s));
        }
      }
    }
		return attr;
	}
	
	public Object evaluateOneAttr(String attr, String value) {
		Object r = run(value, "evaluate-attr-" + attr);
		log.info("result " + r);
		return r;
	}

	public Object run(String jsCode, String sourceName) {
		return context.evaluateString(scope, jsCode, sourceName, 1, null);
	}

	public String stringify(Object data) {
		return BetterNativeJSON.stringify(context, scope, data, new NullCallable(), new NullCallable()).toString();
	}

  public void destroy() {
		// Context.exit applies to the calling thread, so this must run on the thread that built
		// the object.
		Context.exit();
		context = null;
		scope = null;
	}

	public void setUsual(DocConverter doc, ScriptLogger logger, Object vdata) {
    set("doc", doc);
    set("variables", doc.variables);
    set("api", doc.api);
    set("log", logger);
    set("data", vdata);
    Object vdataJSON = null;
    // If the data cannot be stringified, dataJSON is bound as null and the error is dropped.
    try { vdataJSON = stringify(vdata); } catch (Exception e) { }
    set("dataJSON", vdataJSON);
	}

	public void injectDependencies(ScriptFile scriptFile, ScriptLogger logger) {
		if (!scriptFile.hasDependencies()) return;

		Map<String, String> dependencies = scriptFile.getDependencies();

		// A failing dependency is logged and added to the logger's errors, and the remaining
		// dependencies still run.
		for (String dep : dependencies.keySet()) {
			try {
				log.debug("Loading dependency `" + dep + "` ...");
				run(dependencies.get(dep), "dependency-" + dep);
			} catch(Exception ex) {
				log.error("Failed dependency evaluation");
				log.error(ex.getMessage());
				logger.errors.add(ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	public Object runComponent(ScriptFile scriptFile, String code) throws Exception {
		// For example a file transform.js with name x gives type transform: the code declares an
		// empty transform object, runs the file, takes TRANSFORM if that global is defined,
		// otherwise transform['x'], throws if neither is set, then runs the extra code and returns
		// its last value.
		String type = StringUtils.split(scriptFile.file.getName(), ".")[0];
		String utype = type.toUpperCase();
		String id = scriptFile.name;

		String bootCode = "const COMPONENT = typeof " + utype + " !== 'undefined' ? " + utype + " : " + type + "['" + id + "'];";
		bootCode += "if(!COMPONENT) throw 'This `" + type + "` component is not defined: " + id + "';";

		return run("const " + type + " = {};" + scriptFile.content + "\n" + bootCode + code, scriptFile.file.getName());
	}

}

/*
 * Logs a client in by running the login provider script chosen by the type attribute of the
 * configured LOGIN element. The script "login-<type>" from atk.jsMISC runs in a fresh
 * ScriptContext with log, atk, args, attr and context bound. It must return an object with an id.
 * That object becomes client.user, whose corpora are reset to the public server corpora. The reply
 * echoes the script's result, adding the corpus list and the server greeting.
 */
package org.mitatec.server.callables;

import java.util.HashMap;
import java.util.Map;

import org.mitatec.corpus.ServerCorpus;
import org.mitatec.script.MapScriptable;
import org.mitatec.script.MiscScript;
import org.mitatec.script.ScriptContext;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.StepLogger;
import org.mitatec.server.Client;
import org.mitatec.server.User;
import org.mitatec.util.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.JavaScriptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallLogin extends Callable {
	private static final Logger log = LoggerFactory.getLogger(CallLogin.class);

	private void runMiscJump(String id, String outputFile, String inputFile) {
		Map<String, Object> args = new HashMap<>();
		args.put("annotation", this);
		args.put("output", outputFile);
		args.put("input", inputFile);
	}

	@Override
	public JSONObject call(Client client, JSONObject request) {

		// In dev mode the scripts are reloaded on every login, so edits to a provider script take
		// effect at once.
		if (this.atk.args.dev)
			this.atk.reloadScripts();

		if (atk.conf.serverLogin == null)
			return err("the server has no login method configured");

		Map attr = Utils.getElementAttributes(atk.conf.serverLogin);
		if (!attr.containsKey("type"))
			return err("missing 'type' attribute on LOGIN element");

		String loginType = attr.get("type").toString();

		// For example, type "ldap" needs a script registered under the key "login-ldap".
		if (!atk.jsMISC.containsKey("login-" + loginType))
			return err("there is no '" + loginType + "' login provider script file");

		ScriptFile scriptFile = atk.jsMISC.get("login-" + loginType);

		StepLogger logger = new StepLogger("misc.login-" + loginType);

		ScriptContext context = null;
		try {
			context = new ScriptContext();

			// Dependencies are injected before the globals are bound, so the provider script sees
			// both.
			context.injectDependencies(scriptFile, logger);

			context.set("log", logger) //
					.set("atk", atk) //
					.set("args", new MapScriptable(request.toMap())) //
					.set("attr", new MapScriptable(attr)) //
					.set("context", MiscScript.class.getSimpleName());

			String code = scriptFile.content;
			// the script file holds a function; call it with the request args
			String jsCode = "var f = " + code.trim() + "; var r = f(args); r";
			Object scriptResult = context.run(jsCode, "misc." + "login-" + loginType + ".js");
			String jsonResult = context.stringify(scriptResult);

			log.info(jsonResult);

			// A result that is not a JSON object makes this constructor throw, which the catch
			// below turns into an err reply.
			JSONObject response = new JSONObject(jsonResult);

			if (!response.has("id"))
				throw new Exception("login provider should return an id property to identify uniquely each user");

			client.user = User.get(response);
			// Corpora left from an earlier login are cleared, so the user gets only the public
			// corpora added next.
			client.user.corpora.clear();

			for (ServerCorpus c : atk.conf.serverCorpora)
				if (c.isPublic)
					client.user.corpora.add(c);

			response.put("corpora", new JSONArray());
			response.put("greet", atk.conf.serverGreet);
			for (ServerCorpus c : client.user.corpora)
				response.getJSONArray("corpora").put(c.toJSON());

			return reply(response);
		} catch (JavaScriptException ex) {
			log.error(ex.getMessage());
			logger.errors.add(ex.getMessage());
			return err(ex.getMessage());
		} catch (Exception ex) {
			log.error(ex.getMessage());
			logger.errors.add(ex.getMessage());
			return err(ex.getMessage());
		} catch (Throwable ex) {
			log.warn(ex.getMessage());
			ex.printStackTrace();
			return err(ex.getMessage());
		} finally {
			// The context is destroyed on every path, including failures.
			if (context != null)
				context.destroy();
		}
	}
}

/*
 * Base class for request handlers. Subclasses override call(Client, JSONObject) and build their
 * replies with ok, err and reply, which share one envelope: "r" holds a result and "e" holds an
 * error message.
 */
package org.mitatec.server.callables;

import org.mitatec.MitaTec;
import org.mitatec.server.Client;
import org.glassfish.grizzly.websockets.WebSocket;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Callable {
	/**
	 * Subclasses reach configuration, scripts and paths through this public field; this class
	 * never assigns it.
	 */
	public MitaTec atk;
	protected static Logger log = LoggerFactory.getLogger(Callable.class);
	public boolean silent = false;

	public void call(WebSocket conn, JSONObject request) {

	}

	public JSONObject call(Client client, JSONObject request) {
		// The default handler returns null instead of a reply.
		return null;
	}

	protected JSONObject ok() {
		return new JSONObject().put("r", "OK");
	}

	protected JSONObject err(String message) {
		// Every error reply is also logged at warn level.
		log.warn(message);
		return new JSONObject().put("e", message);
	}

	protected JSONObject reply(Object o) {
		return new JSONObject().put("r", o);
	}

}

/*
 * Answers a client greeting: an admin hello always gets "server": false; otherwise it reports
 * whether a server element is configured and, when a server login is configured, sets "login" and
 * its optional greeting.
 */
package org.mitatec.server.callables;

import org.mitatec.server.Client;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHello extends Callable {

	private static final Logger log = LoggerFactory.getLogger(CallHello.class);
	
	@Override
	public JSONObject call(Client c, JSONObject o) {
		JSONObject r = new JSONObject();
		
		boolean admin = o.optBoolean("admin", false);
	
		if(admin){
			r.put("server", false);
			return reply(r);
		}

		r.put("server", (atk.conf.serverElement != null));

		if(atk.conf.serverLogin != null){
			r.put("login", true);
			if(atk.conf.serverLogin.hasAttribute("greet")){
				r.put("loginGreet", atk.conf.serverLogin.getAttribute("greet"));
			}
		}

		return reply(r);
	}

}

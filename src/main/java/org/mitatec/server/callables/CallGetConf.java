/*
 * Returns the configuration file's text as "content", decoded with the requested charset or UTF-8;
 * an unknown charset or a read failure becomes an error reply.
 */
package org.mitatec.server.callables;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;

import org.mitatec.server.Client;
import org.mitatec.util.Utils;
import org.json.JSONObject;

public class CallGetConf extends Callable {

	@Override
	public JSONObject call(Client c, JSONObject o) {

		JSONObject r = new JSONObject();

		try {
			Charset charset = o.has("charset") ? Charset.forName(o.getString("charset")) : Charsets.UTF_8;
			r.put("content", Utils.readFile(atk.conf.confFile.getAbsolutePath(), charset));
		} catch(Exception ex){
			ex.printStackTrace();
			return err(ex.getMessage());
		}		

		return reply(r);

	}

}

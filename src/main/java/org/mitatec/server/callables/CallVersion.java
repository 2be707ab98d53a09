/*
 * Replies with the toolkit version under "toolkit" and the ffmpeg version under "ffmpeg", taken
 * from MitaTec.getVersion and FFMPEG.getVersion.
 */
package org.mitatec.server.callables;

import org.mitatec.MitaTec;
import org.mitatec.server.Client;
import org.mitatec.util.FFMPEG;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallVersion extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallVersion.class);

    @Override
    public JSONObject call(Client client, JSONObject request) {
        JSONObject result = new JSONObject();
        result.put("toolkit", MitaTec.getVersion());
        result.put("ffmpeg", FFMPEG.getVersion());
        return reply(result);
    }
}

/*
 * Handles a client request to stop an external process. The numeric "id" from the request is
 * looked up through ScriptExecWrapper.get, and a wrapper that is found is killed.
 */
package org.mitatec.server.callables;

import org.mitatec.script.ScriptExecWrapper;
import org.mitatec.server.Client;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallKillExec extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallKillExec.class);

    @Override
    public JSONObject call(Client client, JSONObject request) {
        long id = request.getLong("id");
        log.info("User requested to kill an external process ({})", id);
        ScriptExecWrapper wrapper = ScriptExecWrapper.get(id);
        // A missing wrapper only logs a warning. The reply is still ok(), so the client cannot
        // tell whether anything was killed.
        if (wrapper != null)
            wrapper.kill();
        else
            log.warn("The process is not available anymore");

        return ok();
    }
}

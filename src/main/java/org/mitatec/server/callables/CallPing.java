/*
 * Answers a ping with ok() and does nothing else.
 */
package org.mitatec.server.callables;

import org.mitatec.server.Client;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallPing extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallPing.class);

    public CallPing() {
        // Sets the silent flag inherited from Callable.
        this.silent = true;
    }

    @Override
    public JSONObject call(Client client, JSONObject request) {
        return ok();
    }
}

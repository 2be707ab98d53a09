/*
 * Overwrites the configuration file with the request's "content" as UTF-8, then reloads the
 * configuration.
 */
package org.mitatec.server.callables;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.mitatec.server.Client;
import org.json.JSONObject;

public class CallSetConf extends Callable {

    @Override
    public JSONObject call(Client client, JSONObject request) {
        String data = request.getString("content");
        try {
            FileUtils.writeStringToFile(this.atk.conf.confFile, data, StandardCharsets.UTF_8);
            // The reload runs only after a successful write, so the in-memory configuration
            // matches the file. If the write fails, the reload is skipped and an err is returned.
            this.atk.conf.reload();
        } catch (Exception ex) {
            ex.printStackTrace();
            return err(ex.getMessage());
        }

        return ok();
    }
}

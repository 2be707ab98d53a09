package org.mitatec.server.callables;

import org.mitatec.server.Client;
import org.mitatec.util.OS;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallOpenFile extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallOpenFile.class);

    @Override
    public JSONObject call(Client client, JSONObject request) {
        String path = request.getString("path");
        // getString throws when "path" is absent. Only an empty value gets the "missing" err
        // reply.
        if (path.isEmpty())
            return err("missing `path`");

        try {
            Runtime rt = Runtime.getRuntime();

            if (request.optBoolean("browse", false)) {
                log.info("BROWSE " + path);
                OS.showFileInExplorer(path);
            } else {
                String url = "file://" + path;
                log.info("OPEN " + url);
                // exec starts the process without waiting for it, so ok() means only that the
                // launch did not throw.
                rt.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return err(ex.getMessage());
        }

        return ok();
    }
}

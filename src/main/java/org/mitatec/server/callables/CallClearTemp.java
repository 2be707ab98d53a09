/*
 * Deletes everything inside the temp directory while keeping the directory itself, waits one
 * second and replies ok, or returns err with the exception message if cleaning or the pause fails.
 */
package org.mitatec.server.callables;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.mitatec.server.Client;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallClearTemp extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallClearTemp.class);

    @Override
    public JSONObject call(Client c, JSONObject o) {

        try {
            FileUtils.cleanDirectory(new File(atk.getTempPath()));
            Thread.sleep(1000);
        }catch(Exception ex){
            return err(ex.getMessage());
        }
        return ok();
    }
}

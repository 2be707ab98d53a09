/*
 * Empties the assets directory, rebuilds its default content through BlankAssetBuilder, pauses one
 * second and replies ok; any exception along the way comes back as err with its message.
 */
package org.mitatec.server.callables;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.mitatec.server.Client;
import org.mitatec.util.BlankAssetBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallClearAssets extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallClearAssets.class);

    @Override
    public JSONObject call(Client c, JSONObject o) {

        try {
            // cleanDirectory removes everything inside the folder but keeps the folder itself.
            FileUtils.cleanDirectory(new File(atk.getAssetsPath()));

            BlankAssetBuilder.build(atk);

            Thread.sleep(1000);
        }catch(Exception ex){
            return err(ex.getMessage());
        }
        return ok();
    }
}

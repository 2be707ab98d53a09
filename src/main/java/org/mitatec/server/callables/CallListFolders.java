/*
 * Replies with the configured dirs entries that are existing directories, as the strings written
 * in configuration and in configuration order.
 */
package org.mitatec.server.callables;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mitatec.server.Client;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallListFolders extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallListFolders.class);

    private Map fileInfo(String argName, File f) {
        Map<String, Object> info = new HashMap<>();
        info.put("folder", f.getParentFile().getName());
        info.put("path", FilenameUtils.separatorsToUnix(f.getAbsolutePath()));
        info.put("name", f.getName());
        // for a file argument, keep only its parent path
        info.put("arg", FileUtils.isDirectory(new File(argName)) ? argName
                : argName.substring(0, argName.length() - 1 - f.getName().length()));
        // getTotalSpace gives the size of the partition that holds the path, not the size of the
        // folder's contents.
        info.put("size", f.getTotalSpace());
        info.put("modified", f.lastModified());

        return info;
    }

    @Override
    public JSONObject call(Client client, JSONObject request) {

        List<String> folders = new ArrayList<>();
        for (String argName : atk.conf.dirs) {
            File f = new File(argName);
            // Entries that are files or that do not exist are skipped without any log message.
            if (!FileUtils.isDirectory(f))
                continue;

            folders.add(argName);
        }

        return reply(folders);
    }
}

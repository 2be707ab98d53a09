/*
 * Builds the list of XML files named by the configured dirs entries and replies with one info map
 * per file. A directory entry contributes its direct children matching *.xml, in any letter case.
 * An entry that is itself an existing .xml file is listed alone. Any other entry is skipped with a
 * warning. fileInfo turns each file into the map the client receives.
 */
package org.mitatec.server.callables;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.mitatec.server.Client;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallListFiles extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallListFiles.class);

    /**
     * Describes one file: its parent folder name, its absolute path with forward slashes, its
     * name, the dirs entry it came from, its size in bytes and its last-modified time in
     * milliseconds.
     */
    private Map fileInfo(String argName, File f) {
        Map<String, Object> info = new HashMap<>();
        info.put("folder", f.getAbsoluteFile().getParentFile().getName());
        info.put("path", FilenameUtils.separatorsToUnix(f.getAbsolutePath()));
        info.put("name", f.getName());
        // for a file argument, keep only its parent path
        info.put("arg", FileUtils.isDirectory(new File(argName)) ? argName
            : FilenameUtils.getFullPathNoEndSeparator(argName));
        info.put("size", f.length());
        info.put("modified", f.lastModified());

        return info;
    }

    @Override
    public JSONObject call(Client client, JSONObject request) {

        FileFilter xmlFilter = new WildcardFileFilter("*.xml", IOCase.INSENSITIVE);
        List<Map<String, Object>> files = new ArrayList<>();
        for (String argName : this.atk.conf.dirs)
            try {
                File f = new File(argName);
                if (FileUtils.isDirectory(f)) {
                    // listFiles returns null when the directory cannot be read, and that entry is
                    // then skipped. Only direct children are matched; subfolders are not searched.
                    File[] list = f.listFiles(xmlFilter);
                    if (list == null)
                        continue;
                    for (File file : list) {
                        files.add(fileInfo(argName, file));
                    }
                } else if (f.exists() && "xml".equalsIgnoreCase(FilenameUtils.getExtension(argName))) {
                    log.info("reading `{}` as an atk .xml file", argName);
                    files.add(fileInfo(argName, f));
                } else
                    log.warn("`{}` is not a directory nor a XML file, and was skipped.", argName);
            } catch (Exception ex) {
                log.error("Something happened trying to analyze argument `{}`", argName);
                ex.printStackTrace();
            }

        return reply(files);
    }
}

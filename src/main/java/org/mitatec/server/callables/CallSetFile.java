/*
 * Saves the text in "content" to "path". A path starting with '@' names a server corpus document;
 * only a logged-in admin may save it, and the path is resolved to the document's file. Any other
 * path must pass isInConfiguredDirs. The reply is an empty object on success and an err reply
 * otherwise.
 */
package org.mitatec.server.callables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.mitatec.MitaTec;
import org.mitatec.corpus.ServerCorpusDocument;
import org.mitatec.server.Client;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallSetFile extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallSetFile.class);

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * A directory entry accepts any path strictly below it, but not the directory itself, and a
     * file entry accepts only that exact file. For example, dirs ["/data"] accepts "/data/x/a.xml"
     * but rejects "/data" and "/data2/a.xml", because Path.startsWith compares whole name
     * elements.
     */
    static boolean isInConfiguredDirs(MitaTec atk, File file) throws IOException {
        Path target = file.getCanonicalFile().toPath();
        for (String argName : atk.conf.dirs) {
            File base = new File(argName).getCanonicalFile();
            Path basePath = base.toPath();
            if (FileUtils.isDirectory(base)) {
                if (target.startsWith(basePath) && !target.equals(basePath))
                    return true;
            } else if (target.equals(basePath))
                return true;
        }
        return false;
    }

    @Override
    public JSONObject call(Client client, JSONObject request) {
        String data = request.getString("content");
        String path = request.getString("path");

        // '@' paths refer to server corpus documents, only admins may save them
        boolean serverDoc = false;
        if (path.startsWith("@")) {
            serverDoc = true;
            if (client.user == null)
                return err("not logged");
            if (!client.user.admin)
                return err("not admin");
            // substring(1) drops the leading '@' before the lookup.
            ServerCorpusDocument doc = ServerCorpusDocument.get(path.substring(1));
            if (doc == null)
                return err("server doc not found: " + path);
            path = doc.file.getAbsolutePath();

            log.info("Authorized admin save of " + doc.file.getName());
        }

        try {
            File file = new File(path);
            // Server documents skip the folder check, because their path comes from
            // ServerCorpusDocument rather than from the client.
            if (!serverDoc && !isInConfiguredDirs(atk, file))
                return err("path is outside the configured folders: " + path);
            // writeStringToFile creates any missing parent directories and replaces existing
            // content.
            FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return err(ex.getMessage());
        }

        JSONObject result = new JSONObject();

        return reply(result);
    }
}

package org.mitatec.server.callables;

import com.google.common.base.Charsets;

import java.io.File;
import java.nio.charset.Charset;

import org.mitatec.corpus.ServerCorpusDocument;
import org.mitatec.server.Client;
import org.mitatec.util.Utils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a file's content and returns it verbatim
 * @req    path string <-- The path of a file in the configured folders, or @docname to read the file of a server corpus document
 * @return content <-- The text content
 */
public class CallGetFile extends Callable {

	protected static Logger log = LoggerFactory.getLogger(CallGetFile.class);
	
	@Override
	public JSONObject call(Client c, JSONObject o) {

		String content = "";
		String path = o.getString("path");
		String filePath = path;

		// "@name" selects a server corpus document. Such paths skip the configured-folder check
		// below.
		if(path.startsWith("@")){
			filePath = ServerCorpusDocument.get(path.substring(1)).file.getAbsolutePath();
		}

		try{
			if(!path.startsWith("@") && !CallSetFile.isInConfiguredDirs(atk, new File(filePath)))
				return err("path is outside the configured folders: " + path);
			Charset charset = o.has("charset") ? Charset.forName(o.getString("charset")) : Charsets.UTF_8;
			content = Utils.readFile(filePath, charset);
		} catch(Exception ex){
			ex.printStackTrace();
			return err(ex.getMessage());
		}
	
		JSONObject r = new JSONObject();
		// The reply echoes the requested path, not the resolved file path.
		r.put("file", path);
		r.put("content", content);

		return reply(r);
	}
}

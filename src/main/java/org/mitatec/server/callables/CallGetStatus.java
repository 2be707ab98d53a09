/*
 * Reports the install and configuration paths with forward slashes. For the temp and assets
 * folders it adds the path, the bytes used inside the folder, and the total and usable space of
 * the file store holding it. An IOException from any size or store lookup aborts the call with a
 * RuntimeException instead of an error reply.
 */
package org.mitatec.server.callables;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.mitatec.server.Client;
import org.mitatec.util.Utils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallGetStatus extends Callable {

	protected static Logger log = LoggerFactory.getLogger(CallGetStatus.class);
	
	@Override
	public JSONObject call(Client c, JSONObject o) {
	
		JSONObject status = new JSONObject();
		
		try {
			status.put("avaaPath", FilenameUtils.separatorsToUnix(atk.path));
			status.put("confPath", FilenameUtils.separatorsToUnix(atk.conf.confFile.getAbsolutePath()));
			
			status.put("tempPath",              atk.getTempPath());
			status.put("tempUsage", Utils.folderSize(Paths.get(atk.getTempPath())));
			status.put("tempMax",   Files.getFileStore(Paths.get(atk.getTempPath())).getTotalSpace());
			status.put("tempFree",  Files.getFileStore(Paths.get(atk.getTempPath())).getUsableSpace());

			status.put("assetsPath",              atk.getAssetsPath());
			status.put("assetsUsage", Utils.folderSize(Paths.get(atk.getAssetsPath())));
			status.put("assetsMax",   Files.getFileStore(Paths.get(atk.getAssetsPath())).getTotalSpace());
			status.put("assetsFree",  Files.getFileStore(Paths.get(atk.getAssetsPath())).getUsableSpace());
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return reply(status);
	}
}

package org.mitatec.server.callables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mitatec.server.Client;
import org.mitatec.util.Utils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a file from the template inside one of the configured folders
 * Allows: folder & name (including or excluding .xml) 
 * Folder may be given as configured, or without its leading "./" 
 * Returns: path, name, folder, arg, size & modified
 */
public class CallCreateFile extends Callable {
	
	protected static Logger log = LoggerFactory.getLogger(CallCreateFile.class);
	
	/**
	 * Builds the reply entry for a created file. "folder" is only the parent's last name segment,
	 * while "path" is absolute with forward slashes. For the "arg" entry, a file argument
	 * "data/x.xml" with name "x.xml" gives "data".
	 */
	private Map fileInfo(String argName, File file){
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("folder", file.getParentFile().getName());
		info.put("path", FilenameUtils.separatorsToUnix(file.getAbsolutePath()));
		info.put("name", file.getName());
		// keep the argument if it is a folder, otherwise strip the file name from it
		info.put("arg", FileUtils.isDirectory(new File(argName)) ? argName : argName.substring(0, argName.length()-1-file.getName().length()));
		info.put("size", file.length());
		info.put("modified", file.lastModified());
		return info;
	}

	@Override
	public JSONObject call(Client c, JSONObject o) {

		String theFolder = o.getString("folder");
		String theName = o.getString("name");

		if(theFolder.isEmpty()) return err("must specify a folder");
		if(theName.isEmpty()) return err("must specify a name");
		// The extension check ignores case, so "a.XML" is kept as given while "a" becomes "a.xml".
		if(!theName.toLowerCase().endsWith(".xml")) theName += ".xml";
		
		// match the requested folder against the configured folders
		for(String dir:atk.conf.dirs){
			try {
				File folder = new File(dir);
				// The folder must exist on disk. The comparison ignores case, and "data" also
				// matches a configured "./data".
				if(
						FileUtils.isDirectory(folder) && 
								(theFolder.equalsIgnoreCase(dir) || ("./" + theFolder).equalsIgnoreCase(dir))
					){
					File f = new File(dir + "/" + theName);
					// The trailing separator matters. Without it, a name like "../data2/x.xml"
					// would pass for folder "data", because "data2" starts with "data". Names
					// containing ".." that lead elsewhere are rejected.
					if(!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
						return err("name is outside the folder: " + theName);
					// never overwrite an existing file
					if(f.exists()){
						return err("This file already exists: " + f.getAbsolutePath());
					}
					log.info(f.getAbsolutePath());
					String template = Utils.readResource("create-file-template.xml");
					FileUtils.writeStringToFile(f, template, StandardCharsets.UTF_8);
					// Passes the configured folder, which is a directory, so "arg" in the reply is
					// that folder unchanged.
					return reply(new JSONObject().put("file", fileInfo(dir, f)));
				}

			} catch(Exception ex){
				log.error("Something happened during create-file with args `{}` `{}`", theFolder, theName);
				ex.printStackTrace();
				return err(ex.getMessage());
			}
		}
		return err("something went wrong, couldn't find a matching folder for:" + theFolder);

	}

}

/*
 * Opens a native AWT load dialog on the server machine and reports the chosen file or files as
 * JSON. Each entry has a name, a forward-slash path and, when a reference file is given, a path
 * relative to that file's folder. call blocks until the dialog closes, then passes each selection
 * through toFile.
 */
package org.mitatec.server.callables;

import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFrame;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.mitatec.server.Client;
import org.mitatec.util.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallFileDialog extends Callable {

	protected static Logger log = LoggerFactory.getLogger(CallFileDialog.class);

	@Override
	public JSONObject call(Client c, JSONObject o) {

		Image image = Toolkit.getDefaultToolkit().getImage(Utils.getResource("logo192.png"));


		// The owner frame exists only to parent the dialog and carry the icon. It is shown,
		// iconified, restored and hidden again before the dialog opens, and disposed right after
		// it closes.
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		frame.setIconImage(image);
		frame.setVisible(true);
		frame.setExtendedState(JFrame.ICONIFIED);
		frame.setExtendedState(JFrame.NORMAL);		
		frame.setVisible(false);


		String title = o.optString("title", "Choose a file");
		String filter = o.optString("filter", "");
		boolean multiple = o.optBoolean("multiple", false);

		FileDialog fd = new FileDialog(frame, title, FileDialog.LOAD);
		fd.setMultipleMode(multiple);
		// The filter is passed as the initial file name, so a pattern such as "*.xml" pre-fills
		// the name field.
		if(!filter.isEmpty()) fd.setFile(filter);
		fd.setIconImage(image);
		// setVisible blocks here until the user confirms or cancels.
		fd.setVisible(true);
		frame.dispose();

		String folder = fd.getDirectory();
		String forFile = o.optString("file", "");

		if(multiple){
			File[] files = fd.getFiles();
			JSONArray a = new JSONArray();
			for(File f:files){
				// In multiple mode each absolute path goes through toFile together with the
				// dialog's directory, and that directory, not the path's own parent, builds
				// "path".
				a.put(toFile(f.getAbsolutePath(), folder, forFile));
			}
			return reply(a);
		}

		// On cancel getFile returns null, and toFile answers with an empty path and name.
		return reply(toFile(fd.getFile(), folder, forFile));
	}

	private JSONObject toFile(@Nullable String filepath, String folder, String forFile){
		if(filepath == null) return new JSONObject().put("path", "").put("name","");
		
		// Example: folder "C:\data" becomes "C:\data/", so "a.xml" joins to "C:\data/a.xml" and
		// separatorsToUnix gives "C:/data/a.xml".
		if(!folder.isEmpty() && !folder.endsWith("/")) folder += "/";

		String filename = new File(filepath).getName();
		JSONObject r = new JSONObject();

		// if a reference file was given, also provide the selection
		// as a path relative to that file's folder
		if(!forFile.isEmpty()){
			Path baseDir = Paths.get(new File(forFile).getAbsoluteFile().getParent());
			Path selectionPath = Paths.get(folder);
			try {
				Path relpath = baseDir.relativize(selectionPath);
				// Example: reference "/p/doc/x.xml" with folder "/p/media/" relativizes to
				// "../media", giving "./../media/clip.mp4". A selection in the same folder
				// relativizes to "", and the doubled slash collapses to "./clip.mp4".
				String rel = "./" + FilenameUtils.separatorsToUnix(relpath.toString()) + "/" + filename;
				rel = StringUtils.replace(rel, "//", "/");
				r.put("relative", rel);
			} catch(Exception ex){
				log.warn("Failed to relativize path: {}", ex.getMessage());
			}
		}

		r.put("name", filename);
		r.put("path", folder.isEmpty() ? "" : StringUtils.replace(FilenameUtils.separatorsToUnix(folder + filename), "//","/"));
		return r;
	}

}

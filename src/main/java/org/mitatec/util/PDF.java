/*
 * Builds the command line that converts an HTML file to PDF with an external program. getCmd takes
 * the executable from the configuration. When that setting is blank or "auto", it searches for
 * Chrome and then Edge through OS. It throws when nothing is found, then appends the configured
 * arguments with the file placeholders filled in.
 */
package org.mitatec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.mitatec.AVAAConf;
import org.mitatec.MitaTec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDF {

	private static final Logger log = LoggerFactory.getLogger(PDF.class);

	public static String[] getCmd(MitaTec atk, File pdfFile, File htmlFile) throws Exception {

		AVAAConf conf = atk.conf;
		String path = "";

		// "auto" matches in any case and ignores surrounding spaces. A configured path is used as
		// written and must exist.
		if (!conf.pdfExe.trim().isEmpty() && !"auto".equalsIgnoreCase(conf.pdfExe.trim())) {			
			path = conf.pdfExe;
			File exe = new File(path);			
			if(!exe.exists())
				throw new Exception("The PDF builder executable `" + conf.pdfExe + "` can't be found.");
			
		} else {
			path = findChrome();		
			if(path.isEmpty())
				path = findEdge();
			
		}
		
		if(path.isEmpty()) {
			throw new Exception("Can't find a suitable executable to build PDF. Please specify its path in avaa-config.xml");
		}
		
		
		List<String> cmd = new ArrayList<String>();
		cmd.add(path);
		
		// Both paths use forward slashes on every system, for example C:\out\a.pdf becomes
		// C:/out/a.pdf.
		String pdf_file = FilenameUtils.separatorsToUnix(pdfFile.getAbsolutePath());
		String html_file = FilenameUtils.separatorsToUnix(htmlFile.getAbsolutePath());

		
		
		// Configured arguments keep their order after the executable, and every occurrence of
		// either placeholder is replaced.
		for(String arg : atk.conf.pdfArgs) {
			arg = StringUtils.replace(arg, "${PDF_FILE}", pdf_file);
			arg = StringUtils.replace(arg, "${HTML_FILE}", html_file);
			cmd.add(arg);
		}

	
		

		return cmd.toArray(new String[0]);


	}

	private static String findChrome() {
		
		if(SystemUtils.IS_OS_WINDOWS) {
			return OS.findWindows("\\Google\\Chrome\\Application\\chrome.exe");
		}
		else {			
			// Off Windows, only these two fixed locations are checked.
			return OS.findLinux(new String[] {"/usr/bin/chromium-browser","/usr/bin/chrome-browser"});
		}
		
	}

	private static String findEdge() {
		
		if(SystemUtils.IS_OS_WINDOWS) {
			return OS.findWindows("\\Microsoft\\Edge\\Application\\msedge.exe");
		}
		else {			
			// Edge is only looked for on Windows, so elsewhere the search ends with Chrome.
			return "";
		}
		
	}

}

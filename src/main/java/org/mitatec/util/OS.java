/*
 * Reports the running operating system and finds installed programs by checking candidate paths in
 * order. The first path that exists is returned, or an empty string when none does. It can also
 * open Windows Explorer with a file selected.
 */
package org.mitatec.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class OS {
	
	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}
	public static boolean isLinux() {
		return SystemUtils.IS_OS_LINUX;
	}
	
	public static String findWindowsProgram(String suffix) {
			
			return findWindows(suffix);

		}
	
	public static String findWindows(String suffix) {

		// The suffix is appended directly to each folder, so it should start with a separator, for
		// example "\\Google\\Chrome\\Application\\chrome.exe"; folders are tried in this order.
		String[] prefixes = { 
				System.getenv("LOCALAPPDATA"),
				System.getenv("AppData"),
				System.getenv("ProgramFiles"),
				System.getenv("ProgramFiles(X86)"),
		};

		for (String prefix : prefixes) {
			String path = prefix + suffix;
			if (Files.exists(Paths.get(path))) {
				return path;
			}
		}

		return "";

	}
	
   public static String findLinuxProgram(String[] bins) {
	   
       return findLinux(bins);

   }

	public static String findLinux(String[] bins) {
		
		for(String path : bins) {
			File f = new File(path);
			if(f.exists()) {
				// Gives the absolute form of the first existing entry; relative entries resolve
				// against the working directory.
				return f.getAbsolutePath();
			}
		}
		
		return "";
	}

	public static void showFileInExplorer(String path) {
        // show the file in explorer
		path=StringUtils.replace(path,"/", "\\");
        try {
			// Slashes were turned into backslashes above because Explorer's /select option takes a
			// Windows path.
			Runtime.getRuntime().exec("explorer.exe /select, \"" + path + "\"");
		} catch (Exception e) {
			e.printStackTrace();
		}
        		
	}
    
    
}

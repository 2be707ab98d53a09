/*
 * On Windows, installs FFmpeg. It downloads a zip into an "ffmpeg" folder under the install path,
 * copies the files of the zip's bin folder there, and appends that folder to PATH with setx. call
 * runs the steps in a fixed order; they share zipFile, ffmpegFolder and the step logger through
 * fields. Log changes are pushed to the client as "install-ffmpeg" messages. Finishing exits go
 * through stop(), whose exception call turns into an ok reply.
 */
package org.mitatec.server.callables;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mitatec.script.ScriptExecWrapper;
import org.mitatec.script.StepLogger;
import org.mitatec.server.Client;
import org.mitatec.util.FFMPEG;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Downloads the release essentials build zip file, extracts bin into AVAA ffmpeg folder and modifies your path **/
public class CallInstallFFmpeg extends Callable {
	
	private static final Logger log = LoggerFactory.getLogger(CallInstallFFmpeg.class);
	/**
	 * Holds the "Installation" step. It is set at the start of call and used by every step method,
	 * so those methods work only after call has set it.
	 */
	private StepLogger logger;

	@Override
	public JSONObject call(Client c, JSONObject o) {
		
		StepLogger mainLogger = new StepLogger("ffmpeg-installer");
		mainLogger.changed = l -> {
			try {
				c.socket.send(
					new JSONObject().put("_", "install-ffmpeg")
					.put("log", l.toJSON()).toString()
				);
			} catch (Exception e) {}
		};
		
		try {
		
			logger = mainLogger.addStep("Installation");
			
			if(System.getProperty("os.name").toLowerCase().contains("windows") == false){
				throw new Exception("Installer is only for Windows operating system. please install manually");
			}
			
			// ffmpegFolder and zipFile have to be assigned here because the step methods below
			// read them.
			ffmpegFolder = new File(atk.path + "/ffmpeg");
			if(!ffmpegFolder.isDirectory()){
				logger.info("Creating ffmpeg directory in AVAA root");
				if(ffmpegFolder.mkdir() == false) throw new Exception("Can't create directory " + ffmpegFolder.getAbsolutePath());
			}
	
			zipFile = new File(atk.path + "/ffmpeg/" + zipName);
			
			// checkAlreadyInstalled stops with "ok" when FFmpeg already exists, which skips the
			// download. checkInstalledCorrectly always stops, so a successful install also leaves
			// through the catch below.
			checkAlreadyInstalled();
			downloadZip();
			extractZip();
			setPath();
			checkInstalledCorrectly();
			
			Thread.sleep(2000);
			
		} catch(InterruptedException ex){
			
		} catch (Exception e) {
			// "ok" is thrown by stop() and is not an error
			if("ok".equals(e.getMessage())) { return ok(); }
			else {
				// Any other failure is written to the step log, so the client sees it, and is then
				// returned as an error.
				logger.error(e.getMessage());
			}
			return err(e.getMessage());
		}
		
		return ok();
		
		
	}
	
	/**
	 * Signals a finished run by throwing an Exception whose message is exactly "ok", the text call
	 * tests for.
	 */
	private void stop() throws Exception {
		throw new Exception("ok");
	}
	
	private void checkAlreadyInstalled() throws Exception {
		
		logger.info("Checking FFmpeg installation");
		logger.work();
		
		if(FFMPEG.exists()) {
			logger.info("FFmpeg is already installed");
			stop();
		}
		logger.ok();
	
	}
	
	private void checkInstalledCorrectly() throws Exception {
		
		Thread.sleep(1000);
		
		logger.info("FFmpeg should be installed");
		logger.info("Please close and restart AVAA Toolkit, then reload this page.");
		
		stop();
	}
	
	private void setPath() throws Exception {
		
		logger.info("Adding FFmpeg to Path environment variable");
		logger.work();
		
		try {
			// The new value is built as a quoted %PATH% followed by the ffmpeg folder in
			// forward-slash form. A non-zero exit code from setx fails the step, and the failure
			// is logged and rethrown.
			String[] args = new String[]{
					"setx", "PATH", 
					"\"%PATH%;" + FilenameUtils.separatorsToUnix(ffmpegFolder.getAbsolutePath()) + "\""
			};
			
			ScriptExecWrapper w = new ScriptExecWrapper(args);
			w.onError(s -> logger.warn(s));
			if(w.run() != 0) throw new Exception("setx failed");
			
			Thread.sleep(1000);
		
		} catch(Exception ex){
			logger.info("failed to change path");
			throw ex;
		}
		
	}
	
	private String zipURL = "https://www.gyan.dev/ffmpeg/builds/ffmpeg-release-essentials.zip";
	File zipFile;
	String zipName = "ffmpeg-release-essentials.zip";
	long zipExpectedSize;
	
	private void downloadZip() throws Exception {
		
		if(zipURL.isEmpty()) throw new Exception("the zip URL is missing!");
	
		logger.info("Downloading FFmpeg from Gyan.dev builds");
				        
		logger.file(zipFile, "Downloading ");
		// The update timer runs only while copyURLToFile downloads; it is stopped on both the
		// failure and the success path.
		logger.startUpdateTimer();
				        
		try {
			FileUtils.copyURLToFile(new URL(zipURL), zipFile);
		} catch(Exception ex){
			logger.stopUpdateTimer();
			logger.error("failed downloading ffmpeg zip");
			throw ex;
		}
		
		logger.stopUpdateTimer();
		logger.ok();
	
	}
	
	File ffmpegFolder;
	
	private void extractZip() throws Exception {
		
		logger.info("Checking Zip... ");
		logger.work();
		
		if(!zipFile.exists()) throw new Exception("zip file not found at `" + zipFile.getAbsolutePath() + "`");
		
		// only the files of the zip's bin folder are extracted
		
		int exeCopied = 0;

		try(ZipFile zf = new ZipFile(zipFile)){
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				// Each file entry whose path contains "/bin/" is written flat into ffmpegFolder
				// under its bare file name, replacing any file of that name.
				if(entry.isDirectory()) continue;
				// example: 'ffmpeg-..._build/bin/ffmpeg.exe'
				
				if(entry.getName().contains("/bin/")) { 
					String exeName = FilenameUtils.getName(entry.getName());
					logger.info("Extracting " + exeName);
					
					File f = new File(ffmpegFolder.getAbsolutePath() + "/" + exeName);
					byte[] content = zf.getInputStream(entry).readAllBytes();
					FileUtils.writeByteArrayToFile(f, content);
					logger.ok();
					
					exeCopied++;
				}
			}
		}
		
		// Fewer than three copied files fails the step; for example, a bin folder holding only
		// ffmpeg.exe and ffplay.exe stops here with a count of 2.
		if(exeCopied < 3) throw new Exception("Expected to extract 3 exe files but ony got " + exeCopied);
		
		logger.ok();
		
	}

}

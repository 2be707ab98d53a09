/*
 * Holds shared ffmpeg and ffprobe wrappers that are created when the class loads. It also offers
 * checks for the ffmpeg program and runs builder-made jobs with these wrappers. getExecutor
 * retries creation when the first attempt left ffmpeg null.
 */
package org.mitatec.util;

import net.bramp.ffmpeg.FFmpeg;
import net.bramp.ffmpeg.FFmpegExecutor;
import net.bramp.ffmpeg.FFprobe;
import net.bramp.ffmpeg.builder.FFmpegBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFMPEG {
	
	private static final Logger log = LoggerFactory.getLogger(FFMPEG.class);	
	
	public static FFmpeg ffmpeg;
	public static FFprobe ffprobe;
	
	static {
		init();
	}

	static void init() {

        try {
        	
        	ffmpeg = new FFmpeg();
        	ffprobe = new FFprobe();

        } catch(Exception e) {
    		// A creation failure is only logged, leaving the fields null until getExecutor tries
    		// again.
    		log.warn("Failed to initialize");
    		log.warn(e.getMessage());
        }
		
		
	}
	
	public static String getVersion() {

        try {
        	
        	FFmpeg ffmpeg = new FFmpeg();
        	return ffmpeg.version();

        } catch(Exception e) {
        	
        }    	
    	
		// Any failure, including ffmpeg not being found, yields an empty version string.
		return "";
	}
	
	/**
	 * Exec quickly ffmpeg to see if it is available through PATH
	 */
	public static boolean exists() {
		
		try {
			// Only a launch failure yields false; the started process is ended at once.
			Runtime.getRuntime().exec("ffmpeg").destroy();
			return true;
		} catch (Exception ex) {}
		
		return false;

	}
	public static FFmpegExecutor getExecutor() {
		
		if(ffmpeg==null)
			init();
		
		return new FFmpegExecutor(ffmpeg, ffprobe);
	}
	
	/**
	 * Runs the job on the calling thread until ffmpeg finishes.
	 */
	public static void execute(FFmpegBuilder builder) {
		
		FFmpegExecutor executor = FFMPEG.getExecutor();

		executor.createJob(builder).run();

	}

}

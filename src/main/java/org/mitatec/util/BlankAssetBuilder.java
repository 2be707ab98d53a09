/*
 * Creates the placeholder video and still image in the assets folder when either is missing, by
 * having ffmpeg render a black clip with centered text. build checks each target file and hands a
 * full argument string to buildOne. buildOne fills in the font path, splits the string into
 * arguments and runs ffmpeg, printing any failure instead of throwing.
 */
package org.mitatec.util;

import java.util.Arrays;
import java.util.List;

import net.bramp.ffmpeg.FFmpeg;

import org.apache.commons.lang3.StringUtils;
import org.mitatec.MitaTec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlankAssetBuilder {
	
	private static final Logger log = LoggerFactory.getLogger(BlankAssetBuilder.class);
	
	/**
	 * ffmpeg arguments without an output: a 15-second 640x480 black source at 1 frame per second
	 * with three centered drawtext lines. FONTFILE is a placeholder filled by buildOne, and the
	 * trailing space lets callers append more arguments.
	 */
	static String baseCommand= "-v 0 -y -f lavfi -i color=size=640x480:duration=15:rate=1:color=black -vf \"drawtext=fontfile=FONTFILE:fontsize=45:fontcolor=white:x=(w-text_w)/2:y=(h-text_h)/2-45:text='media will be available',drawtext=fontfile=FONTFILE:fontsize=45:fontcolor=white:x=(w-text_w)/2:y=(h-text_h)/2:text='after converting',drawtext=fontfile=FONTFILE:fontsize=24:fontcolor=cyan:x=(w-text_w)/2:y=(h-text_h)/2+60:text='avaa-toolkit.org'\" ";
	
	/**
	 * Each asset is built only when its file is absent. The png variant adds -frames:v 1 to keep
	 * just the first frame.
	 */
	public static void build(MitaTec atk) {
		
		// movie
		if(!Utils.fileExists(atk.path + "/assets/blank.mp4"))
			buildOne(atk, baseCommand + "\"" + atk.path + "/assets/blank.mp4\"");
		
		// snapshot
		if(!Utils.fileExists(atk.path + "/assets/blank.png"))
			buildOne(atk, baseCommand + "-frames:v 1 \"" + atk.path + "/assets/blank.png\"");
		
	}

	private static void buildOne(MitaTec atk, String cmd) {
		
        log.info("A default asset is missing and is gonna be created in ./assets folder");


        // Colons in the font path are escaped because drawtext separates its options with colons;
        // the Java literal puts two backslashes before each colon.
        String font = StringUtils.replace(atk.getFontPath(),":","\\\\:");
        
        cmd = StringUtils.replace(cmd, "FONTFILE", font);
		
		// The command is split on the spaces outside double quotes, and the double quotes are
		// dropped, as a shell would do.
		List<String> list = Arrays.stream(cmd.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")).map(s -> s.replace("\"", "")).toList();

        try {
        	
        	FFmpeg ffmpeg = new FFmpeg();
        	ffmpeg.run(list);
            
            
        } catch(Exception ex) {
            // Failures are only printed, so build returns normally even when an asset could not be
            // made.
            ex.printStackTrace();
            
        }
		
		
	}

}

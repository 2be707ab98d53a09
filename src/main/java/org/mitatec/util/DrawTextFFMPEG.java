package org.mitatec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bramp.ffmpeg.FFmpeg;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.mitatec.MitaTec;
import org.mitatec.model.Annotation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a single frame of two centred text lines into an image through ffmpeg.
 */
public class DrawTextFFMPEG {
	
	final static Logger log = LoggerFactory.getLogger(DrawTextFFMPEG.class);
	
	static String baseCommand= "-v 0 -y -f lavfi -i color=size=640x480:duration=15:rate=1:color=black -vf \"drawtext=fontfile=FONTFILE:fontsize=45:fontcolor=white:x=(w-text_w)/2:y=(h-text_h)/2-45:text='TEXT1',drawtext=fontfile=FONTFILE:fontsize=45:fontcolor=white:x=(w-text_w)/2:y=(h-text_h)/2:text='TEXT2',drawtext=fontfile=FONTFILE:fontsize=24:fontcolor=cyan:x=(w-text_w)/2:y=(h-text_h)/2+60:text='avaa-toolkit.org'\" ";
	
	public static void make(MitaTec atk, String outputFile, String text1, String text2) {
		

		String[] placeholders = { "TEXT1", "TEXT2", "FONTFILE" };
		// The font is the toolkit's, as in BlankAssetBuilder.
		String[] values = { escape(text1), escape(text2), StringUtils.replace(atk.getFontPath(), ":", "\\\\:") };

		List<String> list = new ArrayList<String>();
		// Placeholders are replaced per argument after splitting, so spaces inside the texts stay
		// within one argument. No shell runs the command, so its double quotes are dropped.
		for (String arg : baseCommand.split(" ")) {
			list.add(StringUtils.replaceEach(arg.replace("\"", ""), placeholders, values));
		}
		list.add("-frames:v");
		list.add("1");
		list.add(outputFile);

		log.info("DRAWING TEXT ASSET " + String.join(" ", list));
		run(list);

		
	}
	/**
	 * Colons and single quotes would otherwise end the drawtext text value or option early. A
	 * quote can't be escaped inside the quoted value, so the value is closed around it.
	 */
	private static String escape(String s) {
		
		s = StringUtils.replace(s, ":", "\\\\\\:");
		s = StringUtils.replace(s, "'", "'\\\\\\''");
				
		return s;
	}
	public static void make(Annotation a, String outputFile) {

		String text1=a.value;
		// Times are formatted with zero padding, e.g. 3723000 ms gives "1:02:03".
		String text2 = DurationFormatUtils.formatDuration(a.start, "H:mm:ss", true) + " - " + DurationFormatUtils.formatDuration(a.stop, "H:mm:ss", true);
		make(a.af.doc.atk, outputFile, text1, text2);
		
	}

	private static void buildOne(String cmd) {
		
        log.info("DRAWING TEXT ASSET " + cmd);
		
		List<String> list = Arrays.asList(cmd.split(" "));

		run(list);
	}

	private static void run(List<String> list) {

        try {
        	
        	FFmpeg ffmpeg = new FFmpeg();
        	ffmpeg.run(list);
            
            
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("ffmpeg failed to draw a text asset", ex);
            
        }
		
		
	}

	
}

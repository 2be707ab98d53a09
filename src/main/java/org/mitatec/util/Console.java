/*
 * Redirects System.out and System.err into the in-memory buffer content between capture and
 * release. release restores the streams saved by the last capture.
 */
package org.mitatec.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Console {
	
	public ByteArrayOutputStream content = new ByteArrayOutputStream();

	PrintStream previousOut;
	PrintStream previousErr;
	PrintStream current = new PrintStream(content);
	
	public void capture() {
				
		content.reset();
		
		previousOut = System.out;
		previousErr = System.err;
		
		System.setOut(current);
		System.setErr(current);

	}
	public void release() {
		System.setOut(previousOut);
		System.setErr(previousErr);
	}

}

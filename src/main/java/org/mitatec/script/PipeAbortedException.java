/*
 * Checked exception thrown by Pipe.abort to stop a running pipeline.
 */
package org.mitatec.script;

public class PipeAbortedException extends Exception {

}

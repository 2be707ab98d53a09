/*
 * Pairs a learned result with copies of the pipe's files taken when it was stored, so later
 * changes to the pipe's list leave this list as it was.
 */
package org.mitatec.script;

import java.util.ArrayList;
import java.util.List;

import org.mitatec.learn.LearnProc;

public class PipeCache {

	public PipeCache(Pipe pipe, LearnProc learnProc) {
		this.result = learnProc;
		for (PipeDomainFile df : pipe.domain) {
			this.domain.add(new PipeDomainFile(df));
		}
	}

	List<PipeDomainFile> domain = new ArrayList<PipeDomainFile>();
	public LearnProc result;
}

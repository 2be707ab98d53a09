/*
 * Counts passes and failures of a test run and records the name of each failing file. run loads a
 * test XML file and resets the counters held on the toolkit. It then converts the document, logs
 * the tally from those counters and lists each failure numbered from 1.
 */
package org.mitatec.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.mitatec.MitaTec;
import org.mitatec.DocConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tests {

	static final Logger log = LoggerFactory.getLogger(Tests.class);

	private int total = 0;
	private int passed = 0;
	private int failed = 0;
	private List<String> failures = new ArrayList<String>();

	/**
	 * Each call also raises total, so after a reset total equals passed plus failed.
	 */
	public void fail(String file) {
		failed++;
		total++;
		failures.add(file);
	}

	public void pass() {
		passed++;
		total++;
	}

	public static void run(MitaTec atk, String xmlpath) {

		try {
			File f = new File(xmlpath);
			if (!f.exists()) {
				log.error("Couldn't load file " + f.getAbsolutePath());
				// The missing file is logged before throwing. The catch below only prints
				// exceptions, so they don't reach the caller.
				throw new FileNotFoundException();
			}

			log.info("Running test - " + f.getAbsolutePath());
			// Counters and failures are reset before each run.
			atk.tests.passed = atk.tests.total = atk.tests.failed = 0;
			atk.tests.failures.clear();
			DocConverter doc = new DocConverter(atk, f);
			doc.build();

			log.info("TESTS COMPLETED, PASSED " + atk.tests.passed + "/" + atk.tests.total);

			if (atk.tests.failed > 0) {
				log.warn("FAILED TESTS: " + atk.tests.failed);
			} else {
				log.warn("ALL GOOD.");
			}

			int i = 0;
			// Failures are listed in the order recorded.
			for (String failure : atk.tests.failures) {
				log.warn((++i) + ")\t" + failure);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

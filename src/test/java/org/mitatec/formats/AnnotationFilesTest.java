/*
 * Builds .eaf, .srt and document files in a temp folder and converts the documents with
 * `TestSupport.convert`. It then reads back what the parser built through conditions that append
 * bracketed text to the page. `eaf` writes a fixed three-tier file, `doc` wraps a DOMAIN and a
 * section of parts, and `report` and `select` produce the bracketed lines. Each assertion looks
 * for one such `[label:...]` line in the converted page.
 */
package org.mitatec.formats;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mitatec.TestSupport.convert;
import static org.mitatec.TestSupport.write;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitatec.TestSupport;

/**
 * Documents whose DOMAIN loads .eaf files, a nested corpus and an .srt provider; the page reports
 * what was loaded and selected through IF conditions, which see the document.
 */
class AnnotationFilesTest {

	@TempDir
	File dir;

	/**
	 * An alignable annotation spans two time slot ids; its times come from the TIME_ORDER values.
	 */
	static String al(String id, String t1, String t2, String v) {
		return "<ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID='" + id + "' TIME_SLOT_REF1='" + t1 + "' TIME_SLOT_REF2='" + t2
				+ "'><ANNOTATION_VALUE>" + v + "</ANNOTATION_VALUE></ALIGNABLE_ANNOTATION></ANNOTATION>";
	}

	/**
	 * A reference annotation names another annotation by id. The test shows it takes that
	 * annotation's times: `c1` refers to `b1`, which refers to `a1`, so `c1` runs 1000 to 2000.
	 */
	static String ref(String id, String to, String v) {
		return "<ANNOTATION><REF_ANNOTATION ANNOTATION_ID='" + id + "' ANNOTATION_REF='" + to + "'><ANNOTATION_VALUE>" + v
				+ "</ANNOTATION_VALUE></REF_ANNOTATION></ANNOTATION>";
	}

	/** Tier A (P1) hi 1-2 s, yo 3-4 s; B (P2) refers to A: x, y; C (no participant) refers to B: z. */
	File eaf(String name) throws Exception {
		// Only `v.mp4` exists at its absolute URL. The second descriptor's absolute URL points
		// nowhere, so its relative URL `./w.wav` is resolved against the folder instead.
		write(new File(dir, "v.mp4"), "");
		write(new File(dir, "w.wav"), "");
		return write(new File(dir, name), "<ANNOTATION_DOCUMENT><HEADER>"
				+ "<MEDIA_DESCRIPTOR MEDIA_URL='file://" + dir.getAbsolutePath() + "/v.mp4' RELATIVE_MEDIA_URL='./none.mp4' TIME_ORIGIN='500'/>"
				+ "<MEDIA_DESCRIPTOR MEDIA_URL='file:///nowhere/w.wav' RELATIVE_MEDIA_URL='./w.wav'/></HEADER><TIME_ORDER>"
				+ "<TIME_SLOT TIME_SLOT_ID='t1' TIME_VALUE='1000'/><TIME_SLOT TIME_SLOT_ID='t2' TIME_VALUE='2000'/>"
				+ "<TIME_SLOT TIME_SLOT_ID='t3' TIME_VALUE='3000'/><TIME_SLOT TIME_SLOT_ID='t4' TIME_VALUE='4000'/></TIME_ORDER>"
				+ "<TIER TIER_ID='C' PARTICIPANT='' PARENT_REF='B'>" + ref("c1", "b1", "z") + "</TIER>"
				+ "<TIER TIER_ID='A' PARTICIPANT='P1'>" + al("a1", "t1", "t2", "hi") + al("a2", "t3", "t4", "yo") + "</TIER>"
				+ "<TIER TIER_ID='B' PARTICIPANT='P2' PARENT_REF='A'>" + ref("b1", "a1", "x") + ref("b2", "a2", "y") + "</TIER>"
				+ "<CONTROLLED_VOCABULARY CV_ID='cv'><CV_ENTRY_ML CVE_ID='e1'><CVE_VALUE LANG_REF='eng'>greet</CVE_VALUE>"
				+ "</CV_ENTRY_ML></CONTROLLED_VOCABULARY></ANNOTATION_DOCUMENT>");
	}

	/** A document: its DOMAIN, then a section of parts. */
	File doc(String name, String domain, String parts) throws Exception {
		return write(new File(dir, name), "<DOC title='t'><DOMAIN path='" + dir + "/' " + domain + "</DOMAIN><SECTION>" + parts + "</SECTION></DOC>");
	}

	/** A part whose condition writes `[label:js]` into the page. */
	static String report(String label, String js) {
		// The condition appends `[label:` plus the value of `js` and then evaluates to false. It
		// only reports and produces nothing else.
		return "<IFTAGS condition=\"doc.html.append('[" + label + ":' + (" + js + ") + ']'); false\"/>";
	}

	@Test
	void eafIsReadIntoTiersParticipantsAnnotationsAndMedia() throws Exception {
		eaf("a.eaf");
		// Twelve values make a lexical sort ("10" before "2") differ from file order, so the clone
		// check proves that order is kept rather than sorted.
		String[] many = "0 1 2 3 4 5 6 7 8 9 10 11".split(" ");
		TestSupport.eaf(new File(dir, "n.eaf"), "MEDIA_URL='file:///none.mp4'", many);
		String page = convert(doc("d.xml", "><FILE path='a.eaf'/><FILE path='n.eaf'/>",
				report("tiers", "doc.domain.get(0).tiers.keySet()")
				+ report("participants", "[].concat(doc.domain.get(0).participants.values().toArray()).map(p => p.id + '/' + p.tiers.get(0).id)")
				+ report("parents", "doc.domain.get(0).tiers.get('C').parent.parent.id + doc.domain.get(0).tiers.get('B').parentRef")
				+ report("ann", "['a2', 'b2', 'c1'].map(id => { var a = doc.domain.get(0).annotations.get(id);"
						+ " return [a.start, a.stop, a.value, a.participant ? a.participant.id : '-', a.refs ? a.refs.keySet() + a.refs.values().iterator().next().id : '-'].join(' ') })")
				+ report("media", "[].concat(doc.domain.get(0).mediaFiles.toArray()).map(m => m.path + ' ' + m.timeOrigin)")
				+ report("cv", "doc.domain.get(0).vocabulary.get('e1').value")
				+ report("clone", "[].concat(doc.domain.get(1).clone().tiers.get('T').annotations.toArray()).map(a => a.value)")));
		String d = dir.getAbsolutePath();
		// Tiers keep their order in the file, where C comes before its parent B.
		assertTrue(page.contains("[tiers:[C, A, B]]"), page);
		assertTrue(page.contains("[participants:P1/A,P2/B]"), page);
		// C's parent is B and B's parent is A, giving "A". B's `parentRef` is also "A", so the
		// line reads "AA".
		assertTrue(page.contains("[parents:AA]"), page);
		// `a2` is 3000-4000 "yo" for P1 with no refs. `b2` takes a2's times, belongs to P2 and
		// refers to tier A (`a2`). `c1` has an empty participant, shown as "-", and refers to `b1`
		// on tier B.
		assertTrue(page.contains("[ann:3000 4000 yo P1 -,3000 4000 y P2 [A]a2,1000 2000 z - [B]b1]"), page);
		// `v.mp4` keeps the TIME_ORIGIN of 500. `w.wav` falls back to the relative path joined to
		// the folder, and its origin defaults to 0.
		assertTrue(page.contains("[media:" + d + "/v.mp4 500," + d + "/./w.wav 0]"), page);
		assertTrue(page.contains("[cv:greet]"), page);
		// a copy keeps the order of each tier's annotations
		assertTrue(page.contains("[clone:" + String.join(",", many) + "]"), page);
	}

	/** A test part that selects, filters, then writes the sorted values it holds. */
	static String select(String label, String tags) {
		// `data` holds what the test's SELECT and FILTER kept. Its values are sorted lexically so
		// that the order of the two files does not matter.
		return "<TEST name='" + label + "'>" + tags
				+ "<IF condition=\"doc.html.append('[" + label + ":' + data.map(a => a.value).sort() + ']'); false\"/></TEST>";
	}

	@Test
	void selectAndFilterReadTiersParticipantsValuesAndRefs() throws Exception {
		eaf("a.eaf");
		// Two identical files make every expected value appear twice.
		eaf("b.eaf");
		String page = convert(doc("d.xml", "><FILE path='a.eaf'/><FILE path='b.eaf'/>",
				select("tier", "<SELECT tier='A'/>")
				+ select("participant", "<SELECT participant='P2'/>")
				+ select("match", "<SELECT value-match='^[hz]'/>")
				+ select("refvalue", "<SELECT ref-tier='A' ref-value='yo'/>")
				+ select("filter", "<SELECT/><FILTER ref-tier='B'/>")
				+ select("refmatch", "<SELECT tier='B'/><FILTER ref-tier='A' ref-value-match='h'/>")
				+ select("perfile", "<SELECT tier='B' limit-per-file='1'/>")
				+ "<TEST name='unstack'><SELECT tier='A'/><STACK/><UNSTACK/></TEST>"
				+ report("stacks", "[].concat(doc.learnToJSON().toMap().values().toArray()).map(l => l.get('type')).filter(t => /STACK/.test(t)).sort()")));
		assertTrue(page.contains("[tier:hi,hi,yo,yo]"), page);
		assertTrue(page.contains("[participant:x,x,y,y]"), page);
		// `^[hz]` keeps "hi" and "z" but not "yo", "x" or "y".
		assertTrue(page.contains("[match:hi,hi,z,z]"), page);
		// Keeps annotations whose referenced annotation on tier A has the value "yo", which is
		// only `b2` ("y") in each file.
		assertTrue(page.contains("[refvalue:y,y]"), page);
		// From everything selected, only annotations that refer into tier B remain, which is just
		// `c1` ("z").
		assertTrue(page.contains("[filter:z,z]"), page);
		assertTrue(page.contains("[refmatch:x,x]"), page);
		// Keeps the first B annotation of each file, "x", once per file.
		assertTrue(page.contains("[perfile:x,x]"), page);
		// the trace tells an unstack step from a stack step
		assertTrue(page.contains("[stacks:STACK,UNSTACK]"), page);
	}

	@Test
	void domainJoinsProviderAndCorpusFilesAndRecordsFailures() throws Exception {
		eaf("a.eaf");
		eaf("b.eaf");
		// The file starts with a BOM, uses CRLF line ends, has a two-line cue, and writes the
		// second start with a dot. That start, 00:01:00.250, becomes 60250 ms.
		write(new File(dir, "s.srt"), "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\nthere\r\n\r\n2\r\n00:01:00.250 --> 00:01:01,000\r\nBye\r\n");
		// A nested corpus whose DOMAIN carries `beginning='42'` and loads `b.eaf`.
		doc("c.xml", "beginning='42'><FILE path='b.eaf'/>", "");
		// The second provider has no known id and is reported under `PROVIDER:1`. The missing file
		// and the .txt file are also recorded as errors instead of being loaded.
		String page = convert(doc("d.xml", "><PROVIDER id='srt' file='s.srt' tier='subs'/><PROVIDER id='nope' file='s.srt'/>"
				+ "<CORPUS path='./c.xml'/><FILE path='missing.eaf'/><FILE path='notes.txt'/><FILE path='a.eaf'/>",
				report("files", "[].concat(doc.domain.toArray()).map(af => af.filename + ' ' + af.corpus + ' ' + af.domainKey)")
				+ report("beginning", "doc.corpus.beginning")
				+ report("errors", "[].concat(doc.domainFilesError.entrySet().toArray()).sort()")
				+ report("srt", "[].concat(doc.domain.get(0).tiers.get('subs').annotations.toArray()).map(a => a.start + '-' + a.stop + ' ' + a.value)")));
		String d = dir.getAbsolutePath();
		// Domain order is the provider's file, then the corpus's `b.eaf` with the corpus path,
		// then `a.eaf`. Files that failed are left out.
		assertTrue(page.contains("[files:s.srt null s.srt,b.eaf " + d + "/./c.xml b.eaf,a.eaf null a.eaf]"), page);
		assertTrue(page.contains("[beginning:42]"), page);
		assertTrue(page.contains("[errors:PROVIDER:1=unknown provider `nope`,missing.eaf=file " + d + "/missing.eaf does not exist,"
				+ "notes.txt=unknown annotation file format: notes.txt]"), page);
		// The two-line cue keeps its line break in the value.
		assertTrue(page.contains("[srt:1000-2500 Hello\nthere,60250-61000 Bye]"), page);
	}
}

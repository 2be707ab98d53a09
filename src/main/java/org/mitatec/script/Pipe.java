/*
 * Holds the working set of annotation files and media that processors in a document section
 * operate on. The set is rebuilt from the document according to the pipeline-input setting when a
 * section starts, on reset, or when a processor needs a different input mode. Temporary file names
 * are made unique from the processor type, the clock and a counter. A learned result can be stored
 * with a snapshot of the set and restored later, rebinding files and assets to the live document
 * before pending annotations are written.
 */
package org.mitatec.script;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FilenameUtils;
import org.mitatec.DocConverter;
import org.mitatec.learn.LearnProc;
import org.mitatec.model.AnnotationFile;
import org.mitatec.model.MediaFile;
import org.mitatec.model.ModifiableAsset;
import org.mitatec.tags.VIEW;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class Pipe {

	public List<PipeDomainFile> domain = new ArrayList<PipeDomainFile>();
	/**
	 * Same list object as domain, so anything done to one shows in the other.
	 */
	public List<PipeDomainFile> corpus = domain;
	public List<Object> steps = new ArrayList<Object>();
	public String currentProcessorType = "";

	/**
	 * Shared per document id through PipeDocumentCache, so entries outlive this pipe.
	 */
	public Map<String, PipeCache> cache;

	private DocConverter doc;
	
	public Pipe(DocConverter doc) {
		// Counts the pipes created in the process, starting at 1.
		pipeID = ++__pipeID;
		this.doc = doc;
		this.cache = PipeDocumentCache.get(doc).pipeCache;
	}

	public void abort() throws PipeAbortedException {
		throw new PipeAbortedException();
	}
	
	/**
	 * Aborts the pipeline once the document's ticket has been asked to abort.
	 */
	public void shouldAbort() throws PipeAbortedException {
		if (doc.ticket != null && doc.ticket.abortRequested) abort();
	}

	/* TEMP FILE MANAGEMENT: */

	public AtomicLong tempCount = new AtomicLong(0);

	/**
	 * The millisecond clock string loses its first eight digits, so a 13-digit value keeps its
	 * last five. With processor type split and a third counter value this gives, for example,
	 * "split-12345-3".
	 */
	private String getTempUID() {
		String t = "" + new Date().getTime();
		t = t.substring(8);
		return currentProcessorType + "-" + t + "-" + tempCount.incrementAndGet();
	}

	public File temp(PipeMediaFile pmf, String ext) {
		return temp(pmf.mediaFile, ext);
	}

	public File temp(PipeMediaFile pmf) {
		return temp(pmf.mediaFile);
	}

	public File temp(MediaFile mf) {
		return temp(mf.file);
	}
	
	public File temp(MediaFile mf, String ext) {
		return temp(mf.file, ext);
	}

	/**
	 * An empty ext reuses the source file's extension in lower case, so clip.WAV yields a name
	 * ending in .wav.
	 */
	public File temp(File f, String ext) {
		return new File(doc.atk.getTempPath() + "/" + getTempUID() + "."
				+(ext.isEmpty() ? FilenameUtils.getExtension(f.getName()).toLowerCase() : ext));
	}

	public File temp(String ext) {
		return new File(doc.atk.getTempPath() + "/" + getTempUID() + "."+ext);
	}

	public File temp(File f) {
		return temp(f, "");
	}

	public StepLogger currentLogger;

	public void reset() {
		domain.clear();
		steps.clear();
		currentInputMode = getPipeInputModeFromSetting();
		feedPipeline(currentInputMode);
	}

	public void enterSection(Element section) {
		currentProcessorType = "";
		domain.clear();
		steps.clear();

		currentInputMode = getPipeInputModeFromSetting();
		log.debug("enterSection: " + Utils.getTreeRef(section) + " inputMode=" + currentInputMode);
		feedPipeline(currentInputMode);
	}

	public void enterView(VIEW view) {
	}

	/**
	 * The set is refilled only when this processor's input mode differs from the current one, so
	 * processors sharing a mode see the results of earlier ones.
	 */
	public void enterProc(String type) {
		currentProcessorType = type;
		String procInputMode = getPipeInputModeFromSetting();
		log.debug("enterProc {} -> {}", type, procInputMode);
		if( ! currentInputMode.equals(procInputMode)) {
			currentInputMode = procInputMode;
			domain.clear();
			feedPipeline(currentInputMode);
		}
	}

	public void clearAfterFailure() {
	}

	/**
	 * The domain and corpus modes load every annotation file with its own media, while the asset
	 * modes load only files that have assets. Any other mode leaves the set empty.
	 */
	private void feedPipeline(String inputMode) {
		switch(inputMode) {
			case PIPELINE_INPUT_DOMAIN:
			case PIPELINE_INPUT_CORPUS:
				for (AnnotationFile af : doc.domain) {
					domain.add(new PipeDomainFile(af));
				}
				break;
			case PIPELINE_INPUT_SECTION_ASSETS:
				feedFromAssets(doc.sectionAssets);
				break;
			case PIPELINE_INPUT_ALL_ASSETS:
				feedFromAssets(doc.allAssets);
				break;
		}
	}

	private void feedFromAssets(Map<AnnotationFile, List<ModifiableAsset>> assets) {
		for (AnnotationFile af : doc.domain) {
			if (assets.containsKey(af)) {
				PipeDomainFile df = new PipeDomainFile(af);
				// The file's own media are replaced by its assets, in the asset list's order.
				df.media.clear();
				for (ModifiableAsset ma : assets.get(af)) {
					df.media.add(new PipeMediaFile(df, ma));
				}
				domain.add(df);
			}
		}
	}

	private String getPipeInputModeFromSetting() {
		// With the setting absent or empty, the mode is section-assets when the section has any
		// assets and corpus otherwise.
		String pipeInputMode = doc.hasSetting(SETTING_PROCESSOR_PIPELINE_INPUT) ? doc.getSetting(SETTING_PROCESSOR_PIPELINE_INPUT) : "";
		if(pipeInputMode.isEmpty()) {
			if(doc.sectionAssets.size() > 0) {
				pipeInputMode = PIPELINE_INPUT_SECTION_ASSETS;
			}else{
				pipeInputMode = PIPELINE_INPUT_CORPUS;
			}
		}
		return pipeInputMode;
	}

	private void doReset() {

		domain.clear();
		steps.clear();

		String pipeInputMode = getPipeInputModeFromSetting();

		log.info("doReset(): pipeline-input will be: " + pipeInputMode);

		feedPipeline(pipeInputMode);
	}

	/**
	 * Linear search that returns the first match by id, or null.
	 */
	public PipeDomainFile getCorpusFile(String id) {
		for(PipeDomainFile df: domain) {
			if(df.id.equals(id)) {
				return df;
			}
		}
		return null;
	}

	/**
	 * Matches by object identity rather than by equality.
	 */
	public PipeDomainFile getCorpusFile(AnnotationFile af) {
		for(PipeDomainFile df: domain) {
			if(af == df.af) {
				return df;
			}
		}
		return null;
	}

	public PipeDomainFile getDomainFile(String id) {
		log.info("DEPRECATED pipe.getDomainFile(id)");
		(new Exception()).printStackTrace();
		return getCorpusFile(id);
	}
	public PipeDomainFile getDomainFile(AnnotationFile af) {
		log.info("DEPRECATED pipe.getDomainFile(af)");
		(new Exception()).printStackTrace();
		return getCorpusFile(af);
	}

	public void enter(StepLogger logger) {
		currentLogger = logger;
		Map<String, Object> h = new HashMap<String, Object>();
		h.put("name", "Pipeline");
		logPipeline(logger, h);
	}

	/**
	 * Adds one step with a sub-step per file listing its media, and warns when the set is empty.
	 */
	private void logPipeline(StepLogger logger, Map<String, Object> h) {
		StepLogger step = logger.addStep(h);
		for (PipeDomainFile df : domain) {
			StepLogger inner = step.addStep(df.id);
			for (PipeMediaFile mf : df.media) {
				inner.file(mf.mediaFile);
			}
		}
		if(domain.isEmpty()) {
			step.warn("pipeline's corpus is empty!");
		}
	}

	public String toString___() {
		return "[Pipe]";
	}

	String currentInputMode = "";

	static final String SETTING_PROCESSOR_PIPELINE_INPUT     = "processor-pipeline-input";
	static final String SETTING_PROCESSOR_PIPELINE_OVERWRITE = "processor-pipeline-overwrite";

	private static final String PIPELINE_INPUT_DOMAIN  = "domain";
	static final String PIPELINE_INPUT_CORPUS = "corpus";
	static final String PIPELINE_INPUT_SECTION_ASSETS = "section-assets";
	static final String PIPELINE_INPUT_ALL_ASSETS = "all-assets";


	static final Logger log = LoggerFactory.getLogger(Pipe.class);
	private static int __pipeID = 0;
	public int pipeID;


	public void addToCache(String id, LearnProc learnProc) {
		cache.put(id, new PipeCache(this, learnProc));
	}

	/**
	 * ref must have been stored with addToCache. Each cached file is copied and pointed at the
	 * document's current annotation file with the same id. The document's matching assets then
	 * take the cached file path and modifications. When no current file is found, the cached one
	 * is kept with a warning.
	 */
	public void enterCache(StepLogger logger, String ref) {
		
		StepLogger step = new StepLogger(ref);
		Map<String, Object> h = new HashMap<String, Object>();
		
		PipeCache pc = cache.get(ref);
		domain.clear();
		for(PipeDomainFile df: pc.domain) {
			df = new PipeDomainFile(df); //copy
			AnnotationFile realAF = doc.api.getAF(df.af.id);
			if(realAF == null) {
				log.warn("CANNOT FIND REAL AF: " + df.af.id);
				log.warn("UNEXPECTED BEHAVIOR FROM NOW ON!");
			}else{
				df.af = realAF;
			}
			
		    for(PipeMediaFile pmf: df.media) {			  
		    	if(pmf.modifiableAsset != null) {
		    		ModifiableAsset ma = doc.modifiableAssets.get(pmf.modifiableAsset.originalPath);
			  	if(ma != null) {
			  		ma.file = new File(pmf.modifiableAsset.file.getAbsolutePath());
			  		ma.modifications = pmf.modifiableAsset.modifications;
			  	}
			  }
			}
			domain.add(df);
		}
		// Writes the annotations carried in the cache into the live annotation files.
		injectAnnotations();
		h.put("name", "Pipeline (cached)");				
		logPipeline(logger, h);
	}

	/**
	 * Moves each file's pending annotations into its annotation file and empties the list, so a
	 * second call adds nothing twice.
	 */
	public void injectAnnotations() {
		for(PipeDomainFile df: domain) {
			if(!df.annotations.isEmpty()) {
				log.info("Injecting {} annotations from {}", df.annotations.size(), df.id);
				for(PipeAnnotation pa: df.annotations) {
					df.af.addAnnotation(pa.toMap());
				}
				df.annotations.clear();
			}
		}
	}
}

/*
 * Tracks a conversion's progress by counting planned and finished clips and snapshots, and
 * forwards events to optional listeners. Work is measured in milliseconds: a clip adds its
 * duration and a snapshot adds 1000. The start and done methods, together with handleFFMPEG,
 * update the state and notify handlerProgress. getTotalPercent and getProgress divide this
 * tracker's finished time by the planned time of the tracker passed in, so the totals can come
 * from a separate estimating instance.
 */
package org.mitatec.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.bramp.ffmpeg.progress.Progress;

import org.mitatec.DocConverter;
import org.mitatec.learn.LearnItem;
import org.mitatec.script.StepLogger;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ProgressTracker {
	
    private static final Logger log = LoggerFactory.getLogger(ProgressTracker.class);

	public Consumer<ProgressTracker> handlerProgress;
	public LongConsumer handlerFFMPEG;
	
	private @Nullable Consumer<ProgressTracker> handlerCorpus;
	private @Nullable Consumer<StepLogger> handlerDomainStep;
	private @Nullable Consumer<StepLogger> handlerProcessorStep;
	private @Nullable Consumer<LearnItem> handlerLearn;
	private @Nullable Consumer<Element> handlerBlock;
	
	private DocConverter doc;

	/**
	 * Planned and finished work in milliseconds, with snapshots counting 1000 each.
	 */
	long clipTimeTodo = 0;
	long clipTimeDone = 0;
	
	long clipCountTodo = 0;
	long clipCountDone = 0;
	
	long snapCountTodo = 0;
	long snapCountDone = 0;
	
	/**
	 * State of the clip ffmpeg is encoding: percent, expected length in ms and encoded part in ms.
	 */
	long currentFFMPEGpercent;
	private long currentFFMPEGtodo;
	private long currentFFMPEGdone;
	
	/**
	 * Ordinals of the clip and snapshot in progress, raised by clipStart and snapStart.
	 */
	public long currentClip = 0;
	public long currentSnap = 0;

	public boolean isClipping = false;
	public boolean isSnapping = false;
	public boolean isParsingCorpus;

	/**
	 * The handle methods pass an event to its listener and do nothing when none is set.
	 */
	public void handleBlock(Element e) {
		if(handlerBlock!=null)
			handlerBlock.accept(e);
	}

	public void handleLearn(LearnItem i) {
		if(handlerLearn!=null)
			handlerLearn.accept(i);
		
	}

	public void handleProcessorStep(StepLogger sl) {
		if(handlerProcessorStep!=null)
			handlerProcessorStep.accept(sl);
		
	}

	public void handleDomainStep(StepLogger sl) {
		if(handlerDomainStep!=null)
			handlerDomainStep.accept(sl);
	}

	public ProgressTracker(DocConverter doc) {
		this.doc = doc;
	}	
	
	public long getTotalTimeDone() {
		return clipTimeDone;
	}

	public long getTotalTimeTodo() {		
		return clipTimeTodo;
	}

	public void snapTodo() {
		// a snapshot counts as one second
		clipTimeTodo += 1000;
		snapCountTodo++;
	}
	public void snapDone() {
		// a snapshot counts as one second
		clipTimeDone += 1000;		
		snapCountDone++;
		isSnapping = false;		
		dispatchProgress();
	}
	
	public void clipTodo(long duration) {				
		clipTimeTodo += duration;
		clipCountTodo++;
	}

	public void clipDone(long duration) {
		
	// Clearing the encode state keeps getTotalPercent from adding the encoded part of a finished
	// clip on top of its full duration.
	currentFFMPEGpercent = 0;
	currentFFMPEGtodo = 0;
	currentFFMPEGdone = 0;

		
		clipTimeDone += duration;
		clipCountDone++;
		isClipping = false;
		dispatchProgress();
	}

	/**
	 * Must precede handleFFMPEG for that clip, which needs the duration set here.
	 */
	public void clipStart(long duration) {
		
		currentClip++;
		currentFFMPEGtodo = duration;
		currentFFMPEGdone = 0;
		isClipping = true;
		dispatchProgress();
	}

	public long handleFFMPEG(@NonNull Progress p ) {
		
		// Guards against dividing by a zero duration below.
		if(currentFFMPEGtodo==0) {
			log.warn("handleFFMPEG: currentFFMPEG duration is 0");
			return 0;
		}

		currentFFMPEGdone = TimeUnit.NANOSECONDS.toMillis(p.out_time_ns); 
		double duration_ns = currentFFMPEGtodo * TimeUnit.MILLISECONDS.toNanos(1);
		// Example: a 20000 ms clip with out_time_ns of 5,000,000,000 gives 5e9 / 2e10 = 0.25, so
		// 25.
		double percentage = p.out_time_ns / duration_ns;
		currentFFMPEGpercent = Math.round(percentage * 100);
		
		if(this.handlerFFMPEG != null) {
			handlerFFMPEG.accept(currentFFMPEGpercent);
		}
		
		dispatchProgress();
		
		return currentFFMPEGpercent;
	}
	
	protected void dispatchProgress() {
		
		if(this.handlerProgress !=null) {
			this.handlerProgress.accept(this);
		}

	}	
	
	public void snapStart() {
		currentSnap++;
		isSnapping = true;
		dispatchProgress();
	}

	public long getTotalPercent(ProgressTracker estimatedTracker ) {
		
		// The encoded part of the current clip counts only while a clip is underway.
		long delta  = (currentFFMPEGtodo > 0 ? currentFFMPEGdone : 0); 																	

		// Example: 30000 ms finished plus 10000 ms of the current clip over 80000 ms planned gives
		// 50. With no planned time the result is 0.
		return estimatedTracker.getTotalTimeTodo()==0 ? 0:                              
				Math.round( 
					(getTotalTimeDone() + delta) * 1.0 / ( 
						 estimatedTracker.getTotalTimeTodo()* 1.0) * 100);
		
	}

	public JSONObject getProgress(ProgressTracker estimatedTracker) {

		JSONObject o = new JSONObject().put("total", getTotalPercent(estimatedTracker));

		if(isParsingCorpus) o.put("corpus","parsing");
		
		if(isClipping) {
			o.put("clipping", true);
			o.put("ffmpeg", currentFFMPEGpercent);
		}
		if(isSnapping) {
			o.put("snapping", true);
		}
		
		// Current ordinals come from the document's tracker, while the counts to reach come from
		// the tracker passed in.
		o.put("clip", doc.progressTracker.currentClip);
		o.put("clips", estimatedTracker.getClipCountTodo());

		o.put("snap", doc.progressTracker.currentSnap);
		o.put("snaps", estimatedTracker.getSnapCountTodo());

		return o;
		
		
	}

	public void domainStart() {
		
	}

	/**
	 * Sets the flag that getProgress reports and notifies the corpus handler with this tracker;
	 * corpusStop clears it the same way.
	 */
	public void corpusStart() {
		isParsingCorpus = true;
		if(handlerCorpus!=null) handlerCorpus.accept(this);
	}
	public void corpusStop() {
		isParsingCorpus = false;
		if(handlerCorpus!=null) handlerCorpus.accept(this);
	}

	public @Nullable Consumer<ProgressTracker> getHandlerCorpus() {
		return handlerCorpus;
	}

	public void setHandlerCorpus(@Nullable Consumer<ProgressTracker> handlerCorpus) {
		this.handlerCorpus = handlerCorpus;
	}

	public @Nullable Consumer<StepLogger> getHandlerDomainStep() {
		return handlerDomainStep;
	}

	public void setHandlerDomainStep(@Nullable Consumer<StepLogger> handlerDomainStep) {
		this.handlerDomainStep = handlerDomainStep;
	}

	public @Nullable Consumer<StepLogger> getHandlerProcessorStep() {
		return handlerProcessorStep;
	}

	public void setHandlerProcessorStep(@Nullable Consumer<StepLogger> handlerProcessorStep) {
		this.handlerProcessorStep = handlerProcessorStep;
	}

	public @Nullable Consumer<LearnItem> getHandlerLearn() {
		return handlerLearn;
	}

	public void setHandlerLearn(@Nullable Consumer<LearnItem> handlerLearn) {
		this.handlerLearn = handlerLearn;
	}

	public @Nullable Consumer<Element> getHandlerBlock() {
		return handlerBlock;
	}

	public void setHandlerBlock(@Nullable Consumer<Element> handlerBlock) {
		this.handlerBlock = handlerBlock;
	}

	public long getClipCountTodo() {
		return clipCountTodo;
	}
	public long getClipCountDone() {
		return clipCountDone;
	}

	public long getSnapCountTodo() {
		return snapCountTodo;
	}

	public long getSnapCountDone() {
		return snapCountDone;
	}	

}

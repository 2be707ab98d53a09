/*
 * Repeats an element's children while a condition script stays truthy. The condition is evaluated
 * in one ScriptContext kept for the whole loop, so its script state carries over between
 * iterations. Each iteration rebuilds the children into the document, optionally under its own
 * heading from `heading-template`. doc.sectionAssets is narrowed to each iteration and merged back
 * afterwards. In interactive mode it pauses before each iteration after the first until the
 * ticket's waitingForResume flag is cleared.
 */
package org.mitatec.tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mitatec.DocConverter;
import org.mitatec.learn.LearnLoop;
import org.mitatec.model.AnnotationFile;
import org.mitatec.model.ModifiableAsset;
import org.mitatec.model.TocList;
import org.mitatec.script.ScriptContext;
import org.mitatec.script.TicketAbortedException;
import org.mitatec.util.Utils;
import org.mitatec.util.XML;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@NullMarked
public abstract class LOOP {
    static final Logger log = LoggerFactory.getLogger(LOOP.class);

    public static LearnLoop evaluate(@NonNull DocConverter doc, @NonNull Element element){
        return evaluate(doc, element, null);
    }
    public static LearnLoop evaluate(@NonNull DocConverter doc, @NonNull Element element, @Nullable Object data){
        LearnLoop learn = new LearnLoop();
        if (!element.hasAttribute("condition")) {
            learn.logs.error("missing condition");
            return learn;
        }
		String condition = element.getAttribute("condition");
		ScriptContext context = null;
        // interactive mode config
        boolean isInteractive = Utils.isAttrTrue(element, "interactive");
        // Interactive pauses are turned off in estimate mode and when the document has no ticket.
        if (isInteractive && doc.api.isEstimateMode()) {
            log.info("INTERACTIVE DISABLED IN ESTIMATED MODE");
            isInteractive = false;
        }
        if (isInteractive && doc.ticket == null) {
            log.warn("INTERACTIVE MODE NOT AVAILABLE (NO LINKED TICKET)");
            isInteractive = false;
        }
        long fullDuration = System.currentTimeMillis();
        String headingTemplate = XML.att(element, "heading-template");
        // Snapshot of the outer section assets, restored in the finally block.
        Map<AnnotationFile, List<ModifiableAsset>> sectionAssetsOriginal = new HashMap<>(doc.sectionAssets);
        Map<AnnotationFile, List<ModifiableAsset>> loopAssets = new HashMap<>();
		try {
            context = new ScriptContext();
            if(data instanceof List)
                data = context.context.newArray(context.scope, ((List)data).toArray());
            context.setUsual(doc, learn.logs, data);

            // Defaults to 100, and 0 or less means no limit; with 3, the fourth pass breaks, so
            // the body runs at most three times. A non-numeric value throws inside the try and is
            // logged as a failed loop.
            int maxIterations = Integer.parseInt(XML.att(element, "max-iterations", "100"));
            int iterations = 0;
            while(true) {
                ++iterations;
                // Set before the limit check, so it briefly names one iteration past the last, and
                // it is reset to "" in finally.
                doc.currentLoop = "li"+iterations;
                if(maxIterations > 0 && iterations > maxIterations) {
                    log.warn("LOOP ABORTED BECAUSE MAX ITERATIONS OF "+maxIterations+" REACHED");
                    break;
                }
                // Cleared each pass so sectionAssets holds only this iteration's assets when they
                // are gathered below.
                doc.sectionAssets.clear();
                Object result = context.run(condition, "[loop condition]");
                String res = ""+result;
                log.info("loop result: {}", result);
                // The loop stops on Undefined, "", "0", "0.0", or "undefined" or "false" in any
                // case; any other string, e.g. "1" or "null", runs the body again.
                boolean abort = ((result instanceof Undefined) || res.isEmpty() ||
                                res.equals("0") || res.equals("0.0") ||
                                res.equalsIgnoreCase("undefined") || res.equalsIgnoreCase("false"));
                if (abort) {
                    log.info("loop ended");
                    break;
                }

                // check for interactive mode
                if (isInteractive && iterations > 1) {
                    // The pause happens before the body of every iteration after the first, and
                    // the learn item is published with waitingUserResume set so the wait is
                    // visible.
                    learn.waitingUserResume = true;
                    learn.ticket = doc.ticket.id;
                    learn.duration = System.currentTimeMillis() - learn.duration;
                    learn.iteration = iterations - 1;
                    learn.lastIterationValue = learn.result;
                    doc.ticket.cancelThrottled();
                    doc.addLearn(element, learn);
                    // if a block handler is set, also hand the current block to the progress tracker
                    if (doc.progressTracker.getHandlerBlock() != null) {
                        doc.progressTracker.handleBlock(element);
                    }
                    doc.ticket.waitingForResume = true;
                    log.info("Interactive mode - waiting for user resume");
                    // WAIT
                    while(true) {
                        // Polls once a second; shouldAbort lets a cancelled ticket break out by
                        // throwing TicketAbortedException.
                        Thread.sleep(1000);
                        if (!doc.ticket.waitingForResume) break;
                        doc.shouldAbort();
                    }
                }

                // in interactive mode a learn item is added for every iteration,
                // otherwise only once after the loop
                learn.iteration = iterations;
                learn.lastIterationValue = res;
                if (isInteractive) {
                    learn.result = res;
                    learn.waitingUserResume = false;
                    learn.duration = System.currentTimeMillis();
                    doc.addLearn(element, learn);
                }

                doc.shouldAbort();

                // The TOC is swapped to the new heading only while the body is built, so headings
                // inside nest under the iteration heading and later content returns to the outer
                // level.
                TocList previousToc = doc.tocList;
                if (!headingTemplate.isEmpty()) {
                    // The heading template is called as a JS function with the condition's result
                    // passed as a quoted string.
                    String ht = "" + context.run("(" + headingTemplate + ")(" + JSONObject.quote(res) + ")", "[loop iteration heading]");
                    doc.addSectionHeading(ht);
                    doc.tocList = doc.tocList.lastChild();
                }
                // The same children are rebuilt each pass, so only a change in script state can
                // make the condition end the loop before the limit.
                doc.buildNodeList(element.getChildNodes());
                doc.tocList = previousToc;

                // Each iteration's assets are appended per file, keeping iteration order.
                for (AnnotationFile af : doc.sectionAssets.keySet()) {
                    if (!loopAssets.containsKey(af)) loopAssets.put(af, new ArrayList<>());
                    loopAssets.get(af).addAll(doc.sectionAssets.get(af));
                }
            }
        } catch(TicketAbortedException ex) {
            // Abort is rethrown, but finally still restores the assets and the loop marker.
            throw ex;
        }catch (Exception ex) {
            log.error("FAILED EVALUATING LOOP CONDITION: {}", condition);
            ex.printStackTrace();
            log.warn(ex.getMessage());
            learn.logs.error(ex.getMessage());
        }finally {
            if(context != null) context.destroy();
            doc.currentLoop = "";
            // The outer assets come first, followed by every iteration's assets appended per file,
            // also when an iteration failed.
            doc.sectionAssets.clear();
            // The outer assets go back first, and each iteration's assets are then appended per
            // file.
            doc.sectionAssets.putAll(sectionAssetsOriginal);
            for (AnnotationFile af : loopAssets.keySet()) {
                if (!doc.sectionAssets.containsKey(af)) doc.sectionAssets.put(af, new ArrayList<>());
                doc.sectionAssets.get(af).addAll(loopAssets.get(af));
            }
        }
        // Reached on normal end, on the iteration limit and after a caught failure; duration is
        // overwritten with the whole loop's time and the item is added again.
        learn.completed = 1;
        learn.duration = System.currentTimeMillis() - fullDuration;
        doc.addLearn(element, learn);
        return learn;
    }
}

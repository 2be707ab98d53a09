/*
 * Runs a PROC tag by looking up the JavaScript processor named by its type attribute, feeding it
 * the data or annotations collected by the ANNOTATIONS base, and recording the outcome as a learn
 * entry on the element. process() checks the pipeline cache first. On a hit it replays the stored
 * result without running any script; otherwise it picks the input and calls runProcessor.
 * runProcessor checks attributes and params against the script's documentation, runs the script in
 * a fresh ScriptContext bound to doc.pipe, and caches cachable successes. Errors become LearnError
 * entries; RhinoException and non-script errors also set failed, which blocks caching.
 */
package org.mitatec.tags;

import java.util.HashMap;
import java.util.List;

import org.mitatec.DocConverter;
import org.mitatec.learn.LearnError;
import org.mitatec.learn.LearnProc;
import org.mitatec.model.Annotation;
import org.mitatec.script.MapScriptable;
import org.mitatec.script.PipeAbortedException;
import org.mitatec.script.PipeDocumentCache;
import org.mitatec.script.ScriptContext;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.StepLogger;
import org.mitatec.script.TicketAbortedException;
import org.mitatec.util.Utils;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class PROC extends ANNOTATIONS {
   private static final Logger log = LoggerFactory.getLogger(PROC.class);

   /**
    * Cache key taken from the pipeline-cache-id attribute and trimmed; it is the empty string when
    * the attribute is absent.
    */
   private String pcid;

   public PROC(DocConverter doc, Element element) {
      super(doc, element);
   }

   String type;

   public void process() {
      super.process();
      
      // Without a type there is no processor to look up, so nothing runs and no learn entry is
      // added.
      if (!element.hasAttribute("type")) {
         log.warn("PROC tag must have a `type` attribute");
         return;
      }
      type = element.getAttribute("type");
      
      pcid = element.hasAttribute("pipeline-cache-id") ?
            element.getAttribute("pipeline-cache-id").trim() : "";

      // A cache lookup happens only when pipeline-cache is true and a non-empty id is given; a
      // miss falls through to a normal run.
      if (Utils.isAttrTrue(element, "pipeline-cache")) {
         log.debug("pipeline-cache TRUE id=" + pcid);
         if (!pcid.isEmpty()) {
            if (PipeDocumentCache.get(doc).pipeCache.containsKey(pcid)) {
               log.debug("pipeline-cache HIT " + pcid);
               // On a hit the pipe still enters the proc and a cache step with a fresh step
               // logger, so the step is tracked before the stored result becomes this element's
               // learn entry.
               doc.pipe.enterProc(type);
               doc.pipe.enterCache(getProcLogger(), pcid);
               addLearn(element,
                  (doc.pipe.cache.get(pcid).result));
               return;
            } else
               log.debug("pipeline-cache MISS " + pcid);
         }
      }

      // Copies every attribute of the tag, type included, into a script-visible map; runProcessor
      // later warns about names the processor does not document.
      MapScriptable attr = new MapScriptable(new HashMap());
      for (int i = 0; i < element.getAttributes().getLength(); i++) {
         attr.put(element.getAttributes().item(i).getNodeName(),
               element.getAttributes().item(i).getTextContent());
      }

      // An array from the previous step whose first element is an Annotation replaces the
      // collected annotations, and every element is cast to Annotation. Any other non-null data is
      // passed through unchanged.
      if (data != null && data instanceof NativeArray) {
         NativeArray na = (NativeArray) data;
         if (na.getLength() > 0 && na.get(0) instanceof Annotation) {
            log.debug("Using annotations from last OP data.");
            annotations.clear();
            for (Object o : na)
               annotations.add((Annotation) o);
            runProcessor(type, annotations, attr);
         } else
            runProcessor(type, data, attr);
      } else if (data != null)
         runProcessor(type, data, attr);
      else {
         // With no upstream data, annotations are pulled from the stack only if none were
         // collected here.
         if (annotations.size() == 0)
            fromStack();
         runProcessor(type, annotations, attr);
      }

   }

   /**
    * Set by the error handlers in runProcessor; while true, results are not written to the
    * pipeline cache.
    */
   public boolean failed = false;

   /**
    * The step is identified by the element's tree reference and the processor type. Change
    * notifications reach the progress tracker only if it has a processor-step handler when the
    * logger is created.
    */
   private StepLogger getProcLogger() {
      StepLogger logger = new StepLogger(Utils.getTreeRef(element), type);
      if (doc.progressTracker.getHandlerProcessorStep() != null)
         logger.changed = (sl -> {
            doc.progressTracker.handleProcessorStep(sl);
         });
      return logger;
   }

   protected void runProcessor(String type, Object vdata, MapScriptable attr) {
      Object result = null;
      // An unknown type is reported as a LearnError instead of throwing, so the rest of the
      // document still converts.
      if (!doc.atk.jsPROC.containsKey(type)) {
         log.warn("UNHANDLED PROCESSOR: " + type);
         addLearn(element,
               new LearnError("PROC", "", "UNHANDLED PROCESSOR: " + type));
         return;
      }

      ScriptContext context = null;
      StepLogger logger = getProcLogger();

      try {
         ScriptFile scriptFile = doc.atk.jsPROC.get(type);

         // Checking only warns. The reserved keys type, pipeline-cache, pipeline-cache-id and
         // disabled are handled here, so they are never expected in the processor's documentation.
         for (Object k : attr.keySet())
            if (!"type".equals(k) && !"pipeline-cache".equals(k)
                  && !"pipeline-cache-id".equals(k) &&
                  !"disabled".equals(k) &&
                  !scriptFile.documentation.attributes.containsKey(k))
               log.warn(
                     "Processor `" + type + "` has no attribute `" + k + "`");

         for (Element e : params)
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
               String k = e.getAttributes().item(i).getNodeName();
               // A namespaced parameter attribute such as color:bar is checked under its prefix
               // color, either as a documented param or as a wildcard param.
               if (k.contains(":"))
                  k = k.split(":")[0];

               if (!scriptFile.documentation.params.containsKey(k) &&
                     !scriptFile.documentation.isWildParam(k))

                  log.warn("Processor `" + type + "` has no parameter `" +
                        k + "`");

            }

         context = new ScriptContext();
         context.setUsual(doc, logger, vdata);

         // Exposes the tag's annotations, learn list, param elements and the pipe to the script;
         // attribute values go through evaluateAttr before the script sees them.
         context.set("annotations", annotations);
         context.set("learnList", learnList);
         context.set("params", params.toArray());
         context.set("pipe", doc.pipe);
         context.set("attr", context.evaluateAttr(attr));

         // The pipe enters the proc and its step logger before the script runs, so anything the
         // script does through pipe is attributed to this step.
         doc.pipe.enterProc(type);
         doc.pipe.enter(logger);

         context.injectDependencies(scriptFile, logger);

         // Glue run after the component script. A Java List (not a Rhino array) is first turned
         // into a JS array. A data() entry point is preferred and gets the input; otherwise pipe()
         // gets the pipe; if neither exists a string is thrown.
         String code = "";
         if (vdata instanceof List && !(vdata instanceof NativeArray))
            code += "data = data.toArray();";
         code += "if(COMPONENT.data) COMPONENT.data.apply(COMPONENT,[data]); ";
         code += "else if(COMPONENT.pipe) COMPONENT.pipe.apply(COMPONENT,[pipe]); ";
         code += "else throw '" +
               "processor `" + scriptFile.name + "` has no valid implementation" +
               "'";
         result = context.runComponent(scriptFile, code);
         // Every returned value, false and undefined included, is appended to the pipe's steps
         // before it is judged below.
         doc.pipe.steps.add(result); 
         if (result instanceof Undefined) {
            log.debug("processor returned undefined");
         } else {
            // A false return aborts through an exception, so no LearnProc is built or cached for
            // this step. true is accepted silently, and any other value is logged as an added
            // step.
            if (result instanceof Boolean && !(Boolean) result) {
               log.warn("processor returned false");
               throw new PipeAbortedException();
            }
            if (result instanceof Boolean && (Boolean) result)
               ;
            else
               log.info("processor added step: {}", result);
         }

         LearnProc learnProc = new LearnProc(type, "", result,
               context.stringify(result));

         // Caching needs no earlier failure on this tag, a processor documented as cachable, and a
         // run outside preview and estimate modes.
         if (!failed && scriptFile.documentation.cachable &&
               !doc.api.isPreviewMode() && !doc.api.isEstimateMode()) {
            log.debug("pipeline-cache SET id={}", pcid);
            doc.pipe.addToCache(pcid, learnProc);
         }

         doc.pipe.injectAnnotations();

         addLearn(element, learnProc, logger);

      } catch (JavaScriptException ex) {
         // A value thrown from script code is recorded on the step logger and as a LearnError, but
         // failed is left unset.
         log.error("FAILED PROC (JS): " + type);
         log.error(ex.getMessage());
         logger.errors.add(ex.getMessage());
         addLearn(element,
               new LearnError("proc." + type, "", ex.getMessage()),
               logger);
         return;
      } catch (RhinoException ex) {
         // A ticket abort raised inside Rhino is rethrown as a new TicketAbortedException, so it
         // leaves this method instead of becoming a LearnError.
         if (ex.getCause() instanceof TicketAbortedException)
            throw new TicketAbortedException();
         log.error("FAILED PROC: " + type);
         log.warn(ex.getMessage());
         logger.errors.add(ex.getMessage());
         addLearn(element,
               new LearnError("proc." + type, "", ex.getMessage()),
               logger);
         ex.printStackTrace();
         failed = true;
         return;
      } catch (Throwable e) {
         // Host exceptions thrown from script come wrapped, so the inner exception is unwrapped
         // before it is classified.
         Throwable ex = e;
         if (ex instanceof WrappedException)
            ex = ((WrappedException) ex).getWrappedException();

         // A pipeline abort, such as the one raised for a false return, gets a fixed message on
         // the step logger and marks the tag failed.
         if (ex instanceof PipeAbortedException) {
            failed = true;
            logger.errors.add("The processor encountered an error and aborted pipeline execution");
            addLearn(element,
                  new LearnError("proc." + type, "", ex.getMessage()),
                  logger);
            return;
         }
         log.error("FAILED PROC: " + type);
         log.warn(ex.getMessage());
         logger.errors.add(ex.getMessage());
         addLearn(element,
               new LearnError("proc." + type, "", ex.getMessage()),
               logger);
         ex.printStackTrace();
         failed = true;
         return;
      } finally {
         // The context is destroyed on every path, including early returns and rethrown ticket
         // aborts.
         if (context != null)
            context.destroy();
      }
   }
}

/*
 * Runs a branch of annotations derived from the parent's list and attaches each result, by index,
 * to the matching parent annotation under the `id` attribute. It can also copy the branch's start
 * and stop times back. The constructor copies the parent's annotation references into this tag's
 * own list, and learn items go into the parent's learnList marked as extra.
 */
package org.mitatec.tags;

import org.mitatec.learn.LearnExtra;
import org.mitatec.learn.LearnItem;
import org.mitatec.model.Annotation;
import org.mitatec.script.ScriptLogger;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class EXTRA extends ANNOTATIONS {
    static final Logger log = LoggerFactory.getLogger(EXTRA.class);
    private ANNOTATIONS parent;

    public EXTRA(ANNOTATIONS parent, Element element) {
        super(parent.doc, element);
        this.parent = parent;
        // Only the references are copied, so the lists are separate but the annotation objects
        // start out shared.
        for(Annotation an : parent.annotations){
            this.annotations.add(an);
        }
    }

    @Override
    public void process() {
        super.process();

        if (!element.hasAttribute("id")) {
            log.warn("EXTRA tag must have a `id` attribute");
            return;
        }
        ScriptLogger logger = new ScriptLogger("extra");
        String id = element.getAttribute("id");
        boolean keepVideo = Utils.isAttrTrue(element, "keep-video");
        // keep-video implies both keep-start and keep-stop.
        boolean keepStart = keepVideo || Utils.isAttrTrue(element, "keep-start");
        boolean keepStop = keepVideo || Utils.isAttrTrue(element, "keep-stop");

        // Pairing is by index, so a size mismatch records a LearnExtra and leaves the parent's
        // annotations untouched.
        if(parent.annotations.size() != annotations.size()){
            log.error("EXTRA returned a different number of annotations. Aborting EXTRA.");
            logger.error("The resulting array of this extra branch is not the same size as the source array");
            addLearn(element, new LearnExtra(annotations, parent.annotations.size()), logger);
            return;
        }

        for(int i=0; i<parent.annotations.size(); i++){
            Annotation original = parent.annotations.get(i);
            Annotation extra = annotations.get(i);
            // A null branch result is passed on as setExtra(id, null).
            if(extra == null) {
                original.setExtra(id, null);
                continue;
            }
            original.setExtra(id, extra);
            // Only the parent list entry is replaced with a clone, so other holders of the
            // original object keep its old times.
            if(keepStart || keepStop){
                original = original.clone();// avoid changing the shared original's start/stop times
                parent.annotations.set(i, original);
                if(keepStart) original.start = extra.start;
                if(keepStop) original.stop = extra.stop;
            }
        }
    }

    /**
     * Flags the item as extra and stores it in the parent's learnList rather than this tag's.
     */
    protected void addLearn(LearnItem item){
        item.extra = true;
        parent.learnList.add(item);
    }
}

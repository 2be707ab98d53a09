/*
 * Evaluates an element's `condition` attribute as a script in a fresh ScriptContext, with the
 * document, the learn logs and optional data in scope. It returns a LearnIf holding the result's
 * string form, and adds it to the document unless the condition is missing.
 */
package org.mitatec.tags;

import java.util.List;

import org.mitatec.DocConverter;
import org.mitatec.learn.LearnIf;
import org.mitatec.script.ScriptContext;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@NullMarked
public abstract class IF {
    static final Logger log = LoggerFactory.getLogger(IF.class);

    public static LearnIf evaluate(@NonNull DocConverter doc, @NonNull Element element){
        return evaluate(doc, element, null);
    }
    /**
     * A List is turned into a native script array so conditions can use JS array
     * methods on it.
     */
    public static LearnIf evaluate(@NonNull DocConverter doc, @NonNull Element element, @Nullable Object data){
        LearnIf learn = new LearnIf();
        // With no condition the item only carries the error and is not added to the document.
        if (!element.hasAttribute("condition")) {
            learn.logs.error("missing condition");
            return learn;
        }
		String condition = element.getAttribute("condition");
		ScriptContext context = null;
		try {
            context = new ScriptContext();
            if(data instanceof List)
                data = context.context.newArray(context.scope, ((List)data).toArray());
            context.setUsual(doc, learn.logs, data);
            Object result = context.run(condition, "[if condition]");
            log.info("if result: {} = {}", condition, result);
            learn.result = ""+result;
            // Only the exact strings "true" and "false" set a flag, so a result such as 1 or "yes"
            // leaves both false.
            learn.isTrue = "true".equals(learn.result);
            learn.isFalse = "false".equals(learn.result);
        }catch (Exception ex) {
            // On failure the error goes into the learn logs and result and flags keep their
            // defaults.
            log.error("FAILED EVALUATING IF CONDITION: {}", condition);
            log.warn(ex.getMessage());
            learn.logs.error(ex.getMessage());
        }finally {
            // The context is destroyed even when evaluation throws.
            if(context != null) context.destroy();
        }
        doc.addLearn(element, learn);
        return learn;
    }
}

/*
 * Records an UNSTACK step. It holds the earlier count, a copy of the annotations and the mode, and
 * writes the annotations as strings with their size.
 */
package org.mitatec.learn;

import java.util.ArrayList;
import java.util.List;

import org.mitatec.model.Annotation;
import org.json.JSONObject;

public class LearnUnstack extends LearnItem {

    public List<Annotation> annotations;
    public long before;
    public long added;
    public String mode;

    public LearnUnstack(long before, List<Annotation> annotations, String mode) {
        super("UNSTACK");
        this.mode = mode;
        this.before = before;
        // Copied so the caller can keep changing its own list; a null list throws here.
        this.annotations = new ArrayList<>(annotations);
    }


    @Override
    public JSONObject toJSON() {
        // before is passed through as given, and size is the number of copied annotations.
        return super.toJSON()
                .put("mode", mode)
                .put("before", before)
                .put("annotations", this.toJSONArray(annotations))
                .put("size", annotations.size());
    }
}

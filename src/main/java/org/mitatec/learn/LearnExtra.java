/*
 * Records an EXTRA step: a copy of an annotation list plus a source size, written out with the
 * annotations as strings and their count.
 */
package org.mitatec.learn;

import java.util.ArrayList;
import java.util.List;

import org.mitatec.model.Annotation;
import org.json.JSONObject;

public class LearnExtra extends LearnItem {

    public long sourceSize;
    public List<Annotation> annotations;

    public LearnExtra(List<Annotation> annotations, long sourceSize) {
        super("EXTRA");
        this.sourceSize = sourceSize;
        // The list is copied so later changes to the caller's list do not alter this record; a
        // null list throws here.
        this.annotations = new ArrayList<>(annotations);
    }


    @Override
    public JSONObject toJSON() {
        return super.toJSON()
            .put("sourceSize", sourceSize)
            .put("annotations", this.toJSONArray(annotations))
            .put("size", annotations.size())
            ;
    }
}

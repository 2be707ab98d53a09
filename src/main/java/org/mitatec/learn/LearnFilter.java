/*
 * Records a FILTER step. It holds a copy of the resulting annotations, the filter mode and the
 * before and after counts, and adds them to the base JSON.
 */
package org.mitatec.learn;

import java.util.ArrayList;
import java.util.List;

import org.mitatec.model.Annotation;
import org.json.JSONObject;

public class LearnFilter extends LearnItem {

    public List<Annotation> annotations;
    public String mode;
    public int count;
    public int before;
    public int after;

    public LearnFilter(int before, int after, List<Annotation> result, String mode) {
        super("FILTER");
        this.mode = mode;
        // count is taken from the result at construction, but toJSON writes annotations.size()
        // again. The two match unless the copied list is changed afterwards.
        this.count = result.size();
        this.annotations = new ArrayList<>(result);
        this.before = before;
        this.after = after;
    }


    @Override
    public JSONObject toJSON() {
        return super.toJSON()
                .put("mode", this.mode)
                .put("before", before)
                .put("after", after)
                .put("annotations", this.toJSONArray(annotations))
                .put("count", annotations.size());
    }
}

/*
 * Records a SELECT step. It holds a copy of the selected annotations, the mode and the before and
 * after counts, and adds them to the base JSON.
 */
package org.mitatec.learn;

import java.util.ArrayList;
import java.util.List;

import org.mitatec.model.Annotation;
import org.json.JSONObject;

public class LearnSelect extends LearnItem {

    public List<Annotation> annotations;
    /**
     * The "+" default is always replaced by the constructor's mode argument.
     */
    public String mode = "+";
    public String query;
    public int count;
    public int before;
    public int after;

    public LearnSelect(int before, int after, List<Annotation> result, String mode) {
        super("SELECT");
        this.mode = mode;
        // Taken before the copy; a null result throws here.
        this.count = result.size();
        this.annotations = new ArrayList<>(result);
        this.before = before;
        this.after = after;

        // query is set to a fixed value and is not part of the JSON.
        this.query = "deprec";

    }


    @Override
    public JSONObject toJSON() {
        // count in the JSON is recomputed from the copied list, not read from the count field.
        return super.toJSON()
                .put("mode", this.mode)
                .put("before", before)
                .put("after", after)
                .put("annotations", this.toJSONArray(annotations))
                .put("count", annotations.size());
    }
}

/*
 * Records a LOAD step with its mode and the loaded Save. The Save is written either as annotations
 * or as raw data.
 */
package org.mitatec.learn;

import org.mitatec.model.Save;
import org.json.JSONObject;

public class LearnLoad extends LearnItem {

    public String mode;
    public Save save;

    public LearnLoad(String mode, Save save) {
        super("LOAD");
        this.mode = mode;
        this.save = save;
    }


    @Override
    public JSONObject toJSON() {
        // Built from a new object rather than super.toJSON, so this record has no type key or log
        // lists, and save must not be null.
        JSONObject o = new JSONObject()
                .put("mode", mode);

        // When annotations is null, the saved JSON data goes out under "output" instead.
        if (save.annotations != null) {
            o.put("annotations", this.toJSONArray(save.annotations));
            o.put("size", save.annotations.size());
        } else {
            o.put("output", save.dataJSON);
            
        }

        return o;


    }
}

/*
 * Records a PROC step with its id, arg and resulting data. The data is kept as both an object and
 * a JSON string.
 */
package org.mitatec.learn;

import org.json.JSONObject;

public class LearnProc extends LearnItem {

    public String id;
    public String arg;
    public Object data;
    public String dataJSON;


    public LearnProc(String id, String arg, Object data, String dataJSON) {
        super("PROC");
        this.id = id;
        this.arg = arg;
        this.dataJSON = dataJSON;
        this.data = data;
    }



    @Override
    public JSONObject toJSON() {
        // Only the JSON string is written, under "output". The data object stays on the record for
        // callers.
        return super.toJSON()
                .put("id", this.id)
                .put("arg", this.arg)
                .put("output", this.dataJSON)
                ;
    }
}

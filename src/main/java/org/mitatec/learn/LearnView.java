/*
 * Records a VIEW step with its id, arg and the viewed data, as an object and as a JSON string.
 */
package org.mitatec.learn;

import org.json.JSONObject;

public class LearnView extends LearnItem {

    public String id;
    public String arg;
    public Object data;
    public String dataJSON;


    public LearnView(String id, String arg, Object data, String dataJSON) {
        super("VIEW");
        this.id = id;
        this.arg = arg;
        this.dataJSON = dataJSON;
        this.data = data;
    }



    @Override
    public JSONObject toJSON() {
        // Only id and arg are written. data and dataJSON stay on the record and are not
        // serialized.
        return super.toJSON()
                .put("id", this.id)
                .put("arg", this.arg)
                ;
    }
}

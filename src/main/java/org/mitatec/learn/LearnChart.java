/*
 * Records a chart step for the learn output. The constructor stores the chart id, its JSON data
 * and its configuration, and toJSON adds them to the base record from LearnItem.
 */
package org.mitatec.learn;

import org.mitatec.DocConverter;
import org.json.JSONObject;

public class LearnChart extends LearnItem {

    public String id;
    public String arg;
    public Object data;
    public String dataJSON;

    public String conf;


    String helper;

    public LearnChart(DocConverter doc, String id, String dataJSON, String conf) {
        super("CHART");
        this.id = id;
        this.dataJSON = dataJSON;
        this.conf = conf;
        // The helper script is read once here, so this record keeps the string the document style
        // gave at construction.
        this.helper = doc.style.getHelperScript();
    }


    @Override
    public JSONObject toJSON() {
        // The data goes out as the JSON string under "data", and the helper goes out under
        // "style".
        return super.toJSON()
                .put("id", this.id)
                .put("data", this.dataJSON)
                .put("conf", this.conf)
                .put("style", helper)
                ;
        
    }
}

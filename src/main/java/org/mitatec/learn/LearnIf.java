/*
 * Records an IF step with its own logger. Callers set isTrue, isFalse and result after
 * construction, and toJSON writes them next to the logger's messages.
 */
package org.mitatec.learn;

import org.mitatec.script.ScriptLogger;
import org.json.JSONObject;

public class LearnIf extends LearnItem {

    public LearnIf() {
        super("IF");
        // Without this logger, LearnItem.toJSON would write no log lists for this item.
        logs = new ScriptLogger("IF");
    }
    public long sourceSize;
    public String result="";
    public boolean isTrue = false;
        public boolean isFalse = false;



    @Override
    public JSONObject toJSON() {
        return super.toJSON()
                .put("isTrue", isTrue)
                .put("isFalse", isFalse)
                .put("result", result)
                ;
    }
}

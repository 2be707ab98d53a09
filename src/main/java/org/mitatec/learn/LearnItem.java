/*
 * Base class of the learn records. It holds a type tag and an optional logger, and toJSON builds
 * the JSON object that subclasses extend with their own keys. toJSONArray is the shared way to
 * write annotation lists.
 */
package org.mitatec.learn;

import java.util.List;

import org.mitatec.model.Annotation;
import org.mitatec.script.ScriptLogger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LearnItem {

    public LearnItem(String type) {
        this.type = type;
    }

    public LearnItem(ScriptLogger logs) {
        this.logs = logs;
        // The logger's id also serves as the type tag, so the logger must not be null here.
        this.type = logs.id;
    }

    public String type;
    public ScriptLogger logs;
    public boolean extra;

    public JSONArray toJSONArray(List<Annotation> list) {
        JSONArray a = new JSONArray();
        for (Annotation i : list) {
            // Each annotation is written through its string form, so the array holds strings and
            // never nested objects.
            a.put("" + i);
        }
        return a;
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject()
                .put("type", type);

        // Only non-empty log lists are written. A record without a logger, or with no messages,
        // carries just the type key.
        if (logs != null) {
            if (logs.errors.size() > 0) {
                o.put("errors", logs.errors);
            }
            if (logs.warnings.size() > 0) {
                o.put("warnings", logs.warnings);
            }
            if (logs.infos.size() > 0) {
                o.put("infos", logs.infos);
            }
            if (logs.reports.size() > 0) {
                o.put("reports", logs.reports);
            }
        }

        return o;
    }

}

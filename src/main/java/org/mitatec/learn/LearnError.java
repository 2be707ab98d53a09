/*
 * Records a failed step as an ERROR item, built either from an explicit id, arg and message or
 * from an exception and the logger of the failing step.
 */
package org.mitatec.learn;

import org.mitatec.script.ScriptLogger;
import org.json.JSONObject;

public class LearnError extends LearnItem {

    public LearnError(String id, String arg, String error) {
        super("ERROR");
        this.id = id;
        this.arg = arg;
        this.error = error;
    }

    public LearnError(Exception ex, ScriptLogger logger) {
        // Takes the id from the logger and uses an empty arg; getMessage may be null when the
        // exception has no message.
        this(logger.id, "", ex.getMessage());
    }

    public String id;
    public String arg;
    public String error;

    @Override
    public JSONObject toJSON() {
        return super.toJSON()
                .put("id", this.id)
                .put("arg", this.arg)
                .put("error", this.error);
    }
}

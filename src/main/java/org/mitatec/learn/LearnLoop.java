/*
 * Tracks the progress of a LOOP step. Callers update iteration, completed, duration, ticket, the
 * last value and the resume flag, and toJSON reports them with the logger's messages.
 */
package org.mitatec.learn;

import org.mitatec.script.ScriptLogger;
import org.json.JSONObject;

public class LearnLoop extends LearnItem {

    public LearnLoop() {
        super("LOOP");
        logs = new ScriptLogger("LOOP");
    }
    public long sourceSize;
    public String result="";
    public int loops=0;

    public long ticket;
    public int iteration;
    public int completed;
    public String lastIterationValue;
    public long duration;

    public boolean waitingUserResume;


    @Override
    public JSONObject toJSON() {
        // The "result" key is always written as an empty string, whatever the result field holds.
        // Neither loops nor sourceSize is written.
        return super.toJSON()
                .put("completed", completed)
                .put("lastIterationValue", lastIterationValue)
                .put("iteration", iteration)
                .put("duration", duration)
                .put("waitingUserResume", waitingUserResume)
                .put("ticket", ticket)
                .put("result", "")
                ;
    }
}

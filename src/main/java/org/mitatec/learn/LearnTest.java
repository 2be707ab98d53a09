/*
 * Records a TEST step: a test's name, code, pass and fail flags and its result as a JSON string.
 */
package org.mitatec.learn;

import org.json.JSONObject;

public class LearnTest extends LearnItem {

    public LearnTest(String name, boolean fail, boolean pass, String code, String resultJSON) {
        super("TEST");
        this.code = code;
        this.name = name;
        this.fail = fail;
        // fail and pass are stored independently, so nothing here stops both, or neither, from
        // being true.
        this.pass = pass;
        this.resultJSON = resultJSON;
    }

    public String id;
    public String name;
    public boolean fail;
    public boolean pass;

    public String code;
    public String resultJSON;

    @Override
    public JSONObject toJSON() {
        // The result JSON string is written under "result", and code is written as given.
        return super.toJSON()
                .put("name", this.name)
                .put("fail", this.fail)
                .put("pass", this.pass)
                .put("code", this.code)

                .put("result", this.resultJSON)
                ;
    }
}

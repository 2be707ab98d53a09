/*
 * Holds a JS step's description, code and before and after counts. It does not override toJSON, so
 * its JSON is the inherited record.
 */
package org.mitatec.learn;

public class LearnJS extends LearnItem {

    public LearnJS(int before, int after, String desc, String code) {
        super("JS");
        this.desc = desc;
        this.code = code;
        this.before = before;
        this.after = after;
    }

    public int before;
    public int after;
    public String desc;
    public String code;
    public int count = 0;


}

/*
 * Records an OP step: an operation's id and arg, its input and output objects, and their JSON
 * strings. At construction it derives short type labels for input and output, adding the element
 * type for lists, and toJSON writes those labels next to the JSON strings.
 */
package org.mitatec.learn;

import java.util.List;

import org.json.JSONObject;
import org.jspecify.annotations.Nullable;

public class LearnOP extends LearnItem {

    public String id;
    public String arg;
    public Object input;
    public Object output;


    public String inputClass;
    public String outputClass;
    public String inputJSON;
    public String outputJSON;


    public LearnOP(String id, String arg, Object input, Object output, String inputJSON, String outputJSON) {
        super("OP");
        this.id = id;
        this.arg = arg;
        this.inputJSON = inputJSON;
        this.outputJSON = outputJSON;

        this.input = input;
        // Example: an ArrayList of Strings first gets "List" here, then becomes "List<String>"
        // below.
        inputClass = this.reallySimpleName(input);

        if ((input instanceof List<?>)) {
            List<?> l = (List) input;

            if (!l.isEmpty()) {
                // Uses the first non-null element. If every element is null, the label becomes
                // "List<null>".
                String inputGen = reallySimpleName(getFirstNonNull((List) input));
                // Elements whose class is exactly Object add nothing, so such a list stays "List".
                if (!"Object".equals(inputGen)) {
                    inputClass = inputClass + "<" + inputGen + ">";
                }
            }

        }


        this.output = output;
        outputClass = this.reallySimpleName(output);

        // Same steps as for the input, applied to the output.
        if ((output instanceof List<?>)) {
            List<?> l = (List) output;

            if (!l.isEmpty()) {
                String outputGen = reallySimpleName(getFirstNonNull((List) output));
                if (!"Object".equals(outputGen)) {
                    outputClass = outputClass + "<" + outputGen + ">";
                }
            }

        }

    }

    /**
     * Returns null for an empty or all-null list.
     */
    private Object getFirstNonNull(List list){
        for (Object o : list) {
            if (o != null) return o;
        }
        return null;
    }

    public String reallySimpleName(@Nullable Object o) {
        // A null value gives the text "null" instead of throwing.
        if (o == null) {
            return "null";
        }


        String s = o.getClass().getSimpleName();
        // Removes every "Native" substring and then maps "ArrayList" to "List". So an ArrayList
        // shows as List, while other list classes keep their own simple names.
        s = s.replace("Native", "");
        s = s.replace("ArrayList", "List");

        return s;
    }

    @Override
    public JSONObject toJSON() {
        // The class labels describe the live objects, while "input" and "output" carry the JSON
        // strings supplied by the caller.
        return super.toJSON()
                .put("id", this.id)
                .put("arg", this.arg)
                .put("inputClass", this.inputClass)
                .put("outputClass", this.outputClass)
                .put("input", inputJSON)
                .put("output", outputJSON)
                ;
    }
}

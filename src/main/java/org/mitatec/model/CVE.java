/*
 * Holds one vocabulary entry's id and value, plus the id of its vocabulary.
 */
package org.mitatec.model;

// an entry within one vocabulary
public class CVE {

    public String id;
    public String value;

    public String cv;

    public CVE(String cv, String id, String value) {
        this.id = id;
        this.cv = cv;
        this.value = value;
    }
}

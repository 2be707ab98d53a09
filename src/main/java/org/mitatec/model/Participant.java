/*
 * Ties an id to its annotation file and holds a list of tiers.
 */
package org.mitatec.model;

import java.util.ArrayList;

public class Participant extends Annotations {
    public ArrayList<Tier> tiers = new ArrayList<Tier>();

    public Participant(AnnotationFile annotationFile, String id) {
        this.af = annotationFile;
        this.id = id;
    }
}

package org.mitatec.model;

import java.util.ArrayList;

public class Participant extends Annotations {
    public ArrayList<Tier> tiers = new ArrayList<Tier>();

    /**
     * Stores neither argument; af and id stay null.
     */
    public Participant(AnnotationFile annotationFile, String id) {

    }
}

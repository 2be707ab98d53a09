package org.mitatec.model;

import java.util.ArrayList;
import java.util.List;

// a vocabulary within one Annotation file
public class CV {

    // possibly null
    String id;

    /**
     * Entries of this vocabulary; the constructor stores none of its arguments.
     */
    List<CVE> list = new ArrayList<CVE>();

    // refers to CV ID in meta
    String cv;

    CV(String cv, String id, String value) {
    }

}

package org.mitatec.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared base for groups that hold annotations, a parent file and free properties.
 */
public abstract class Annotations {
    public ArrayList<Annotation> annotations = new ArrayList<Annotation>();

    // parent AnnotationFile;
    public AnnotationFile af;

    public String id;

    // these can be defined in javascript (or maybe in EAF/TextGrid for some standardized properties)
    // gender, date, birthplace, location
    public Map<String, Object> properties = new HashMap<String, Object>();
}

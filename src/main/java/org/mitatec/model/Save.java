package org.mitatec.model;

import java.util.List;

/**
 * Result of save(): holds either annotations or a JSON string, depending on the constructor used.
 */
public class Save {

    // this information can be sent back by save()
    public List<Annotation> annotations;

    public String dataJSON;

    public Save() {

    }

    public Save(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public Save(String dataJSON) {
        this.dataJSON = dataJSON;
    }
}

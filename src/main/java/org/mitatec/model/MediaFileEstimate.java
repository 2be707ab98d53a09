package org.mitatec.model;

/**
 * A media file that does not exist but can still be passed around as a filepath.
 * Avoids duplicating logic for blank mediafiles in scripts and decreases shared state.
 */
public class MediaFileEstimate extends MediaFile {
    /**
     * Stands in for a missing file; its duration comes from the annotation, not from probing.
     */
    private Annotation linkedAnnotation;

    public MediaFileEstimate(Annotation a, String path) {
        super(a.af, path);
        this.linkedAnnotation = a;
    }

    @Override
    public long getDuration() {
        return this.linkedAnnotation.getDuration();
    }
}

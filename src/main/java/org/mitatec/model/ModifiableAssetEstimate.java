package org.mitatec.model;

/**
 * Placeholder asset pointing to the blank clip in the assets folder.
 */
public class ModifiableAssetEstimate extends ModifiableAsset {
    public ModifiableAssetEstimate(Annotation a, MediaFile sourceMediaFile) {
        // we provide the blank path by default
        super(a, sourceMediaFile, a.af.doc.atk.getAssetsPath() + "/blank.mp4");
    }

    /**
     * Returns an estimate file (can be treated like a media file even though it doesn't exist)
     * @return the media file estimation
     */
    public MediaFile getMediaFileEstimate() {
        return new MediaFileEstimate(this.annotation, annotation.af.doc.atk.getAssetsPath() + "/blank.mp4");
    }
}

package org.mitatec.model;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * An exported file that can be replaced later; originalFile keeps the first location.
 */
public class ModifiableAsset {

    // the source mediafile from which that created the asset exporte
    // can be null if exported from a different sub-element like an annotation file
    @Nullable
    public MediaFile source;

    // the annotation from which this asseta has originaped. e.x. a sound clip originated form an annotation.
    @Nullable
    public Annotation annotation;

    // original path
    public String originalPath;

    // the annotation file
    public AnnotationFile af;

    // the final file of the asset, the the actual final artifact
    public File file;

    public File originalFile;

    // the number of times this asset was modified. i.e. replaceWith()
    public int modifications = 0;

    public ModifiableAsset(MediaFile sourceMediaFile, String exportedAssetPath) {
        this(sourceMediaFile.af, exportedAssetPath);
        this.source = sourceMediaFile;
    }

    public ModifiableAsset(Annotation a, MediaFile sourceMediaFile, String exportedAssetPath) {
        this(sourceMediaFile.af, exportedAssetPath);
        this.source = sourceMediaFile;
        this.annotation = a;
    }

    public ModifiableAsset(AnnotationFile annotationFile, String exportedAssetPath) {
        this.af = annotationFile;
        this.originalPath = exportedAssetPath;

        // The exported path is taken as relative to the toolkit path.
        this.file = new File(af.doc.atk.path + "/" + exportedAssetPath);
        this.originalFile = new File(file.getAbsolutePath());
    }

    /**
     * Only file changes; originalFile and originalPath keep the first export.
     */
    public void replaceWith(MediaFile f) {
        this.modifications += 1;
        this.file = new File(f.file.getAbsolutePath());
    }
}

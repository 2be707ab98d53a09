/*
 * Tracks one media file as a pipeline step changes it: mediaFile is the current file,
 * originalMediaFile the one it started with, and an optional modifiable asset is told about each
 * replacement. The path, existence, extension and copy helpers all act on the current file, not
 * the original.
 */
package org.mitatec.script;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mitatec.model.MediaFile;
import org.mitatec.model.ModifiableAsset;
import org.mitatec.model.ModifiableAssetEstimate;
import org.jspecify.annotations.Nullable;

  public class PipeMediaFile {
    public MediaFile mediaFile;
    /**
     * Set only in the constructors and left alone by replaceWith, so it still names the starting
     * file after any number of replacements.
     */
    public MediaFile originalMediaFile;
    private PipeDomainFile pipeDomainFile;
    public @Nullable ModifiableAsset modifiableAsset;
    public PipeMediaFile(PipeDomainFile pdf, MediaFile f) {
      this.pipeDomainFile = pdf;
      mediaFile = f;
      originalMediaFile = f;
    }

    public PipeMediaFile(PipeDomainFile pdf, ModifiableAsset ma) {
      this.pipeDomainFile = pdf;
      modifiableAsset = ma;
      // An estimate asset supplies its own media file estimate; any other asset is wrapped from
      // its file's absolute path.
      if(modifiableAsset instanceof ModifiableAssetEstimate)
        mediaFile = ((ModifiableAssetEstimate) modifiableAsset).getMediaFileEstimate();
      else mediaFile = new MediaFile(pdf.af, ma.file.getAbsolutePath());
      originalMediaFile = mediaFile;
    }

    public long getDuration() {
      return mediaFile.getDuration();
    }

    /**
     * Copies the references only, so both wrappers point at the same media files and asset until
     * one of them calls replaceWith.
     */
    public PipeMediaFile(PipeMediaFile pmf) {
      this.mediaFile = pmf.mediaFile;
      this.pipeDomainFile = pmf.pipeDomainFile;
      this.originalMediaFile = pmf.originalMediaFile;
      this.modifiableAsset = pmf.modifiableAsset;
    }
    
    public boolean isTemp() {
      return getAbsolutePath().contains(mediaFile.af.doc.atk.getTempPath());
    }
    
    public boolean exists() {
      return getFile().exists();
    }
    
    public String getAbsolutePath() {
      return FilenameUtils.separatorsToUnix(mediaFile.file.getAbsolutePath());
    }

    public File getFile() {
      return mediaFile.file;
    }
    
    /**
     * Lower-cased so that, for example, Photo.JPG yields jpg and counts as an image.
     */
    public String getExtension() {
      return FilenameUtils.getExtension(getFile().getName()).toLowerCase();
    }
    
    final List<String> imageExtensions = Arrays.asList("png", "jpg", "jpeg");
    public boolean isImage() {
      return imageExtensions.contains(getExtension());
    }
    
    /**
     * The asset, when there is one, is updated before the current file is swapped.
     */
    public void replaceWith(MediaFile f) {
      if(modifiableAsset != null) {
        modifiableAsset.replaceWith(f);
      }
      mediaFile = f;
    }

    public void replaceWith(String path) {
      replaceWith(new MediaFile(pipeDomainFile.af, path));
    }
    
    public File copyTo(String path) throws Exception {
      File dest = new File(path);
      FileUtils.copyFile(mediaFile.file, dest);
      return dest;
    }
  }

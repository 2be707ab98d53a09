/*
 * Wraps one annotation file for a script pipeline, holding pipe wrappers for its media files, the
 * annotations a script adds and a free bag of values. The first constructor wraps every media file
 * of the annotation file. The copy constructor builds fresh wrapper lists but still shares the
 * same annotation file.
 */
package org.mitatec.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mitatec.model.AnnotationFile;
import org.mitatec.model.MediaFile;

public class PipeDomainFile {
  public String id;
  public AnnotationFile af;
  public List<PipeMediaFile> media = new ArrayList<>();
  public List<PipeAnnotation> annotations = new ArrayList<>();
  public MapScriptable bag = new MapScriptable();
  public PipeDomainFile(AnnotationFile af) {
    this.af = af;
    id = af.id;

    // Each wrapper gets this object as owner, so a later path-based replaceWith resolves against
    // the same annotation file.
    for(MediaFile f : af.mediaFiles)
      media.add(new PipeMediaFile(this, f));
  }

  public PipeDomainFile(PipeDomainFile df) {
    this.af = df.af;
    this.id = df.id;

    for(PipeMediaFile pmf : df.media)
      media.add(new PipeMediaFile(pmf));

    for(PipeAnnotation pa : df.annotations)
      annotations.add(new PipeAnnotation(pa));

    bag.putAll(df.bag);
  }

  public PipeMediaFile addMedia(MediaFile mf) {
    PipeMediaFile pmf = new PipeMediaFile(this, mf);
    media.add(pmf);
    return pmf;
  }

  public PipeMediaFile addMedia(String path) {
    return addMedia(new MediaFile(af, path));
  }

  /**
   * Only the presence of the four keys is checked, so a key mapped to null still passes; the map
   * is then handed to PipeAnnotation and the result is kept in annotations.
   */
  public PipeAnnotation addAnnotation(Map<String, Object> o) throws Exception {
    if(!o.containsKey("tier"))
      throw new Exception("must specify the `tier` to addAnnotation");

    if(!o.containsKey("start"))
      throw new Exception("must specify the `start` to addAnnotation");

    if(!o.containsKey("stop"))
      throw new Exception("must specify the `stop` to addAnnotation");

    if(!o.containsKey("value"))
      throw new Exception("must specify the `value` to addAnnotation");

    PipeAnnotation pa = new PipeAnnotation(af, o);
    annotations.add(pa);
    return pa;
  }

  /**
   * Unlike addMedia, the new wrapper is not added to media.
   */
  public PipeMediaFile pathToPipeMediaFile(String s) {
    return new PipeMediaFile(this, new MediaFile(af, s));
  }


}

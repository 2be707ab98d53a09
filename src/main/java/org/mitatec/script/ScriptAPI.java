/*
 * Gives scripts a single object for the document being converted: path resolution, creation and
 * lookup of annotation files, file reading and writing, URL fetching, external process wrappers
 * and platform and mode checks. Most methods read the DocConverter passed to the constructor, and
 * relative names resolve against its folder. One Mongo connection is created lazily and shared by
 * every instance.
 */
package org.mitatec.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.bramp.ffmpeg.FFmpeg;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.mitatec.MitaTec;
import org.mitatec.DocConverter;
import org.mitatec.formats.Generic;
import org.mitatec.formats.GenericFile;
import org.mitatec.model.Annotation;
import org.mitatec.model.AnnotationFile;
import org.mitatec.mongo.MongoConnection;
import org.mitatec.util.ExportedContent;
import org.mitatec.util.FFMPEG;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptAPI {
  protected static Logger log = LoggerFactory.getLogger(ScriptAPI.class);
  public DocConverter doc, converter;
  public MitaTec atk;
  
  /**
   * When the document has a non-empty root directory the folder goes under the document's absolute
   * path, otherwise under the application's temp path.
   */
  public File getTempFolder(String name) {
    String path = atk.getTempPath() + "/" + name;
    if(!doc.rootDir.isEmpty()) path = doc.abspath + "/" + name;
    return new File(path);
  }
  
  /**
   * Tries the path as given, then relative to the document folder, then relative to the root
   * directory; if none exists the plain path is returned anyway, so callers must still check
   * exists().
   */
  public File getFile(String path) {
    File f = new File(path);
    if(!f.exists()) f = new File(doc.folder + "/" + path);
    if(!f.exists()) f = new File(doc.rootDir + "/" + path);
    if(!f.exists()) f = new File(path);
    return f;
  }
  
  /**
   * Stamped onto every annotation file the three createAnnotationFile overloads build.
   */
  public String currentDomainKey = "?";
  private static MongoConnection mongoConnection;
  
  public AnnotationFile createAnnotationFile(Class format)
    throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
    log.debug("format {}", format);
    // The format class needs a constructor taking a single DocConverter; reflection failures
    // surface as the declared exceptions.
    AnnotationFile af = (AnnotationFile)format.getDeclaredConstructor(DocConverter.class).newInstance(doc);
    af.domainKey = currentDomainKey;
    return af;
  }
  
  public AnnotationFile createAnnotationFile(File file) throws Exception {
    AnnotationFile af = new GenericFile(doc, file);
    af.domainKey = currentDomainKey;
    return af;
  }
  
  public AnnotationFile createAnnotationFile() throws Exception {
    AnnotationFile af = new Generic(doc);
    af.domainKey = currentDomainKey;
    return af;
  }
  
  public boolean isPreviewMode() {
    // Only the exact string true counts; a missing key gives false.
    return "true".equals(doc.globals.get(Annotation.TEST_MODE));
  }
  
  public boolean isEstimateMode() {
    return "true".equals(doc.globals.get(Annotation.ESTIMATE_MODE));
  }
  
  public String fetch(String url) throws Exception {
    URL u = new URL(url);
    // The whole body is decoded as UTF-8 and the stream is closed by try-with-resources.
    try (InputStream in = u.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    
  }
  
  public MongoConnection getMongo() {
    // Created on first use and kept in a static field, so every later call, from any instance,
    // gets the same connection.
    if(mongoConnection == null) 
      mongoConnection = new MongoConnection(atk);
    return mongoConnection;
  }
  
  public ScriptExecWrapper exec(String[] commands) throws TicketAbortedException {
    // Called first so an aborted ticket can stop the script before a wrapper exists; the wrapper
    // is registered with the ticket but not started, so the script must call run().
    doc.shouldAbort();
    ScriptExecWrapper w = new ScriptExecWrapper(commands);
    if(doc.ticket != null) doc.ticket.addExec(w);
    return w;
  }

  public void sleep(long ms) {
     try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {       
        throw new RuntimeException(e);
      }
  }
  
  public String utf8(String s) {
    // Reinterprets text that was decoded as ISO-8859-1 but holds UTF-8 bytes: for example the two
    // characters Ã© become é.
    byte[] ptext = s.getBytes(StandardCharsets.ISO_8859_1);
    return new String(ptext, StandardCharsets.UTF_8);
  }
  
  public FFmpeg getFFmpeg() {
    return FFMPEG.ffmpeg;
  }
  
  public String formatDuration(Long ms) {
    // For example 3723000 ms gives 1:02:03.
    return DurationFormatUtils.formatDuration(ms, "H:mm:ss", true);
  }
  
  public ScriptAPI(DocConverter doc) {
    this.converter = doc;
    this.doc = doc;
    this.atk = doc.atk;
  }
  
  public String toAbsolutePath(String s) {
    // The base URL token is replaced with the application path plus a slash, and the result is
    // resolved against the working directory.
    String path = new File(s.replace(DocConverter.BASE_URL_TOKEN, converter.atk.path + "/")).getAbsolutePath();
    return FilenameUtils.separatorsToUnix(path);
  }
  
  public String cleanPath(String path) {
    path = FilenameUtils.separatorsToUnix(path);
    // For example C:\dir\\file becomes C:/dir//file and then C:/dir/file.
    path = StringUtils.replace(path, "//", "/");
    return path;
  }
  
  public AnnotationFile getEAF(String name) {
    log.warn("deprecated use of getEAF()");
    new Exception().printStackTrace();
    return getAF(name);
  }
  
  public AnnotationFile getAF(String name) {
    // Returns the first domain file whose id, file name, file's own name or absolute path equals
    // the given name, checked in that order for each file; null when none matches.
    for(AnnotationFile af : doc.domain) {
      if(af.id.equals(name)) return af;
      if(af.filename.equals(name)) return af;
      if(af.file.getName().equals(name)) return af;
      if(af.file.getAbsolutePath().equals(name)) return af;
    }
    return null;
  }
  
  public File[] listFiles(String glob) {
    File dir = new File(doc.folder);
    // Matching ignores case; File.listFiles gives null when the folder is not a directory.
    FileFilter filter = new WildcardFileFilter(glob, IOCase.INSENSITIVE);
    return dir.listFiles(filter);
  }
  
  public ExportedContent export(File file) {
    return doc.addExport(file);
  }
  
  public File writeFile(File file, String data) throws Exception {
    FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
    return file;
  }
  
  public File writeFile(String name, String data) throws Exception {
    // A name containing a colon, such as a drive-letter path, is used as is; any other name is
    // placed in the document folder.
    File f = new File(name.contains(":") ? name : doc.folder + "/" +  name);
    FileUtils.writeStringToFile(f, data, StandardCharsets.UTF_8);
    return f;
  }
  
  public File exportFile(String name, String data) throws Exception {
    File f = new File(name.contains(":") ? name : doc.folder + "/" +  name);
    FileUtils.writeStringToFile(f, data, StandardCharsets.UTF_8);
    return f;
  }
  
  public File writeBase64File(String name, String data) throws Exception {
    File f = new File(doc.folder + "/" +  name);
    writeBase64File(f, data);
    return f;
  }
  
  public File writeBase64File(File file, String data) throws Exception {    
    // The data is decoded from standard Base64 before writing; invalid input throws
    // IllegalArgumentException.
    FileUtils.writeByteArrayToFile(file, Base64.getDecoder().decode(data));
    return file;
  }
  
  public String toBaseURL(String s) {
    return DocConverter.BASE_URL_TOKEN + s;
  }
  
  public String readFile(String name) throws Exception {
    String path = doc.folder + "/" +  name;
    if(name.contains(":")) path = name;
    return Utils.readFile(path, StandardCharsets.UTF_8);
  }
  
  public String readFile(File file) throws Exception {
    return Utils.readFile(file.getAbsolutePath(), StandardCharsets.UTF_8);
  }
  
  public String readFile(File file, String charset) throws Exception {
    return Utils.readFile(file.getAbsolutePath(), Charset.forName(charset));
  }
  
  public String readStream(InputStream in) {
      StringBuilder out = new StringBuilder();
      // Uses the platform default charset, and lines are appended with no separator between them;
      // on a read error the text read so far is returned.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      try {
        for (String line; (line = reader.readLine()) != null;) {
          out.append(line);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return out.toString();
  }
  
  public boolean isWindows() {
    return SystemUtils.IS_OS_WINDOWS;
  }
  
  public boolean isLinux() {
    return SystemUtils.IS_OS_LINUX;
  }
  
  public String colorOfTier(String id) {
    return doc.style.colorOfTier(id);
  }
}

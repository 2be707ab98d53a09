/*
 * Base model for one parsed annotation document. It keeps time slots, tiers, participants,
 * annotations and vocabulary entries in maps keyed by id, along with the media files attached to
 * the document. parseElement resolves the path attribute of an XML element to a file through a
 * chain of fallbacks, then calls setSourceFile, which derives filename, id and domainKey from that
 * file. The addAnnotation and removeAnnotation methods keep the id map and each tier's ordered
 * list in step. clone builds a copy whose tiers and annotations are new objects wired to the copy.
 * Media lookups prefer the doc's pipe entry for this id over the file's own media list.
 */
package org.mitatec.model;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.mitatec.DocConverter;
import org.mitatec.script.PipeDomainFile;
import org.mitatec.script.PipeMediaFile;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AnnotationFile implements Cloneable {

    // class AnnotationFile representing a different annotator file .
    // Can be for example EAF, TextGrid, SRT, VTT

    static final Logger log = LoggerFactory.getLogger(AnnotationFile.class);

    // the name of the corpus
    public String corpus;

    // all the time references
    public HashMap<String, Long> timeSlots = new HashMap<String, Long>();

    // all the tiers
    public LinkedHashMap<String, Tier> tiers = new LinkedHashMap<String, Tier>();
    /**
     * Participants keyed by id in insertion order; getParticipant looks them up by exact key only.
     */
    public LinkedHashMap<String, Participant> participants = new LinkedHashMap<String, Participant>();

    // all the annotations
    public HashMap<String, Annotation> annotations = new HashMap<String, Annotation>();

    // tags, meta data
    public HashMap<String, CVE> vocabulary = new HashMap<String, CVE>();

    public Document xml;

    // The Media files
    public List<MediaFile> mediaFiles = new ArrayList<MediaFile>();

    // filename, id as referenced in AnnotationDocument and JavaScript Script classes
    public String filename;
    /**
     * id is the slug of the lower-cased base file name, set by setSourceFile, and is the key
     * getPipedMedia and getPipedMediaList use to find this file in the doc's pipe.
     */
    public String id;

    public File file;
    /**
     * setSourceFile sets this to the same File as file; clones share it through the field copy
     * done by super.clone.
     */
    public File originalFile;

    public String originalPath = "";

    // group name
    public String group = "";

    // additional tags?
    public List<String> tags = new ArrayList<String>();

    public DocConverter doc;

    public long timeOffset = 0;

    /**
     * Non-null once parseElement has run, which makes it the guard against parsing twice; clones
     * share the same Element.
     */
    public Element element;

    /**
     * Takes the element's path attribute in parseElement, or the absolute path of the source file
     * when that attribute is empty.
     */
    public String domainKey = "";

    public AnnotationFile(DocConverter doc) throws Exception {
        this.doc = doc;
    }

    /**
     * super.clone copies every field by reference, so the code below replaces the mutable
     * collections that the copy must not share with the source.
     */
    public AnnotationFile clone() {
        try {
            AnnotationFile a = (AnnotationFile) super.clone();
            a.doc = doc;
            a.filename = filename;
            a.id = id;
            a.file = file;
            a.group = group;
            a.element = element;
            a.tags = new ArrayList<>(tags);
            // The list is new, but its MediaFile objects are the ones the source holds, so the
            // loop below re-points the af of those shared objects at the clone.
            a.mediaFiles = new ArrayList<>(mediaFiles);
            a.timeOffset = timeOffset;

            for (MediaFile f : a.mediaFiles) {
                f.af = a;
            }

            // The vocabulary, time slot and participant maps are new maps that hold the same CVE,
            // Long and Participant objects as the source.
            a.vocabulary = new HashMap<String, CVE>(vocabulary);
            a.timeSlots = new HashMap<String, Long>(timeSlots);
            // Tiers are cloned with their annotation lists emptied, so the loops below can fill
            // them with the cloned annotations only.
            a.tiers = new LinkedHashMap<String, Tier>();
            for (Map.Entry<String, Tier> me : tiers.entrySet()) {
                Tier clonedTier = me.getValue().clone();
                clonedTier.af = a;
                clonedTier.annotations.clear();
                a.tiers.put(me.getKey(), clonedTier);
            }



            a.participants = new LinkedHashMap<String, Participant>(participants);
            a.annotations = new HashMap<String, Annotation>();

            for (Map.Entry<String, Annotation> me : annotations.entrySet()) {
                Annotation clonedAnnotation = me.getValue().clone();
                clonedAnnotation.id = me.getValue().id;
                clonedAnnotation.af = a;
                // Rebinds the annotation to the clone's tier with the same id; if that tier id is
                // not a key in tiers, checkNotNull throws NullPointerException, which is not
                // caught here.
                clonedAnnotation.tier = Preconditions.checkNotNull(a.tiers.get(clonedAnnotation.tier.id));
                a.annotations.put(me.getKey(), clonedAnnotation);
            }
            // each cloned tier lists its annotations in the original tier's order
            for (Map.Entry<String, Tier> me : tiers.entrySet()) {
                for (Annotation original : me.getValue().annotations) {
                    a.tiers.get(me.getKey()).annotations.add(a.annotations.get(original.id));
                }
            }

            return a;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable; the checked exception is
            // rethrown unchecked.
            throw new RuntimeException("42", e);
        }
    }

    /**
     * Tries up to four candidate files in order and keeps the first that exists. Example: for path
     * "a.eaf" with domainPath "data/", it checks "a.eaf" in the working directory, skips the ./
     * step, then tries "data/a.eaf".
     */
    public void parseElement(Element element) throws Exception {

        // element is stored before any check, so a call that fails still blocks any later call.
        if (this.element != null) {
            throw new Exception("this annotation file is already parsed");
        }
        this.element = element;

        // DOM getAttribute returns an empty string when the attribute is absent; domainKey then
        // stays empty and setSourceFile fills it.
        String path = element.getAttribute("path");

        // default domainkey
        domainKey = path;

        // try to look up the file by name and the original path
        String originalPath = path; 


        // first look in the working directory
        FilenameUtils.getExtension(path).toLowerCase();

        log.debug("FILE path = " + path);


        // we should avoid absolute paths as much as possible which doesn't seem to happen so much on ubuntu
        File f = new File(path);
        // First candidate: the path as given; a relative path resolves against the working
        // directory.
        if (!f.exists()) {
            log.debug("404 " + f.getAbsolutePath());
            path = originalPath;
            // Second candidate: a path starting with ./ is re-based on the directory of the doc's
            // own file; any other path leaves f unchanged.
            if (path.startsWith("./")) {
                path = doc.file.getParentFile().getAbsolutePath() + "/" + path;
                f = new File(path);
            }
        }
        if (!f.exists()) {
            log.debug("404 " + f.getAbsolutePath());
            path = originalPath;
            // Third candidate: a bare name with no / or \ gets doc.domainPath prepended with no
            // separator added, so "data/" plus "a.eaf" gives "data/a.eaf".
            if (!path.contains("/") && !path.contains("\\")) {
                path = doc.domainPath + path;
            }
            f = new File(path);
        }
        if (!f.exists()) {
            log.debug("404 " + f.getAbsolutePath());
            path = originalPath;

            String dPath = doc.domainPath;
            if (dPath.startsWith("./")) {
                // i think this logic is never called beacuse there are no files with the “./” in there (nothing to resolve?)
                // in that weird case we make it an absolute dir
                dPath = doc.abspath + "/" + dPath;
            }
            // Last candidate: domainPath is prepended even to paths that contain separators, so
            // "sub/a.eaf" becomes "data/sub/a.eaf".
            path = dPath + path;
            f = new File(path);
        }

        // Runs before the existence check, so filename, id and file are set even when the method
        // then throws.
        setSourceFile(f);

        if (!f.exists()) {
            throw new Exception("file " + f.getAbsolutePath() + " does not exist");
        }

    }

    /**
     * Set the annotation source file, this can also be the
     * main annotation file or the main media file.
     * @param f
     */
    public void setSourceFile(File f) {
        // For "Interview.EAF", filename stays "Interview.EAF" and id becomes
        // Utils.toSlug("interview").
        filename = f.getName();
        id = Utils.toSlug(FilenameUtils.getBaseName(filename).toLowerCase());
        file = f;
        originalFile = f;

        // Fills domainKey only while it is empty, so a key set earlier survives later calls.
        if (domainKey.isEmpty()) {
            domainKey = f.getAbsolutePath();
            log.info("setSourceFile() domainKey is set to : {}", domainKey);
        }



    }

    /**
     * parse this annotation file
     * @throws Exception
     */
    public void parse() throws Exception {}

    /**
     * Both parse methods are empty here, so calling them on this class has no effect.
     */
    public void parseElement() throws Exception {}

    /**
     * Returns the first media entry of the pipe's corpus file registered under this id; with no
     * such entry it falls back to getMedia, which throws IndexOutOfBoundsException when the media
     * list is empty.
     */
    public MediaFile getPipedMedia() {

        PipeDomainFile pdf = doc.pipe.getCorpusFile(this.id);

        if (pdf == null) {
            return getMedia();
        }

        return pdf.media.get(0).mediaFile;
    }

    /**
     * Uses the same lookup as getPipedMedia. Without a pipe entry it returns the live mediaFiles
     * list, so changes to the result change this file. With a pipe entry it returns a fresh list.
     */
    public List<MediaFile> getPipedMediaList() {

        PipeDomainFile pdf = doc.pipe.getCorpusFile(this.id);

        if (pdf == null) {
            return this.mediaFiles;
        }

        List<MediaFile> list = new ArrayList<MediaFile>();

        for (PipeMediaFile pmf : pdf.media) {
            list.add(pmf.mediaFile);
        }

        return list;
    }

    public MediaFile getMedia() {
        return mediaFiles.get(0);
    }

    private long parseOffset(String s) {

        // only milliseconds are supported
        return Long.parseLong(s);

    }

    /**
     * Unlike pathToMediaFile, this registers the new media file in mediaFiles.
     */
    public MediaFile addMediaFile(File f) {
        MediaFile mf = new MediaFile(this, f);
        this.mediaFiles.add(mf);
        return mf;
    }

    // write the file to eaf
    public File toRelativePaths() throws Exception {
        // The base version returns null.
        return null;
    }

    /**
     * A tier with an id already present replaces the earlier tier but keeps its position in the
     * LinkedHashMap; annotations that pointed to the old tier still do.
     */
    public Tier addTier(Map<String, Object> o) {
        Tier t = new Tier(this, o);
        tiers.put(t.id, t);
        return t;
    }

    /**
     * Returns the source file's text, read as UTF-8, unchanged.
     */
    public String absolutizeForRemoteCorpus() throws IOException {
        return Utils.readFile(this.file.getAbsolutePath(), StandardCharsets.UTF_8);
    }

    /**
     * Static, so the generated ids x1, x2 and so on count up across all AnnotationFile instances
     * rather than per file.
     */
    private static long __id = 0;

    /**
     * values().remove drops a single map entry whose value equals a. The annotation is then
     * removed from the list of its own tier object, even if that object is not the one held in
     * tiers.
     */
    public Annotation removeAnnotation(Annotation a) {
        annotations.values().remove(a);
        a.tier.annotations.remove(a);
        return a;
    }

    /**
     * Creates an empty tier under a's tier id if none exists, then appends a to the tier held in
     * tiers. a.tier itself is not replaced, so it may differ from the tier whose list now holds a.
     * A repeated id overwrites the map entry but adds a second list entry.
     */
    public Annotation addAnnotation(Annotation a) {

        if (!tiers.containsKey(a.tier.id)) {
            tiers.put(a.tier.id, new Tier(this, a.tier.id));
        }

        Tier tier = tiers.get(a.tier.id);

        annotations.put(a.id, a);
        tier.annotations.add(a);

        return a;
    }

    public Annotation addAnnotation(Map<String, Object> o) {

        String id = "";

        // An explicit id is turned into a string, so 7 becomes "7"; otherwise a generated id is
        // used.
        if (o.containsKey("id")) {
            id = "" + o.get("id");
        } else {
            id = "x" + (++__id);
        }

        Tier tier = null;

        if (o.containsKey("tier")) {

            Object otier = o.get("tier");
            // A tier name finds or creates the tier in tiers; a Tier object is used as it is and
            // is not added to tiers. With neither, tier stays null and the add to its list throws
            // NullPointerException.
            if (otier instanceof String) {
                if (!tiers.containsKey(otier)) {

                    tier = new Tier(this, otier.toString());
                    tiers.put(tier.id, tier);
                } else {
                    tier = tiers.get(otier);
                }
            }

            if (otier instanceof Tier) {
                tier = (Tier) otier;
            }
        }

        // start and stop pass through a String and a double and are then rounded, so 1234.6
        // becomes 1235. A missing start or stop becomes "null" and makes parseDouble throw
        // NumberFormatException; a missing value becomes the text "null".
        Annotation a = new Annotation(tier, id, Math.round(Double.parseDouble("" + o.get("start"))), Math.round(Double.parseDouble("" + o.get("stop"))), "" + o.get("value"));

        annotations.put(id, a);
        tier.annotations.add(a);

        return a;
    }

    /**
     * Tries the exact id first, then Utils.utfize(id); if neither is a key, it logs at debug level
     * and returns null.
     */
    public Tier getTier(String id) {

        if (tiers.containsKey(id)) {
            return tiers.get(id);
        }

        if (tiers.containsKey(Utils.utfize(id))) {
            return tiers.get(Utils.utfize(id));
        }

        log.debug("TIER `" + id + "` not found in `" + filename + "`");

        return null;
    }

    public Participant getParticipant(String id) {

        if (participants.containsKey(id)) {
            return participants.get(id);
        }

        log.debug("PARTICIPANT `" + id + "` not found in `" + filename + "`");

        return null;
    }

    /**
     * Builds a new MediaFile on every call without adding it to mediaFiles; the path rewriting in
     * the MediaFile constructor still applies.
     */
    public MediaFile pathToMediaFile(String path) {

        return new MediaFile(this, path);
    }

    public MediaFile pathToMediaFile(File file) {
        return this.pathToMediaFile(file.getAbsolutePath());
    }
}

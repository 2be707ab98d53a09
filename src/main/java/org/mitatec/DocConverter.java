/*
 * Turns one XML document description into an HTML page and, on request, a ZIP bundle or a PDF. The
 * constructor reads the file and works out its paths. parse() loads the DOMAIN data (annotation
 * files, providers, local and remote corpora), the MODS modifiers and the STYLE colours and CSS.
 * build() writes the head, then each SECTION through buildSection, buildNodeList and buildPart,
 * which hand elements to tag classes, IFTAGS, LOOP or script-defined tags. These steps share the
 * html buffer, the setting maps, the asset maps and learn_, and URLs carry BASE_URL_TOKEN until
 * the page is written or zipped.
 */
package org.mitatec;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.mitatec.corpus.Corpus;
import org.mitatec.corpus.RemoteCorpus;
import org.mitatec.domain.GenericProvider;
import org.mitatec.formats.Formats;
import org.mitatec.learn.LearnError;
import org.mitatec.learn.LearnItem;
import org.mitatec.model.Annotation;
import org.mitatec.model.AnnotationFile;
import org.mitatec.model.MediaFile;
import org.mitatec.model.ModifiableAsset;
import org.mitatec.model.Save;
import org.mitatec.model.Style;
import org.mitatec.model.TocList;
import org.mitatec.script.MapScriptable;
import org.mitatec.script.Mod;
import org.mitatec.script.Pipe;
import org.mitatec.script.ScriptAPI;
import org.mitatec.script.ScriptContext;
import org.mitatec.script.ScriptExecWrapper;
import org.mitatec.script.ScriptLogger;
import org.mitatec.script.StepLogger;
import org.mitatec.script.TicketAbortedException;
import org.mitatec.server.Ticket;
import org.mitatec.tags.CHART;
import org.mitatec.tags.DOCIMPORT;
import org.mitatec.tags.IF;
import org.mitatec.tags.LOCAL;
import org.mitatec.tags.LOOP;
import org.mitatec.tags.PROC;
import org.mitatec.tags.TAG;
import org.mitatec.tags.TEST;
import org.mitatec.tags.VIEW;
import org.mitatec.util.BlankAssetBuilder;
import org.mitatec.util.ExportedContent;
import org.mitatec.util.PDF;
import org.mitatec.util.ProgressTracker;
import org.mitatec.util.Utils;
import org.json.JSONObject;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocConverter{

    private static final Logger log = LoggerFactory.getLogger(DocConverter.class);

    /**
     * Maps an upper-case element name to the tag class that buildPart creates by reflection
     * through a (DocConverter, Element) constructor; the DOC element maps to DOCIMPORT.
     */
    static HashMap<String,Class<?>> partTypes = new HashMap<>();
    static {
        partTypes.put("CHART",CHART.class);
        partTypes.put("VIEW",VIEW.class);
        partTypes.put("PROC",PROC.class);
        partTypes.put("TEST",TEST.class);
        partTypes.put("DOC",DOCIMPORT.class);
        partTypes.put("LOCAL", LOCAL.class);
    }

    /**
     * When null, shouldAbort never throws, so a conversion without a ticket cannot be cancelled.
     */
    public @Nullable Ticket ticket;

    /**
     * Called before each DOMAIN child, section and part, so a requested abort stops the work at
     * the next such step by throwing TicketAbortedException.
     */
    public void shouldAbort() throws TicketAbortedException {
        if(ticket == null) return;
        if(ticket.abortRequested){
            throw new TicketAbortedException();
        }
    }

    public String currentLoop = "";

    /**
     * Fallback base for a CORPUS path that does not exist as given; empty disables the retry in
     * parse().
     */
    public String rootDir = "";

    /**
     * buildZip and buildPDF put their file at the front of this list, while addExport appends at
     * the end.
     */
    public List<ExportedContent> exportedContent = new ArrayList<>();

    /**
     * Stays null until parse() succeeds; build() calls parse() itself when it finds null.
     */
    private Document xml;

    /**
     * Suffix used by getTranslatedAttribute; when still empty at build time it is taken from the
     * root element's lang attribute.
     */
    String lang = "";

    public void setLang(String id){
        lang = id;
    }

    /**
     * Single output buffer that every build step appends to; the placeholders written into the
     * head are filled by insertions at the end of build().
     */
    public StringBuilder html = new StringBuilder();
    /**
     * Keyed so each snippet is added once per key; build() inserts the non-empty values in HashMap
     * iteration order, which is not the order they were put.
     */
    public Map<String,String> cssToInject = new HashMap<>();
    public Map<String,String> jsToInject = new HashMap<>();
    /**
     * Load errors keyed by a prefix and source, such as PROVIDER:<index>, CORPUS:<url or path> or
     * a FILE path; a later error with the same key replaces the earlier one.
     */
    public Map<String,String> domainFilesError = new HashMap<>();
    public List<AnnotationFile> domain = new ArrayList<>();
    public Corpus corpus = new Corpus(domain);
    /**
     * These three values are taken from the DOMAIN attributes in parse() and stay empty when the
     * attributes are absent.
     */
    public String domainPath = "";
    public String domainReplaceMediaPath = "";
    public String domainReplaceMediaPathTo = "";
    public File file;
    /**
     * Parent directory of the source file; the HTML page and artifacts are written here as
     * <id>.html and <id>.<ext>.
     */
    public String folder;
    public String id;
    /**
     * Collects the text of JS elements that are direct children of the root; build() appends to it
     * without clearing.
     */
    public String globalJS = "";
    /**
     * Filled from MODS in document order, which is the order modHook runs their hooks.
     */
    public List<Mod> modifiers = new ArrayList<>();
    public String basename;
    /**
     * Directory of the source file ending in a separator, so abspath+basename+".zip" lands beside
     * the source file.
     */
    public String abspath;
    public Args args;
    public MitaTec atk;
    public String rawXML;
    public ScriptAPI api;
    public Pipe pipe;
    public MapScriptable bag = new MapScriptable();
    public TocList tocList = new TocList(null,"doc");
    public Map<String, Save> saves = new HashMap<>();
    /**
     * Keys are paths relative to atk.path, such as include/x.css; streamZip copies each existing
     * one into the ZIP under that key.
     */
    public Map<String,String> dependencies = new HashMap<>();
    /**
     * Start time in milliseconds, set in the constructor and used for the duration logged at the
     * end of build().
     */
    private long _time;
    /**
     * sectionAssets is cleared at the start of every section, while allAssets keeps assets of the
     * whole document for _writeHTMLFile.
     */
    public Map<AnnotationFile,List<ModifiableAsset>> sectionAssets = new HashMap<>();
    public Map<AnnotationFile,List<ModifiableAsset>> allAssets = new HashMap<>();
    public Map<String, ModifiableAsset> modifiableAssets = new HashMap<>();

    public void addAsset(MediaFile mf,String path){ addAsset(new ModifiableAsset(mf,path)); }
    public void addAsset(Annotation a,MediaFile mf,String path){ addAsset(new ModifiableAsset(a,mf,path)); }
    public void addAsset(AnnotationFile af,String path){ addAsset(new ModifiableAsset(af,path)); }
    /**
     * modifiableAssets is keyed by originalPath, so a second asset with the same path replaces the
     * first there but is still added to both per-file lists.
     */
    public void addAsset(ModifiableAsset ma){
        modifiableAssets.put(ma.originalPath,ma);
        if(!sectionAssets.containsKey(ma.af)){
            sectionAssets.put(ma.af,new ArrayList<>());
        }
        if(!allAssets.containsKey(ma.af)){
            allAssets.put(ma.af,new ArrayList<>());
        }
        sectionAssets.get(ma.af).add(ma);
        allAssets.get(ma.af).add(ma);
    }
    public Style style = new Style();
    public ProgressTracker progressTracker = new ProgressTracker(this);

    /**
     * Returns its argument so a caller can record the time inline.
     */
    public long progressTodo(long time){
        progressTracker.clipTodo(time);
        return time;
    }

    public long progressDone(long time){
        progressTracker.clipDone(time);
        return time;
    }

    /**
     * Document title uses h<headingLevel>, section titles h<headingLevel+1> and addSectionHeading
     * h<headingLevel+2>; with 1 that is h1, h2 and h3.
     */
    public int headingLevel = 1;
    public List<String> mods = new ArrayList<>();

    /**
     * Appends each modifier's hook output for the event at the current end of html, in modifier
     * order.
     */
    public void modHook(String event){
        for(Mod m : modifiers){
            html.append(m.runHook(event).result);
        }
    }

    /**
     * Result for each element keyed by its tree reference; build() clears it, and learnToJSON
     * serialises it.
     */
    public Map<String,LearnItem> learn_ =  new HashMap<>();

    /**
     * A second item under the same ref replaces the first; when a learn handler is set, the item
     * is also forwarded and the thread pauses 50 ms, with interruption ignored.
     */
    public LearnItem addLearn(String ref,LearnItem item){
        learn_.put(ref,item);
        if(progressTracker.getHandlerLearn() != null){
            progressTracker.handleLearn(item);
            try{
                Thread.sleep(50);
            }
            catch (InterruptedException e){
            }
        }
        return item;
    }

    public LearnItem addLearn(Element e,LearnItem item){
        return addLearn(Utils.getTreeRef(e),item);
    }

    /**
     * Casts to Element, so the node must be an element; buildNodeList only passes element nodes
     * here.
     */
    public LearnItem addLearn(org.w3c.dom.Node n,LearnItem item){
        return addLearn((Element) n,item);
    }

    /**
     * Shared with tag scripts as the variables binding in buildTag.
     */
    public Map<String,Object> variables = new MapScriptable();
    public Map<String,String> globals = new HashMap<>();
    /**
     * Per-section settings, cleared in buildSection; globals come from GLOBAL attributes in
     * build().
     */
    public Map<String,String> locals = new HashMap<>();

    /**
     * Placed in front of include and asset URLs so they can be rebased later: _writeHTMLFile swaps
     * it for relativeBaseURL and streamZip removes it.
     */
    public static final String BASE_URL_TOKEN = "___AVAATK_BASE_URL___";

    public StepLogger logger;

    public Path relativeBasePath;

    /**
     * Locals win over globals; for example with locals {a=1} and globals {a=2, b=3}, "a" gives 1,
     * "b" gives 3 and "c" gives def.
     */
    public String getSetting(String param,String def){
        if(locals.containsKey(param)) return locals.get(param);
        else if(globals.containsKey(param)) return globals.get(param);
        return def;
    }

    public String getSetting(String param){
        return getSetting(param,null);
    }

    public boolean hasSetting(String param){
        return locals.containsKey(param) || globals.containsKey(param);
    }

    /**
     * Only prepares state; reading the raw XML and creating the assets folder report failures
     * without throwing, so parse() must follow before build().
     */
    public DocConverter(MitaTec atk,File file){
        _time = System.currentTimeMillis();
        this.atk = atk;
        args = atk.args;
        folder = file.getParent();
        this.file = file;
        api = new ScriptAPI(this);
        abspath = this.file.getAbsolutePath();
        // Cuts the file name off the absolute path; /p/docs/report.xml gives /p/docs/ and basename
        // and id report.
        abspath = abspath.substring(0,abspath.length() - this.file.getName().length());
        basename = FilenameUtils.removeExtension(this.file.getName());
        // Path from the document folder up to atk.path; with folder /p/docs/a and atk.path /p this
        // gives ../.. and a base URL of ../../, and when both are equal the empty path gives "/"
        // which is reset to "".
        relativeBasePath = Paths.get(folder).relativize(Paths.get(atk.path));
        relativeBaseURL = relativeBasePath.toString().replaceAll("\\\\","/")+"/";
        if(relativeBaseURL.equals("/")){
            relativeBaseURL = "";
        }
        log.debug("relativeBaseURL = "+relativeBaseURL);
        id = FilenameUtils.removeExtension(file.getName());
        pipe = new Pipe(this);
        try {
            // On failure the trace is printed and rawXML stays null.
            rawXML = Utils.readFile(file.getAbsolutePath(), Charsets.UTF_8);
        }
        catch (Exception ex){ ex.printStackTrace(); }
        try{
            // Created under atk.path because _writeHTMLFile copies modified assets into it.
            File assets = new File(atk.path+"/assets");
            if(!Utils.fileExists(assets.getAbsolutePath())){
                log.info("Creating assets folder");
                if(!assets.mkdir()){
                    log.warn("Can't create assets directory "+assets.getAbsolutePath());
                }
            }
        }
        catch (Exception ex){ ex.printStackTrace(); }
        logger = new StepLogger("document", DocConverter.class.getName());
    }

    /**
     * Reads every DOMAIN into domain and corpus, then MODS and STYLE; any error other than an
     * abort is logged and leaves later parts unread.
     */
    public void parse() throws TicketAbortedException{
        log.info("Parsing "+abspath+" => "+file.getName());
        progressTracker.corpusStart();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            xml = db.parse(file);
            xml.getDocumentElement().normalize();
            style.clear();
            int domainAnnotations = 0;
            int domainTiers = 0;
            int domainParticipants = 0;
            int domainAF = 0;
            // getElementsByTagName finds DOMAIN elements at any depth, and each one is processed
            // with its providers first, then its corpora, then its files.
            NodeList list = xml.getElementsByTagName("DOMAIN");
            for (int i = 0; i < list.getLength(); i++) {
                shouldAbort();
                Element e = (Element) list.item(i);
                if(e.hasAttribute("beginning")){
                    try{
                        // A non-numeric value is only logged; a local CORPUS read later sets
                        // beginning from that corpus and overrides this.
                        corpus.beginning = Long.parseLong(e.getAttribute("beginning"));
                        log.info("corpus.beginning={}",corpus.beginning);
                    }
                    catch (Exception ex){
                        log.warn("invalid beginning value {}",e.getAttribute("beginning"));
                    }
                }
                if(e.hasAttribute("path")) domainPath = e.getAttribute("path");
                if(e.hasAttribute("replace-media-path")) domainReplaceMediaPath = e.getAttribute("replace-media-path");
                if(e.hasAttribute("replace-media-path-to")) {
                    domainReplaceMediaPathTo = e.getAttribute("replace-media-path-to");
                    log.debug("Replacing media URL: "+domainReplaceMediaPath+" -> "+domainReplaceMediaPathTo);
                }
                NodeList providerElements = e.getElementsByTagName("PROVIDER");
                for (int j = 0; j < providerElements.getLength(); j++) {
                    shouldAbort();
                    Element providerElement = (Element) providerElements.item(j);
                    GenericProvider provider = new GenericProvider(this, providerElement);
                    try {
                        provider.load();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The key uses the index within this DOMAIN only, so providers of
                        // different DOMAIN elements can share a key.
                        domainFilesError.put("PROVIDER:" + j, ex.getMessage());
                    }
                }
                NodeList corpi = e.getElementsByTagName("CORPUS");
                for(int j=0;j<corpi.getLength();j++){
                    shouldAbort();
                    Element corpus = (Element)corpi.item(j);
                    if(Utils.isAttrTrue(corpus,"disabled")) continue;
                    // A non-empty url handles the corpus remotely and the trailing continue skips
                    // the path branch; an empty url falls through to the path attribute.
                    if(corpus.hasAttribute("url")){
                        String corpusURL = corpus.getAttribute("url");
                        if(!corpusURL.isEmpty()){
                            RemoteCorpus rc;
                            try{
                                // A failed descriptor fetch is recorded and only this corpus is
                                // skipped; the loop goes on with the next one.
                                rc = RemoteCorpus.get(atk,corpusURL, corpus.getAttribute("subset"));
                            }
                            catch (Exception ex){
                                domainFilesError.put("CORPUS:"+ corpusURL,"REMOTE CORPUS DESCRIPTOR IS NOT DOWNLOADED!");
                                log.error("THE REMOTE CORPUS DESCRIPTOR FAILED TO DOWNLOAD! ABORTING.");
                                continue;
                            }
                            // Downloads only when the download-remote-corpus argument is set;
                            // otherwise the corpus is recorded as an error and skipped.
                            if(!rc.isDownloaded()){
                                if(!atk.args.downloadRemoteCorpus) {
                                    domainFilesError.put("CORPUS:"+ corpusURL, "REMOTE CORPUS IS NOT DOWNLOADED!");
                                    log.error("THE REMOTE CORPUS IS NOT DOWNLOADED! ABORTING.");
                                    log.info("Corpus can be downloaded automatically by specifying the cli argument --download-remote-corpus");
                                    continue;
                                }
                                rc.download();
                            }
                            for(Element providerElement : rc.providers){
                                // A provider without an id gets the default id and is read as a
                                // plain annotation file; other ids go to GenericProvider.
                                String providerID = providerElement.hasAttribute("id")?providerElement.getAttribute("id"):"avaa";
                                if("avaa".equals(providerID)) {
                                    String file = providerElement.getAttribute("file");
                                    // A FILE element is made in this document only to carry the
                                    // path, with separators normalised to /, and is never attached
                                    // to the tree.
                                    Element rce = this.xml.createElement("FILE");
                                    rce.setAttribute("path",FilenameUtils.separatorsToUnix(rc.folder + "/" + file));
                                    AnnotationFile af = Formats.toAnnotationFile(this, rce);
                                    domain.add(af);
                                    af.doc = this;
                                    af.corpus = corpusURL;
                                }
                                else{
                                    // The clone gets its file attribute rebased onto the corpus
                                    // folder; load failures are printed and not recorded in
                                    // domainFilesError.
                                    Element providerFromRC = (Element)providerElement.cloneNode(true);
                                    providerElement.getParentNode().appendChild(providerFromRC);
                                    providerFromRC.setAttribute("file",FilenameUtils.separatorsToUnix(rc.folder + "/" + providerFromRC.getAttribute("file")));
                                    GenericProvider provider = new GenericProvider(this, providerFromRC);
                                    try {
                                        provider.load();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            continue;
                        }
                    }

                    String corpusPath = corpus.getAttribute("path");
                    if(!corpusPath.isEmpty()) {
                        try {
                            // A path starting with "." is resolved against the document's own
                            // folder, for example ./corpus.xml next to /p/docs/report.xml gives
                            // /p/docs/./corpus.xml; any other path is used as given.
                            File corpusFile = corpusPath.startsWith(".") ? new File(file.getParent() + "/" + corpusPath) : new File(corpusPath);
                            if (!corpusFile.exists() && !rootDir.isEmpty()) {
                                log.info("Trying with rootDir {}", rootDir);
                                corpusFile = new File(rootDir + "/" + corpusPath);
                            }
                            if (!corpusFile.exists()) {
                                throw new Exception("could not locate corpus file at " + corpusFile.getAbsolutePath());
                            }
                            // The corpus file is parsed by a nested converter sharing this ticket
                            // and language, so an abort stops it too.
                            DocConverter corpusDoc = new DocConverter(atk, corpusFile);
                            corpusDoc.ticket = this.ticket;
                            if (!lang.isEmpty()) {
                                log.info("Setting corpus lang to: " + lang);
                                corpusDoc.setLang(lang);
                            }
                            corpusDoc.parse();
                            // Beginning, style and files are taken over from the nested converter,
                            // and each file is re-pointed to this document with its corpus set to
                            // the absolute path.
                            this.corpus.beginning = corpusDoc.corpus.beginning;
                            style.inherit(corpusDoc.style);
                            for (AnnotationFile af : corpusDoc.corpus.files) {
                                domainAF++;
                                domainAnnotations += af.annotations.size();
                                domainTiers += af.tiers.size();
                                domainParticipants += af.participants.size();
                                this.corpus.add(af);
                                af.doc = this;
                                af.corpus = FilenameUtils.separatorsToUnix(corpusFile.getAbsolutePath());
                            }
                        }
                        catch (TicketAbortedException ex){
                            throw ex;
                        }
                        catch (Exception ex) {
                            String err = "COULD NOT LOAD CORPUS " + corpusPath;
                            log.error(err);
                            ex.printStackTrace();
                            domainFilesError.put("CORPUS:"+corpus.getAttribute("path"), err);
                        }
                    }
                }
                // Files of this DOMAIN; those marked disabled are skipped and a conversion failure
                // records the path with the exception message.
                NodeList files = e.getElementsByTagName("FILE");
                for(int j=0;j<files.getLength();j++){
                    shouldAbort();
                    Element file = (Element)files.item(j);
                    if(Utils.isAttrTrue(file,"disabled")) continue;
                    AnnotationFile af = null;
                    try{
                        af = Formats.toAnnotationFile(this,file);
                    }
                    catch(Exception ex){
                        domainFilesError.put(file.getAttribute("path"),ex.getMessage());
                        continue;
                    }
                    // The group is copied onto each annotation of the file as well.
                    if(file.hasAttribute("group")){
                        af.group = file.getAttribute("group");
                        log.debug("GROUP OF "+af.filename+" = "+af.group);
                        for(Annotation a :af.annotations.values()){
                            a.group = af.group;
                        }
                    }
                    if(file.hasAttribute("tags")){
                        String tags = file.getAttribute("tags").trim();
                        if(!tags.isEmpty()) {
                            log.debug("TAGS OF " + af.filename + " = " + tags);
                            // Split on commas without trimming each part, so "a, b" gives "a" and
                            // " b".
                            af.tags = List.of(tags.split(","));
                        }
                    }
                    try{
                        // time-offset is read after offset and wins when both are present; an
                        // unparsable value leaves the earlier offset and is only logged.
                        if(file.hasAttribute("offset")) af.timeOffset = Long.parseLong(file.getAttribute("offset"));
                        if(file.hasAttribute("time-offset")) af.timeOffset = Long.parseLong(file.getAttribute("time-offset"));
                    }
                    catch (Exception ex){
                        log.error("Failed parsing of time-offset in "+af.filename);
                        ex.printStackTrace();
                    }
                    if(af.timeOffset > 0) log.debug(af.filename+" timeOffset="+af.timeOffset);
                    domainAF++;
                    domainAnnotations += af.annotations.size();
                    domainTiers += af.tiers.size();
                    domainParticipants += af.participants.size();
                    domain.add(af);
                }
            }
            progressTracker.corpusStop();
            // Only MOD elements with an id become modifiers.
            list = xml.getElementsByTagName("MODS");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                NodeList modsList = e.getElementsByTagName("MOD");
                for(int j=0;j<modsList.getLength();j++){
                    Element c = (Element) modsList.item(j);
                    if(c.hasAttribute("id")){
                        modifiers.add(new Mod(this,c));
                    }
                }
            }
            // Each STYLE may carry CHART_COLOR rules, CSS blocks and CHART_LABEL rules; without
            // CHART_COLOR its whole trimmed text is taken as one CSS block.
            list = xml.getElementsByTagName("STYLE");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                NodeList chartColors = e.getElementsByTagName("CHART_COLOR");
                if(chartColors.getLength() > 0){
                    for(int j=0;j<chartColors.getLength();j++){
                        Element c = (Element) chartColors.item(j);
                        if(c.hasAttribute("color") && c.hasAttribute("id")){
                            String cType = c.hasAttribute("type") ? c.getAttribute("type") : "";
                            String cMatch = c.hasAttribute("match") ? c.getAttribute("match") : "";
                            String cLabel = getTranslatedAttribute(c,"label","");
                            String cId = c.getAttribute("id");
                            String cColor = c.getAttribute("color");
                            boolean applyToTier = "tier".equals(cType);
                            boolean applyToValue = "value".equals(cType);
                            // An empty or any type applies to both tiers and values; for example
                            // type value with match includes only writes valueContainsMatch.
                            boolean any = cType.isEmpty() || "any".equals(cType);
                            boolean isIncludes = "includes".equals(cMatch);
                            Style.StyleMap tierMatch = isIncludes ? this.style.tierContainsMatch : this.style.tierEqualsMatch;
                            Style.StyleMap valueMatch = isIncludes ? this.style.valueContainsMatch : this.style.valueEqualsMatch;
                            if(any || applyToTier){
                                if(!cColor.isEmpty()) tierMatch.colors.put(cId,cColor);
                                if(!cLabel.isEmpty()) tierMatch.labels.put(cId,cLabel);
                            }
                            if(any || applyToValue){
                                if(!cColor.isEmpty()) valueMatch.colors.put(cId,cColor);
                                if(!cLabel.isEmpty()) valueMatch.labels.put(cId, cLabel);
                            }
                        }
                        else{
                            log.warn("malformed CHART_COLOR element "+ Utils.nodeToString(e,false,true));
                        }

                    }
                }
                else{
                    // getTextContent includes text of all descendants, so this block holds the
                    // text of any children as well.
                    String s = e.getTextContent().trim();
                    if(s.isEmpty()) continue;
                    this.style.css.add(s);
                }
                NodeList cssBlocks = e.getElementsByTagName("CSS");
                if(cssBlocks.getLength() > 0){
                    for(int j=0;j<cssBlocks.getLength();j++){
                        Element c = (Element) cssBlocks.item(j);
                        String s = c.getTextContent().trim();
                        if(!s.isEmpty()) this.style.css.add(s);
                    }
                }
                // Labels here only go to the equals maps, and an element needs an id and a
                // non-empty label or it is logged as malformed.
                NodeList labels = e.getElementsByTagName("CHART_LABEL");
                if(labels.getLength() > 0){
                    for(int j=0;j<labels.getLength();j++){
                        Element c = (Element) labels.item(j);
                        String cType = c.hasAttribute("type") ? c.getAttribute("type") : "";
                        String label = getTranslatedAttribute(c,"label","");
                        if(c.hasAttribute("id") && !label.isEmpty()){
                            if(cType.isEmpty() || "tier".equals(cType)) this.style.tierEqualsMatch.labels.put(c.getAttribute("id"),label);
                            if(cType.isEmpty() || "value".equals(cType)) this.style.valueEqualsMatch.labels.put(c.getAttribute("id"), label);
                        }
                        else{
                            log.warn("malformed CHART_LABEL element "+ Utils.nodeToString(e,false,true));
                        }
                    }
                }
            }
            // The counts cover local corpus files and FILE elements, not files from remote
            // corpora.
            log.info(file.getName()+" ("+domainAF+" files, "+domainAnnotations+" annotations, "+domainTiers+" tiers, "+domainParticipants+" participants)");
        }
        catch (TicketAbortedException ex){
            throw ex;
        }
        catch (Exception ex){
            ex.printStackTrace();
            // Reported through the step logger so the caller sees it; nothing is thrown to the
            // caller.
            logger.error("Can't parse " + file.getName() + ": " + ex.getMessage());
        }

    }

    /**
     * Prefix that replaces BASE_URL_TOKEN in the written HTML, worked out in the constructor.
     */
    public String relativeBaseURL = "";

    public String getTranslatedAttribute(Element e,String attr){
        return getTranslatedAttribute(e,attr,"");
    }

    /**
     * Tries attr_<lang> first, then attr, then def, skipping empty values; with lang fi and
     * title_fi="" the plain title is used.
     */
    public String getTranslatedAttribute(Element e,String attr,String def){
        if(e.hasAttribute(attr+"_"+lang) && !e.getAttribute(attr+"_"+lang).isEmpty()) return e.getAttribute(attr+"_"+lang);
        else if(e.hasAttribute(attr) && !e.getAttribute(attr).isEmpty()) return e.getAttribute(attr);
        return def;
    }

    /**
     * Resets learn_ and bag but not html, globalJS or tocList, so each call appends to what
     * earlier calls left.
     */
    public void build() throws TicketAbortedException{
        BlankAssetBuilder.build(atk);
        learn_.clear();
        bag.clear();
        if(xml == null){
            parse();
            log.warn("had to parse() because xml was null");
        }
        try {
            // Only JS elements whose parent is the root element count as global; nested ones are
            // left to their parts.
            NodeList list = xml.getDocumentElement().getElementsByTagName("JS");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                if(e.getParentNode() == xml.getDocumentElement()){
                    String content = Utils.toPlainContent(e);
                    globalJS += content+"\n";
                    log.info("Found global JS (`"+content.split("\n").length+" lines`)");
                }
            }
            html.append("<!DOCTYPE html>\n");
            if(lang.isEmpty() && xml.getDocumentElement().hasAttribute("lang")){
                lang = xml.getDocumentElement().getAttribute("lang");
            }

            html.append("<html lang=\"").append(lang).append("\">\n");
            html.append("<head><meta charset=\"utf-8\">");
            modHook("head");
            String docTitle = getTranslatedAttribute(xml.getDocumentElement(),"title");
            html.append("<title>").append(Utils.escapeHTML(docTitle)).append("</title>");
            tocList.name = docTitle;
            // Files in atk.path/include become dependencies: SVG files are only registered, CSS
            // files are linked and JS files loaded by script tags, all through BASE_URL_TOKEN.
            File includeDir = new File(atk.path+"/include");
            String relativeIncludeDir = BASE_URL_TOKEN+"include/";
            FileFilter filter = new WildcardFileFilter("*.svg", IOCase.INSENSITIVE);
            // listFiles returns null when the folder is missing or unreadable, so that kind is
            // skipped.
            File[] includeSVG = includeDir.listFiles(filter);
            if(includeSVG != null){
                for (File value : includeSVG) {
                    String name = value.getName();
                    dependencies.put("include/" + name, "include");
                    log.debug("FOUND DEPENDENCY " + name);
                }
            }
            filter = new WildcardFileFilter("*.css", IOCase.INSENSITIVE);
            File[] includeCSS = includeDir.listFiles(filter);
            if(includeCSS != null) {
                for (File f : includeCSS) {
                    String name = f.getName();
                    dependencies.put("include/" + name, "include");
                    html.append("<link href=\"").append(relativeIncludeDir).append(name).append("\" type=\"text/css\" rel=\"stylesheet\">");
                }
            }

            // Defines the legend and chart globals and adds Function.prototype.bind when the
            // browser lacks it.
            html.append("<script>var legend = {}; var chart = {};\nFunction.prototype.bind = Function.prototype.bind || function (thisp) {\n" +
                "    var fn = this;\n" +
                "    return function () {\n" +
                "        return fn.apply(thisp, arguments);\n" +
                "    };\n" +
                "};</script>");
            filter = new WildcardFileFilter("*.js", IOCase.INSENSITIVE);
            File[] includeJS = includeDir.listFiles(filter);
            if(includeJS != null) {
                for (File includeJ : includeJS) {
                    String name = includeJ.getName();
                    dependencies.put("include/" + name, "include");
                    html.append("<script src=\"").append(relativeIncludeDir).append(name).append("\"></script>");
                }
            }
            // HEADER text goes into the head as given, without escaping.
            list = xml.getElementsByTagName("HEADER");
            for (int i = 0; i < list.getLength(); i++) {
                html.append(((Element)list.item(i)).getTextContent().trim());
            }
            // Empty placeholders for injected CSS, the style helper script and injected JS, filled
            // once all sections are built.
            html.append("<style></style>");
            html.append("<script data-avaa-style></script>");
            html.append("<script></script>");
            // Value colours are put first and tier colours after, so a tier colour replaces a
            // value colour with the same id.
            JSONObject colors = new JSONObject();
            for(Map.Entry<String,String> c : this.style.valueEqualsMatch.colors.entrySet()){
                colors.put(c.getKey(),c.getValue());
            }
            for(Map.Entry<String,String> c : this.style.tierEqualsMatch.colors.entrySet()){
                colors.put(c.getKey(),c.getValue());
            }
            for(String css : style.css){
                html.append("<style>").append(css).append("</style>");
            }
            modHook("/head");
            html.append("</head>");
            modHook("body");
            html.append("<body>\n");
            // Without header and footer everything written so far is dropped, and the placeholder
            // filling at the end is skipped.
            if(!writeHeaderFooter) html = new StringBuilder();
            if(docTitle != null){
                String titleTag = "h"+headingLevel;
                html.append("<").append(titleTag).append(" id=\"").append(Utils.toSlug(docTitle)).append("\">");
                html.append("<span class=\"toc-id\">"+tocList.getCurrent(headingLevel)+"</span>");
                html.append(Utils.escapeHTML(docTitle)).append("</").append(titleTag).append(">\n");
            }
            // Every attribute of every GLOBAL element becomes a global setting; a later GLOBAL
            // replaces an earlier value for the same name.
            list = xml.getElementsByTagName("GLOBAL");
            for (int i = 0; i < list.getLength(); i++) {
                Element g = (Element)list.item(i);
                for(int ii=0;ii<g.getAttributes().getLength();ii++){
                    String k = g.getAttributes().item(ii).getNodeName();
                    String v = g.getAttributes().item(ii).getTextContent();
                    globals.put(k,v);
                    log.debug("GLOBAL " + k + " = " + v);
                }
            }
            // Only the presence of a TOC element matters; if there is one, a placeholder is
            // written that is filled after the sections.
            list = xml.getElementsByTagName("TOC");
            Element tocElement = null;
            for (int i = 0; i < list.getLength(); i++) {
                tocElement = (Element)list.item(i);
           }
            if(tocElement != null){
                html.append("<toc></toc>\n");
            }
            // Descendant search, so SECTION elements are built in document order wherever they
            // sit.
            list = xml.getElementsByTagName("SECTION");

            for (int i = 0; i < list.getLength(); i++) {
                buildSection((Element) list.item(i));
            }
            if(writeHeaderFooter){
                modHook("/body");
                html.append("</body></html>\n");
                if(tocElement != null) {
                    // The TOC goes right after "<toc>", five characters past the match; indexOf
                    // finds the first placeholder, which is the one written here before any
                    // section.
                    int pos = html.indexOf("<toc></toc>");
                    html.insert(pos + 5, renderTocList(tocList, 0));
                }
                if(cssToInject.size() > 0){
                    // The CSS is inserted after "<style>", seven characters in; each insertion
                    // searches again because earlier insertions move later positions.
                    int pos = html.indexOf("<style></style>");
                    StringBuilder style = new StringBuilder();
                    for(String c : cssToInject.values()){
                        if(c == null || c.isEmpty()) continue;
                        style.append(c).append("\n");
                    }
                    html.insert(pos + 7, style);
                }
                if(jsToInject.size() > 0){
                    // The JS goes after "<script>", eight characters in.
                    int pos = html.indexOf("<script></script>");
                    StringBuilder code = new StringBuilder();
                    for(String v : jsToInject.values()){
                        if(v == null || v.isEmpty()) continue;
                        code.append(v).append("\n");
                    }
                    html.insert(pos + 8, code);
                }
                // "<script data-avaa-style>" is 24 characters long, so the constants are inserted
                // just inside that tag.
                int pos = html.indexOf("<script data-avaa-style></script>");
                StringBuilder code = new StringBuilder();
                code.append("const CHART_COLORS = ").append(colors).append(";\n");
                // As with colours, tier labels replace value labels with the same id.
                JSONObject labels = new JSONObject();
                for(Map.Entry<String,String> c : this.style.valueEqualsMatch.labels.entrySet()){
                    labels.put(c.getKey(),c.getValue());
                }
                for(Map.Entry<String,String> c : this.style.tierEqualsMatch.labels.entrySet()){
                    labels.put(c.getKey(),c.getValue());
                }
                code.append("const AVAA_STYLE = ").append(this.style.getHelperScript()).append(";\n");
                code.append("const CHART_LABELS = ").append(labels).append(";\n");
                html.insert(pos + 24, code);
            }
            // BASE_URL_TOKEN is still in html at this point; _writeHTMLFile and streamZip each
            // strip it their own way.
            if(writeHTMLFile) _writeHTMLFile();
            log.info("Converting `"+basename+".html` finished in "+((System.currentTimeMillis() - _time)/1000.0)+"s");
        }
        catch (TicketAbortedException ex){
            throw ex;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds nested ordered lists depth first, each entry linking to the slug of its name,
     * matching the heading ids.
     */
    StringBuilder renderTocList(TocList t,int level){
        StringBuilder toc = new StringBuilder();
        toc.append("<ol>");
        for(TocList s : t.children){
            toc.append("<li>");
            toc.append("<a href=\"#").append(Utils.toSlug(s.name)).append("\">");
            toc.append(s.name).append("</a>");
            if(s.children.size() > 0){
                toc.append(renderTocList(s,level+1));
            }
            toc.append("</li>");
        }
        toc.append("</ol>");
        return toc;
    }

    /**
     * Writes <basename>.zip beside the source file; errors are printed and then nothing is added
     * to exportedContent.
     */
    public void buildZip(){
        try{
            File f = new File(abspath+basename+".zip");
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
            streamZip(zip);
            zip.close();
            exportedContent.add(0,new ExportedContent(f));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stores the page with BASE_URL_TOKEN removed, so its links are relative to the ZIP root where
     * dependencies sit under their own keys.
     */
    void streamZip(ZipOutputStream zip) throws IOException {
        try{
            log.info("Zipping " + basename + ".html");
            ZipEntry e = new ZipEntry(basename + ".html");
            zip.putNextEntry(e);
            String finalHTML = html.toString().replaceAll(DocConverter.BASE_URL_TOKEN, "");
            byte[] data = finalHTML.getBytes(StandardCharsets.UTF_8);
            zip.write(data, 0, data.length);
            zip.closeEntry();
            // Missing dependencies are only logged; a duplicate entry name raises ZipException on
            // putNextEntry and that dependency is skipped.
            for (String dep : dependencies.keySet()) {
                Path p = Paths.get(atk.path + "/" + dep);
                if (p.toFile().exists()) {
                    e = new ZipEntry(dep);
                    try {
                        zip.putNextEntry(e);
                    } catch (ZipException ex) {
                        continue;
                    }
                    data = Files.readAllBytes(p);
                    zip.write(data, 0, data.length);
                    zip.closeEntry();
                } else {
                    log.warn("WARNING the requested dependency to put in ZIP was not found: {}", p.toFile().getAbsolutePath());
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Converts <basename>.html beside the source file, which is where _writeHTMLFile writes
     * <id>.html, so build() with writeHTMLFile must run first.
     */
    public void buildPDF(){
        StepLogger logger = this.logger.addStep("PDF");
        File pdfFile = new File(abspath+basename+".pdf");
        File htmlFile = new File(abspath+basename+".html");
        try{
            // An old PDF is deleted first so the existence check later reflects this run only.
            if(pdfFile.exists()){
                logger.info("Deleting existing PDF file...");
                if(pdfFile.delete()){
                    logger.ok();
                }
                else{
                    logger.warn("Failed to delete the existing PDF file");
                }
            }
            logger.info("Making PDF...");
            // The first element of the command array is logged as the program used.
            String[] cmd = PDF.getCmd(this.atk,pdfFile,htmlFile);
            logger.info("Using "+cmd[0]);
            ScriptExecWrapper s = new ScriptExecWrapper(cmd);
            s.onError((s1)->{if(!s1.isEmpty()) logger.warn(s1);});
            s.onOutput((s1)->{if(!s1.isEmpty()) logger.info(s1);});
            int exitVal = s.run();
            // An exit status above zero counts as failure; otherwise the file must exist and be at
            // least 10 bytes before it is exported.
            if(exitVal > 0){
                logger.warn("Process cmd = "+Arrays.toString(cmd));
                logger.error("Exit status = " + exitVal);
            }
            else{
                Thread.sleep(500);
                if(!pdfFile.exists()){
                    logger.error("Failed to create PDF file");
                }
                else if(Utils.fileSize(pdfFile) < 10){
                    logger.error("Failed to build PDF file");
                }
                else{
                    exportedContent.add(0,new ExportedContent(pdfFile));
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            logger.error(ex.getMessage());
        }
    }

    /**
     * Both are read by build(); turning writeHeaderFooter off yields body content only.
     */
    public boolean writeHeaderFooter = true;
    public boolean writeHTMLFile = true;

    /**
     * Rewrites URLs of modified assets, swaps BASE_URL_TOKEN for relativeBaseURL and writes
     * <folder>/<id>.html in UTF-8; failures are printed only.
     */
    void _writeHTMLFile(){
        try {
            String finalHTML = html.toString();
            for(AnnotationFile af : allAssets.keySet()){
                for(ModifiableAsset ma : allAssets.get(af)){
                    if(ma.modifications == 0) continue;
                    log.info("Replacing modified asset {} with {}",ma.originalPath,ma.file.getName());
                    // Each asset changed at least once is copied into atk.path/assets, and URLs of
                    // its original path are pointed at that copy.
                    FileUtils.copyFile(ma.file,new File(atk.path+"/assets/"+ma.file.getName()));
                    finalHTML = StringUtils.replace(finalHTML, BASE_URL_TOKEN+ma.originalPath, BASE_URL_TOKEN+"assets/"+ma.file.getName());
                }
            }
            // With relativeBaseURL "../", "___AVAATK_BASE_URL___include/x.css" becomes
            // "../include/x.css".
            finalHTML = finalHTML.replaceAll(BASE_URL_TOKEN,relativeBaseURL);
            FileUtils.writeStringToFile(new File(folder+"/"+id+".html"),finalHTML, StandardCharsets.UTF_8);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void writeArtifact(String ext,String content){
        // Written beside the document as <id>.<ext>, overwriting any earlier file. A failure is
        // only printed, and no artifact is logged as written.
        String fname = id+"."+ext;
        try{
            FileUtils.writeStringToFile(new File(folder+"/"+ fname),content,StandardCharsets.UTF_8);
        }
        catch (Exception e){
            e.printStackTrace();
            return;
        }
        log.info("Wrote artifact "+fname);
    }

    /**
     * Runs once per SECTION: resets section state, writes the wrapper and title, then builds the
     * children.
     */
    void buildSection(Element section) throws TicketAbortedException{
        shouldAbort();
        // Locals and section assets belong to one section, so they are cleared before its children
        // run.
        locals.clear();
        sectionAssets.clear();
        pipe.enterSection(section);
        html.append("<section");
        if(section.hasAttribute("class")){
            html.append(" class=\"").append(section.getAttribute("class")).append("\"");
        }
        html.append(">");
        String title = getTranslatedAttribute(section,"title");
        // An empty title adds no heading and no TOC entry.
        if(!title.isEmpty()){
            tocList.add(title);
            String titleTag = "h"+(headingLevel+1);
            html.append("<").append(titleTag).append(" id=\"").append(Utils.toSlug(title)).append("\">");
            html.append("<span class=\"toc-id\">"+tocList.getCurrent(headingLevel)+"</span>");
            html.append(Utils.escapeHTML(title)).append("</").append(titleTag).append(">");
        }
        try {
            buildNodeList(section.getChildNodes());
        }
        catch (ProcFailedException ex){
            pipe.clearAfterFailure();
            log.warn("a processor failed to execute and the whole section was aborted");
        }
        html.append("</section>");
    }

    /**
     * Adds the heading under the most recent top-level TOC entry, one level below section titles,
     * and returns the new entry.
     */
    public TocList addSectionHeading(String title){
        TocList tc = tocList.lastChild().add(title);
        html.append("<").append("h"+(headingLevel+2)).append(" id=\"").append(Utils.toSlug(title)).append("\">");
        html.append("<span class=\"toc-id\">"+tocList.getCurrent(headingLevel)+"</span>");
        html.append(Utils.escapeHTML(title)).append("</").append("h"+(headingLevel+2)).append(">");
        return tc;
    }

    /**
     * Builds element children in order, skipping text and comments; IFTAGS parts call back into it
     * for their children.
     */
    public void buildNodeList(NodeList list) throws ProcFailedException,TicketAbortedException{
        for(int i=0;i<list.getLength();i++){
            if(list.item(i).getNodeType() == Node.ELEMENT_NODE){
                Element e = (Element)list.item(i);
                if(progressTracker.getHandlerBlock() != null){
                    progressTracker.handleBlock(e);
                }
                try{
                    buildPart(e);
                }
                catch(TicketAbortedException ex){
                    throw ex;
                }
                catch(ProcFailedException ex){
                    // Every remaining element sibling gets a proc-abort-error learn entry before
                    // the failure is passed up.
                    for(int j=i+1;j<list.getLength();j++){
                        if(list.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            addLearn(list.item(j), new LearnError("proc-abort-error", "", "aborted because of previous pipeline processor error"));
                        }
                    }
                    throw ex;
                }
            }
        }
    }

    /**
     * Runs the script registered for the tag with the element, its attributes and plain content
     * bound, and appends a non-null result to html.
     */
    void buildTag(Element e,String tag){
        log.debug("building tag: "+tag);
        String ref = Utils.getTreeRef(e);
        String script = atk.jsTAG.get(tag).content;
        Map<String,String> attr = Utils.getElementAttributes(e);
        ScriptLogger logger = new ScriptLogger("tag."+tag);
        Object result;
        ScriptContext context = null;
        try{
            context = new ScriptContext();
            context.set("log", logger)
                        .set("api",api)
                        .set("context", this.getClass().getSimpleName())
                        .set("variables",variables)
                        .set("element",e)
                        .set("content", Utils.toPlainContent(e))
                        .set("attr",attr);
            // The tag script must define tag.<name>; the snippet throws when it does not and calls
            // its build function only when one exists.
            String code = "var V = tag."+tag+"; if(!V) throw 'This tag is not defined: " + tag + "'; if(V.build) V.build.apply(V,[element, attr, content]);";
            result = context.run("var tag = {};"+script+"\n" +code, "tag-" + tag);
            // Recorded before the result is appended, so a failure in the append finds the ref
            // already set and only attaches the logs.
            addLearn(ref, new LearnItem(logger));
            if(result != null){
                html.append((String)result);
            }
        }
        catch(Exception ex){
            log.error(ex.getMessage());
            // An earlier learn entry for the same element is kept and only gets this logger.
            if(!learn_.containsKey(ref)){
                learn_.put(ref,new LearnError(ex,logger));
            }
            else{
                learn_.get(ref).logs = logger;
                log.warn("A LEARN REF WAS ALREADY SET: "+ref);
            }
            return;
        }
        catch(Throwable ex){
            log.warn("Got Throwable?");
            log.warn(ex.getMessage());
            ex.printStackTrace();
            return;
        }
        finally {
            if(context != null){
                context.destroy();
            }
        }
    }

    /**
     * Dispatches one element: IFTAGS and LOOP first, then partTypes, then script tags; anything
     * else is logged as unhandled.
     */
    void buildPart(Element e) throws ProcFailedException,TicketAbortedException{
        shouldAbort();
        String type = e.getTagName().toUpperCase();
        // Children of IFTAGS are built only when the condition is true.
        if("IFTAGS".equals(type)){
            if(IF.evaluate(this, e).isTrue){
                buildNodeList(e.getChildNodes());
            }
            else{
                log.debug("condition evaluated to false");
            }
            return;
        }
        else if("LOOP".equals(type)){
            Object r = LOOP.evaluate(this, e);
            if(r == null){
                log.debug("condition evaluated to false");
            }
            return;
        }
        // Names not in partTypes are looked up in lower case among script tags, so <Note> and
        // <NOTE> both use the "note" script.
        Class<?> c = partTypes.get(type);
        if(c == null){
            if(this.atk.jsTAG.containsKey(type.toLowerCase())){
                buildTag(e,type.toLowerCase());
                return;
            }
            log.warn("unhandled part type: "+type);
            return;
        }
        log.debug("building part: "+type);
        try{
            // The tag is created before the disabled check, so a disabled PROC is still
            // constructed but not processed.
            TAG tag = (TAG)c.getConstructor(DocConverter.class,Element.class).newInstance(this,e);
            // Only the exact value "true" disables a processor.
            if(tag instanceof PROC && e.hasAttribute("disabled") && "true".equals(e.getAttribute("disabled"))){
                log.debug("Skipping processor {} because it is disabled.", e.getAttribute("type"));
                return;
            }
            if(tag.renderable){
                // The wrapper class is the type in lower case with underscores turned to hyphens,
                // so CHART gives "part part-chart".
                html.append("<div class=\"part part-"+(type.toLowerCase().replaceAll("_","-"))+"\">");
            }
            tag.process();
            if(tag.renderable){
                html.append("</div>");
            }
            // A failed PROC becomes ProcFailedException so buildNodeList marks the remaining
            // siblings and buildSection stops the section.
            if(tag instanceof PROC && ((PROC)tag).failed){
                throw new ProcFailedException();
            }
        }
        catch(ProcFailedException ex){
            throw ex;
        }
        catch(TicketAbortedException ex){
            throw ex;
        }
        catch(Exception ex){
            log.error("failed building part: "+type);
            ex.printStackTrace();
        }
    }

    /**
     * One entry per learn ref, as each item's own JSON.
     */
    public JSONObject learnToJSON(){
        JSONObject o = new JSONObject();
        for(Map.Entry<String, LearnItem> me : learn_.entrySet()){
            o.put(me.getKey(), me.getValue().toJSON());
        }
        return o;
    }

    /**
     * Appended at the end, after any ZIP or PDF placed at the front.
     */
    public ExportedContent addExport(File file){
        ExportedContent ec = new ExportedContent(file);
        exportedContent.add(ec);
        return ec;
    }

}

/*
 * Imports another document in the constructor. The `path` attribute is resolved against rootDir,
 * or against abspath when rootDir is empty; targets outside that base or not on disk become
 * LearnErrors. The file is converted by a separate DocConverter without writing a file or header
 * and footer. That converter shares the dependencies, script and CSS maps and ticket but gets a
 * copy of the globals. Its style is merged back and its HTML appended in place, and process() does
 * nothing.
 */
package org.mitatec.tags;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.mitatec.DocConverter;
import org.mitatec.learn.LearnError;
import org.mitatec.learn.LearnItem;
import org.mitatec.script.ScriptLogger;
import org.mitatec.script.TicketAbortedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DOCIMPORT extends TAG {
    static final Logger log = LoggerFactory.getLogger(DOCIMPORT.class);
    public DOCIMPORT(DocConverter doc, Element element) {
        super(doc, element);
        String path = element.getAttribute("path");
        String baseDir = doc.abspath;
        if (!doc.rootDir.isEmpty()) {
            baseDir = doc.rootDir;
        }
        // `path` may contain `..` segments, so containment is checked on canonical paths rather
        // than on the string.
        File file = new File(baseDir + "/" + path);
        if (!isInside(new File(baseDir), file)) {
            log.error("Can't import document outside of its base directory: " + file.getAbsolutePath());
            doc.addLearn(element, new LearnError("docIMPORT", "arg", "can't find file"));
            return;
        }
        if (!file.exists()) {
            log.error("Can't import document not found: " + file.getAbsolutePath());
            doc.addLearn(element, new LearnError("docIMPORT", "arg", "can't find file"));
            return;
        }

        DocConverter tmp = new DocConverter(doc.atk, file);
        tmp.ticket = doc.ticket;
        //fake a subdoc conversion
        tmp.writeHTMLFile = false;
        tmp.writeHeaderFooter = false;
        // Imported headings start two levels below the importing document's current level.
        tmp.headingLevel = doc.headingLevel+2;
        tmp.dependencies = doc.dependencies;
        tmp.jsToInject = doc.jsToInject;
        tmp.cssToInject = doc.cssToInject;
        // Copying the globals keeps the import's changes out of the parent, while the shared maps
        // let its scripts and CSS land in the parent's output.
        tmp.globals = new HashMap<String, String>(doc.globals);
        // The imported headings go under the last heading, or under the TOC itself before any heading.
        tmp.tocList = (doc.tocList.children.isEmpty() ? doc.tocList : doc.tocList.lastChild()).add("???");

        try {
            tmp.build();
            tmp.parse();
        } catch(TicketAbortedException e) {
            // Abort is rethrown to stop the whole conversion; any other failure becomes a
            // LearnError and none of the imported HTML is appended.
            throw e;
        } catch(Exception ex) {
            ex.printStackTrace();
            doc.addLearn(element, new LearnError("docIMPORT", "arg", ex.getMessage()));
            return;
        }
        log.info(tmp.style.toJSON().toString());
        //now we put imported doc discoveries back into our converter
        doc.style.inherit(tmp.style);
        doc.html.append(tmp.html);
        //now we add an item the our learn list to keep track of the things
        LearnItem info = new LearnItem("DOC");
        info.logs = new ScriptLogger("doc-import");
        doc.addLearn(element, info);
    }

    /**
     * Resolves both paths canonically and accepts the base itself or anything under it; an
     * IOException counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String b = base.getCanonicalPath();
            String f = file.getCanonicalPath();
            // The separator stops a sibling prefix from matching, e.g. base /docs with /docs2/a
            // gives false because "/docs2/a" does not start with "/docs/".
            return f.equals(b) || f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * All work happens in the constructor.
     */
    @Override
    public void process() {

    }
}

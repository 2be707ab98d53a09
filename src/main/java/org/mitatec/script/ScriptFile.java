/*
 * Reads a script's text as UTF-8 when constructed and builds its ScriptDoc from the loaded object.
 * getDependencies then looks up each dependency name listed in that doc in a dependencies folder
 * next to the script, and returns the contents of those it can read, keyed by name.
 */
package org.mitatec.script;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mitatec.script.doc.ScriptDoc;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptFile
{
    private static final Logger log = LoggerFactory.getLogger(ScriptFile.class );
    public String content;
    public String name;
    public ScriptDoc documentation;
    public File file;
    public ScriptFile( File f, String name ) throws IOException {
        this.file = f;
        this.name = name;
        this.content = Utils.readFile( f.getAbsolutePath(), Charsets.UTF_8 );
        // Runs last, so the ScriptDoc receives an object whose file, name and content are already
        // set.
        this.documentation = new ScriptDoc( this );
    }

    boolean hasDependencies() {
        return !documentation.dependencies.isEmpty();
    }

    public Map<String, String> getDependencies() {
        Map<String, String> deps = new LinkedHashMap<>();
        for( String dep: documentation.dependencies ) {
            // Example: a script at scripts/a.js that declares x.js resolves to
            // scripts/dependencies/x.js. Missing or unreadable entries are logged and left out, so
            // the result can hold fewer entries than were declared, in declaration order.
            File f = new File( file.getParent()+"/dependencies/"+ dep );
            if( !f.exists() ) {
                log.error("Can't load dependency `"+dep+"` for script file `"+name+"`");
                continue;
            }
            log.debug("Loading dep "+f.getAbsolutePath());
            try {
                String content = Utils.readFile( f.getAbsolutePath(), Charsets.UTF_8 );
                deps.put( dep, content );
            } catch( Exception ex ) {
                log.error("Can't read dependency `"+dep+"`");
                ex.printStackTrace();
            }
        }
        return deps;
    }
}

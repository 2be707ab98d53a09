/*
 * Collects a script's error, warning and info messages in public lists, forwards each one to an
 * SLF4J logger, and serializes the collected lists to JSON. Debug messages are only forwarded and
 * never collected. Reports are stored but left out of toJSON.
 */
package org.mitatec.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptLogger {
    public String id;
    private Logger logger;
    public List<String> errors = new ArrayList<>();
    public List<String> warnings = new ArrayList<>();
    public List<String> infos = new ArrayList<>();
    public List<Map<String, Object>> reports = new ArrayList<>();
    protected @Nullable String source;

    public ScriptLogger(String id) {
        this.id=id;
        this.logger = LoggerFactory.getLogger(id);
    }

    public ScriptLogger(String id, @Nullable String source) {
        this.id=id;
        this.source = source;
        // The SLF4J logger is named after the source when one is given, otherwise after the id, so
        // a null source behaves like the one-argument constructor.
        this.logger = LoggerFactory.getLogger(source!=null?source:id);
    }

    public void report(Map<String, Object> o) {
        reports.add(o);
    }
    public void error(String message) {
        errors.add( message );
        logger.error( message );
    }

    public void warn(String message) {
        warnings.add( message );
        logger.warn( message );
    }
    public void debug(String message) {
        logger.debug( message );
    }
    public void info(String message) {
        infos.add( message );
        logger.info( message );
    }
    /**
     * Only non-empty lists are written, so a logger holding a single warning yields just the id
     * and warnings keys.
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put( "id", id );
        if( !warnings.isEmpty() ) o.put( "warnings", warnings );
        if( !errors.isEmpty() ) o.put( "errors", errors );
        if( !infos.isEmpty() ) o.put( "infos", infos );
        return o;
    }

    public @Nullable String getSource() {
        return source;
    }
}

/*
 * Builds a tree of step loggers that record timestamped log items, child steps and process
 * monitors, and serializes the whole tree as nested JSON. Every change calls bubble, which walks
 * parent links up to the root; the root's onChange then passes the root to the changed callback so
 * a listener can re-serialize the tree. State calls such as work, ok, replace and append act on
 * the newest item, so a log item must already exist before they are called. File copies larger
 * than 5 MiB also bubble once a second.
 */
package org.mitatec.script;

import java.io.File;
import java.io.IOException;
import java.nio.channels.AsynchronousFileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.mitatec.model.MediaFile;
import org.mitatec.util.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NullMarked
public class StepLogger extends ScriptLogger {

    protected static Logger log = LoggerFactory.getLogger( StepLogger.class );
    /**
     * Set by addStep on each child; a null parent marks the root, the only logger whose onChange
     * is reached through bubble.
     */
    public @Nullable StepLogger parent;
    public @Nullable Consumer<StepLogger> changed;


    private String getParentSource() {
        return null;
    }
    public StepLogger(String id) {
        super( id );
    }
    public StepLogger(String id, String source) {
        super( id, source );
    }

    /**
     * onChange is synchronized, but Java monitors are re-entrant, so a callback that triggers
     * another change on the same thread would recurse; this flag makes that nested notification be
     * dropped with a warning instead.
     */
    AtomicBoolean bubbling = new AtomicBoolean( false );

    synchronized void onChange() {
        if( bubbling.get() ) {
            log.warn( "BUBBLING IN PROCESS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
            return;
        }
        if( changed != null ) {
            bubbling.set( true );
            try {
                changed.accept( this );
            } finally {
                bubbling.set( false );
            }
        }
    }



    private final List<LogPileItem> pile=Collections.synchronizedList(new ArrayList<>());
    private final List<StepLogger> steps=Collections.synchronizedList(new ArrayList<>());
    private final List<ExecMonitor> monitors=Collections.synchronizedList(new ArrayList<>());
    private Timer timer;


    public StepLogger addStep(PipeDomainFile pdf) {
        return addStep(pdf.id);
    }
    public StepLogger addStep(String name) {
        final HashMap<String, Object> o = new HashMap<>();
        o.put("name", name);
        return addStep(o);
    }
    /**
     * The name comes from the map key name, turned into text by concatenation, and is an empty
     * string when that key is absent. The child shares this logger's source, and no bubble happens
     * until something is logged to the child.
     */
    public  StepLogger addStep(Map<String, Object> step) {
        String name = "";
        if( step.containsKey( "name" ) )
            name = ""+step.get( "name" );
        StepLogger s = new StepLogger( name, source );
        s.parent = this;
        steps.add( s );
        return s;
    }
    public void copyFile( File source, File target ) {
        copyFile( source, target, "" );
    }
    public void copyFile( File source, File target, String label ) {
        long size = Utils.fileSize(source);
        // The timer runs only for sources over 5 * 1024 * 1024 = 5,242,880 bytes. Each tick
        // bubbles, and a file item reads its target's current size when serialized, so listeners
        // see the copy grow.
        boolean useMonitoring = size>5*1024*1024;
        // The file item is added first and marked work. On success ok marks it; on failure an
        // error item is added, which clears the work state of the file item.
        file(label, target);
        work();
        if( useMonitoring )
            startUpdateTimer();
        try {
            FileUtils.copyFile( source, target );
            ok();
        } catch( Exception ex ) {
            ex.printStackTrace();
            error( ex.getMessage() );
        } finally {
            if( useMonitoring )
                stopUpdateTimer();
        }
    }
    public void moveFile( File source, File target ) {
        moveFile( source, target, "" );
    }
    public void moveFile( File source, File target, String label ) {
        file(label, target);
        work();
        try {
            FileUtils.moveFile( source, target );
            ok();
        } catch( Exception ex ) {
            ex.printStackTrace();
            error( ex.getMessage() );
        }
    }
    public void file( File f ) {
        file( f, "" );
    }
    public void file( PipeMediaFile mf, String message ) {
        file(mf.mediaFile, message);
    }
    public void file( String message, PipeMediaFile mf ) {
        file(mf.mediaFile, message);
    }
    public void file( PipeMediaFile mf ) {
        file(mf.mediaFile);
    }
    public void file( MediaFile mf ) {
        file( mf, "" );
    }
    public void file( String path ) {
        file( path, "" );
    }
    public void file( MediaFile mf, String message ) {
        file( mf.path, message );
    }
    public void file( File f, String message ) {
        file( f.getAbsolutePath(), message );
    }
    public void file( String message, MediaFile mf ) {
        file( mf.path, message );
    }
    public void file( String message, File f ) {
        file( f.getAbsolutePath(), message );
    }
    public void file( String path, String message ) {
        path = FilenameUtils.separatorsToUnix( path );
        // Added without bubbling so the path is stored in meta before listeners are notified.
        // super.info is the ScriptLogger version, so message plus path goes into infos without
        // adding a second pile item.
        LogPileItem i = add( "file", message, false );
        i.meta = path;
        bubble();
        super.info(message+path);
    }

    public void startUpdateTimer() {
        // Any running timer is cancelled first, so repeated starts never leave two timers ticking;
        // the first tick comes after one second, then one every second.
        if(timer!=null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate( new TimerTask() {
            @Override
            public void run() {
                bubble();
            }
        }, 1000, 1000 );
    }
    public void stopUpdateTimer() {
        if(timer!=null) timer.cancel();
        timer = null;
    }
    class ExecMonitor {
        boolean dead = false;
        ScriptExecWrapper wrapper;
        public ExecMonitor(ScriptExecWrapper w) {
            this.wrapper = w;
            // The wrapper's exit callback sets dead, which shows up the next time this monitor is
            // serialized.
            w.onExit = x->dead=true;
        }

        public JSONObject toJSON() {
            return new JSONObject()
                    .put( "dead", dead )
                    .put( "cpu", wrapper.cpuLoad)
                    .put( "commands", wrapper.commands)
                    .put( "id", wrapper.id );
        }
    }
    public void monitor(ScriptExecWrapper w) {
        monitors.add( new ExecMonitor( w ) );
        w.onCPU = d-> {
        };
        bubble();
    }

    class LogPileItem {

        String type, message, state, meta;
        Long timestamp;
        public LogPileItem(String type, String message) {
            this.type=type;
            this.message=message;
            this.meta="";
            this.state="";
            this.timestamp=new Date().getTime();
        }
        public JSONObject toJSON() {
            JSONObject o = new JSONObject()
                    .put("type",type)
                    .put("msg",message)
                    .put("t",timestamp);
            if( !state.isEmpty()) o.put("state", state);
            if( !meta.isEmpty()) o.put("meta", meta);
            // For file items the size is read from disk at serialization time, or is -1 when the
            // path does not exist, so the same item reports a growing size during a copy. An I/O
            // failure is rethrown unchecked.
            if( "file".equals( type ) ) {
                try {
                    File f = new File(meta);
                    if ( !f.exists() ) o.put("size", -1);
                    else {
                        AsynchronousFileChannel afc = AsynchronousFileChannel.open( f.toPath() );
                        o.put("size", afc.size() );
                        afc.close();
                    }
                } catch( IOException e ) {
                    throw new RuntimeException(e);
                }
            }
            return o;
        }
    }
    public void replace(String message) {
        // Locking on this keeps edits to the newest item in step with add.
        synchronized( this ) {
            getLast().message = message;
        }
        bubble();
    }
    public void append(String message) {
        synchronized( this ) {
            final LogPileItem last = getLast();
            last.message += message;
        }
        bubble();
    }
    LogPileItem getLast() {
        // Precondition: the pile is non-empty; otherwise get(-1) throws IndexOutOfBoundsException.
        return pile.get( pile.size()-1);
    }
    public void ok() {
        synchronized( this ) {
            getLast().state = "ok";
        }
        bubble();
    }
    public void work() {
        synchronized( this ) {
            getLast().state = "work";
        }
        bubble();
    }
    LogPileItem add(String type, String message) {
        return add(type, message, true);
    }
    LogPileItem add(String type, String message, Boolean shouldBubble) {
        final LogPileItem i;
        synchronized( this ) {
            // A new item ends any work state left on the previous item, so a step that never
            // called ok shows an empty state instead of work.
            if( !pile.isEmpty() && "work".equals(getLast().state) )
                getLast().state="";
            i=new LogPileItem( type, message );
            pile.add( i );
        }
        if( shouldBubble )
            bubble();
        return i;
    }
    @Override
    public void report(Map<String, Object> o) {
        super.report( o );
        bubble();
    }
    @Override
    public void error(String message) {
        super.error( message );
        add("error", message);
    }
    @Override
    public void warn(String message) {
        super.warn( message );
        add("warn", message);
    }
    @Override
    public void debug(String message) {
        super.debug( message );
        add("debug", message);
    }
    @Override
    public void info(String message) {
        super.info(message);
        add("info", message);
    }
    /**
     * Recurses up parent links, so each change anywhere in the tree leads to a single onChange
     * call, on the root.
     */
    void bubble() {
        if(parent!=null)
            parent.bubble();
        else
            onChange();
    }
    @Override
    public JSONObject toJSON() {
        final JSONObject o = new JSONObject();
        o.put( "id", id );
        if( !steps.isEmpty() ) {
            final JSONArray a = new JSONArray();
            o.put( "steps", a );
            // Iterating a synchronizedList needs a manual lock on the list itself, which each loop
            // takes; child steps serialize recursively while the steps lock is held.
            synchronized( steps ) {
                for( StepLogger s: steps )
                    a.put( s.toJSON() );
            }
        }
        if( !pile.isEmpty() ) {
            final JSONArray a = new JSONArray();
            o.put( "logs", a );
            synchronized( pile ) {
                for( LogPileItem i: pile )
                    a.put( i.toJSON() );
            }
        }
        if( !monitors.isEmpty() ) {
            final JSONArray a = new JSONArray();
            o.put( "monitors", a );
            synchronized( monitors) {
                for( ExecMonitor i: monitors )
                    a.put( i.toJSON() );
            }
        }
        return o;
    }
}

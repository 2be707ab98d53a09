/*
 * Runs a document conversion in the background and streams its progress to the client. call
 * validates the request, in server mode writes the posted content into a new per-request folder,
 * creates a ticket and returns its id at once, while doCall runs on the convert executor. doCall
 * first makes an estimation pass in test and estimate mode, unless the settings already ask for
 * test mode, then runs the real pass and rates its progress against the estimate. The result, with
 * domain summary, tier counts, logs and exported files, is sent as one "ticket" message.
 */
package org.mitatec.server.callables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.mitatec.DocConverter;
import org.mitatec.corpus.ServerCorpusDocument;
import org.mitatec.model.Annotation;
import org.mitatec.model.AnnotationFile;
import org.mitatec.model.MediaDetails;
import org.mitatec.model.MediaFile;
import org.mitatec.script.TicketAbortedException;
import org.mitatec.server.Client;
import org.mitatec.server.Ticket;
import org.mitatec.util.ExportedContent;
import org.mitatec.util.ProgressTracker;
import org.mitatec.util.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class CallConvert extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallConvert.class);

    @Override
    public JSONObject call(Client c, JSONObject o) {

        if(!o.has("file"))
            return err("missing `file`");

        String filePath = o.getString("file");


        // MDC values are thread-local, so they travel inside the request and doCall restores them
        // on the executor thread.
        o.put("MDC-context", MDC.get("context")); // put the original context inside the message
        o.put("MDC-user", MDC.get("user")); // put the user inside the message

        // A path starting with "@" names a server corpus document, with the rest as its id; this
        // mode needs a logged-in user and the document content in the request.
        if(filePath.startsWith("@")){ // server convert
            try {
                if(c.user == null)
                    return err("must be logged-in to access server convert");

                if(!o.has("content"))
                    return err("missing `content` required when using server mode");

                ServerCorpusDocument scd = ServerCorpusDocument.get(filePath.substring(1));


                // For a 13-digit millisecond count this keeps the last six digits, so the value
                // repeats about every 1000 seconds.
                String t = ("" + new Date().getTime()).substring(7);

                String base = scd.file.getParent();

                if(atk.conf.serverOutputDir != null)
                    base = atk.conf.serverOutputDir.getAbsolutePath();

                // Example: uid u1, t 123456, ticket value 7 and file talk.xml give
                // "@u1_123456_7/talk.xml", a fresh folder for each request.
                String key = "@" + scd.uid + "_" + t + "_"+Ticket.__ticket.get()+"/" +scd.file.getName();
                File ufile = new File(base + "/" + key);

                // writeStringToFile creates the missing parent folders of ufile.
                FileUtils.writeStringToFile(ufile, o.getString("content"), StandardCharsets.UTF_8);

                // @key, @file and @root are read later by doCall to find the written copy, its
                // root folder and the result URLs.
                o.put("@key", key);

                o.put("@file", FilenameUtils.separatorsToUnix(ufile.getAbsolutePath()));
                o.put("@root", scd.file.getParent());

                log.info("Created {}", ufile.getAbsolutePath());

            }catch(Exception ex){
                ex.printStackTrace();
                return err(ex.getMessage());
            }
        }else{
            File f = new File(filePath);
            if(!f.exists())
                return err("file not found: "+f.getName());

        }

        // The ticket is created before scheduling so its id can be returned now; doCall reports
        // everything else through the ticket and the socket.
        Ticket t = Ticket.create(c);


        Runnable r = () -> {
            doCall(c, o, t);
        };

        Client.CONVERT_EXECUTOR.execute(r);

        return reply(t.id);
    }

    public void doCall(Client c, JSONObject o, Ticket ticket){

        MDC.put("context", o.optString("MDC-context", "?"));
        MDC.put("user", o.optString("MDC-user", "?"));


        // In server mode @file, the copy written by call, replaces the "@..." path, which is not a
        // real file.
        File f = new File(o.getString("file"));
        if(o.has("@file")) // file is redefined when using server
            f = new File(o.getString("@file"));

        if(atk.args.dev)
            atk.reloadScripts();

        log.info("CONVERTING "+f.getAbsolutePath());

        JSONObject settings = o.has("settings") ? o.getJSONObject("settings") : new JSONObject();

        // Test mode is on only when the setting is the exact string "true".
        boolean isTest = settings.has(Annotation.TEST_MODE) && settings.optString(Annotation.TEST_MODE).equals("true");

        ProgressTracker estimatedProgress = null;

        // The estimation pass parses and builds a separate converter in test and estimate mode;
        // its tracker later serves as the reference for the real pass's progress.
        if(!isTest){
            try{
                DocConverter estimation = new DocConverter(atk, f);
                estimation.ticket = ticket;
                if(o.has("@root"))
                    estimation.rootDir = o.getString("@root");
                estimation.progressTracker.setHandlerDomainStep(sl->{
                    ticket.sendThrottled("domain-step-"+sl.id, new JSONObject()
                            .put("_", "domain-progress")
                            .put("file", o.getString("file"))
                            .put("logger", sl.toJSON())
                    );
                });
                estimation.progressTracker.setHandlerCorpus(tracker->{
                    ticket.sendThrottled("corpus-progress", new JSONObject()
                            .put("_", "corpus-progress")
                            .put("file", o.getString("file"))
                            .put("ticket", ticket.id)
                            .put("corpus", "foo")
                    );
                });
                estimation.progressTracker.setHandlerBlock(blockElement -> {
                    ticket.sendThrottled("estimate-progress", new JSONObject()
                            .put("_", "estimate-progress")
                            .put("file", o.getString("file"))
                            .put("ticket", ticket.id)
                            .put("block", Utils.getTreeRef(blockElement))
                    );
                });

                // put custom settings into the document globals
                for (String k : settings.keySet())
                    estimation.globals.put(k, settings.optString(k));

                estimation.globals.put(Annotation.TEST_MODE, "true");
                estimation.globals.put(Annotation.ESTIMATE_MODE, "true");

                estimation.parse(); // reads annotation files
                estimation.build(); // processes them

                // Pending throttled messages from the estimation are dropped before the real pass
                // starts sending its own.
                ticket.cancelThrottled();

                estimatedProgress = estimation.progressTracker;
            }catch(TicketAbortedException ex){
                ticket.sendError(ex);
                return;
            }catch(Exception ex){
                log.warn("Ooops....");
                ex.printStackTrace();
            }catch(Throwable tt){
                log.warn("Ooops THROWABLE....");
                tt.printStackTrace();
            }
        }

        DocConverter doc = new DocConverter(atk, f);
        doc.ticket = ticket;

        if(o.has("@root"))
            doc.rootDir = o.getString("@root");

        // A "lang" in the request wins; otherwise the --lang argument is used if set; otherwise
        // the converter keeps its default.
        final String lang = o.optString("lang", "");
        if(!lang.isEmpty()){
            log.info("Using custom lang: {}", lang);
            doc.setLang(lang);
        }else{
            // if not properly defined, use the args one
            if(!atk.args.lang.isEmpty()){
                log.info("Using lang from --lang arg: {}", atk.args.lang);
                doc.setLang(atk.args.lang);
            }
        }

        doc.progressTracker.setHandlerCorpus(tracker->{
            ticket.sendThrottled("corpus-progress", new JSONObject()
                    .put("_", "corpus-progress")
                    .put("file", o.getString("file"))
                    .put("ticket", ticket.id)
                    .put("corpus", "foo")
            );
        });

        doc.progressTracker.setHandlerDomainStep(stepLogger -> {
            ticket.sendThrottled("domain-step-" + stepLogger.id, new JSONObject()
                    .put("_", "domain-progress")
                    .put("file", o.getString("file"))
                    .put("logger", stepLogger.toJSON())
            );
        });

        // When a new processor step reports, pending learn and older proc-step messages are sent
        // at once and removed, so they are not overtaken by the new step.
        doc.progressTracker.setHandlerProcessorStep(stepLogger -> {

            /* trigger the sending of all other remaining learn and proc-step messages
            then set the proc-step to the new one */
            for(String k:ticket.throttled.keySet()){
                // Example: with new step id 3, keys "learn" and "proc-step-2" are sent now, while
                // "proc-step-3" stays throttled.
                if((k.startsWith("learn") || k.startsWith("proc-step-")) && !k.equals("proc-step-"+stepLogger.id)){
                    try{
                        c.socket.send(ticket.throttled.get(k));
                        ticket.throttled.remove(k);
                    }catch(Exception ex){
                    }
                }
            }


            JSONObject slj = stepLogger.toJSON();
            slj.put("source", stepLogger.getSource());

            ticket.sendThrottled("proc-step-" + stepLogger.id, new JSONObject()
                    .put("_", "processor-progress")
                    .put("file", o.getString("file"))
                    .put("proc", slj)
            );
        });

        doc.progressTracker.setHandlerBlock(blockElement -> {
            ticket.sendThrottled("learn-block-enter", new JSONObject()
                    .put("_", "learn-block-enter")
                    .put("file", o.getString("file"))
                    .put("block", Utils.getTreeRef(blockElement))
            );
        });

        doc.progressTracker.setHandlerLearn(learnItem -> {
            ticket.sendThrottled("learn", new JSONObject()
                    .put("_", "learn-progress")
                    .put("file", o.getString("file"))
                    .put("learn", doc.learnToJSON())
            );
        });

        // Progress events exist only outside test mode; each one computes progress against the
        // estimate on Client.EXECUTOR and sends it, ignoring send failures.
        if(!isTest){
            ProgressTracker estimatedTracker = (estimatedProgress == null) ? new ProgressTracker(doc) : estimatedProgress;
            doc.progressTracker.handlerProgress = progressTracker -> {
                Client.EXECUTOR.execute(() -> {

                    JSONObject jo = doc.progressTracker.getProgress(estimatedTracker);
                    jo.put("_", "progress"); // tell the client these are about a specific file's progress
                    jo.put("file", o.getString("file"));
                    try{
                        c.socket.send(jo.toString());
                    }catch(Exception ex){
                    }
                });

            };
        }


        // put custom settings into the document globals
        for (String k : settings.keySet())
            doc.globals.put(k, settings.optString(k));


        // Only an abort stops the conversion here; it ends with an error sent through the ticket.
        try {
            doc.parse(); // reads annotation files
        }catch(TicketAbortedException ex){
            ticket.sendError(ex);
            return;
        }

        JSONObject r = new JSONObject();

        JSONObject domainFiles = new JSONObject();
        // Counts annotations per tier id over every domain file; annotations without a tier are
        // skipped.
        Map<String, Integer> tiers = new HashMap<>();

        ArrayList<String> domainOrder = new ArrayList<>();

        for(AnnotationFile af : doc.domain) {

            JSONObject d = new JSONObject();

            // domainOrder keeps the order of doc.domain, since domainFiles is keyed by domainKey.
            domainOrder.add(af.originalFile.getName());

            d.put("path", FilenameUtils.separatorsToUnix(af.originalFile.getAbsolutePath()));
            d.put("group", af.group);
            d.put("tags", af.tags);
            d.put("timeOffset", af.timeOffset);
            d.put("annotations", af.annotations.size());
            d.put("tiers", af.tiers.size());
            d.put("participants", af.participants.size());

            JSONArray medias = new JSONArray();
            d.put("medias", medias);
            d.put("corpus", af.corpus != null ? af.corpus : "");

            d.put("domainKey", af.domainKey);

            for(MediaFile mf : af.mediaFiles){
                JSONObject media = new JSONObject()
                        .put("name", mf.name)
                        .put("path", mf.path);

                // A missing or unprobeable media file becomes an "error" entry instead of failing
                // the conversion.
                if(mf.file.exists()){

                    // report probing failures as an error entry instead of failing the conversion
                    try{
                        MediaDetails md = mf.getDetails();
                        media.put("details", md.toJSON());
                    }catch(Exception ex){
                        media.put("error", "can't probe "+mf.file.getAbsolutePath());
                    }
                }else{
                    media.put("error", "can't find "+mf.file.getAbsolutePath());
                }

                // timeOrigin is sent only when it is non-zero.
                if(mf.timeOrigin != 0)
                    media.put("timeOrigin", mf.timeOrigin);

                medias.put(media);
            }

            domainFiles.put( af.domainKey, d );

            for(Annotation a:af.annotations.values()){
                if(a.tier == null)
                    continue;

                String tid = a.tier.id;

                if(!tiers.containsKey(tid))
                    tiers.put(tid, 1);
                else
                    tiers.put(tid, tiers.get(tid)+1);

            }


        }


        r.put("domain", new JSONObject()
                .put("files", domainFiles)
                .put("order", domainOrder)
                .put("beginning", doc.corpus.beginning)
        );

        if(!doc.domainFilesError.isEmpty())
            r.getJSONObject("domain").put("errors", doc.domainFilesError);

        // Tier ids are inserted in alphabetical order.
        JSONObject sortedTiers = new JSONObject();
        List<String> sortedKeys=new ArrayList<String>(tiers.keySet());
        Collections.sort(sortedKeys);
        for(String k:sortedKeys){
            sortedTiers.put(k, tiers.get(k));
        }

        r.put("tiers", sortedTiers);


        try{
            doc.build(); // processes them
        }catch(TicketAbortedException e){
            ticket.sendError(e);
            return;
        }

        // An abort requested during build that did not throw is caught here, before any zip, pdf
        // or result is produced.
        if(ticket.abortRequested){
            ticket.sendError("aborted by user");
            return;
        }


        // optionally generates a ZIP
        if(o.optBoolean("zip", false)){
            // Pending messages are flushed before the learn-block-enter marker so the client sees
            // them in order; the zip and pdf steps can both run.
            ticket.flushAllThrottled(); // before using directly the socket, let's be sure we flush the throttled one
                                // but we must add a learn-block-enter
            ticket.sendThrottled("",new JSONObject()
                .put("_", "learn-block-enter")
                .put("file", o.getString("file"))
                .put("block", "#Making ZIP")
            );
            doc.buildZip();
        }
        if(o.optBoolean("pdf", false)){
            ticket.flushAllThrottled(); // before using directly the socket, let's be sure we flush the throttled one
            ticket.sendThrottled("",new JSONObject()
                .put("_", "learn-block-enter")
                .put("file", o.getString("file"))
                .put("block", "#Making PDF")
            );

            doc.buildPDF();
        }
        // no zip/pdf? then add the default HTML document (set as exported as index 0)
        if(!o.optBoolean("zip", false) && !o.optBoolean("pdf", false)){
            // Only when neither zip nor pdf was requested, the HTML file at folder/id.html is
            // inserted as the first exported entry.
            doc.exportedContent.add(0, new ExportedContent(new File(doc.folder + "/" + doc.id + ".html")));
        }


        r.put("file", o.getString("file")); // to know which file this content is about. Necessary if launching several convert in parallel...
        r.put("logger", doc.logger.toJSON()); // also append doc logger
        r.put("learn", doc.learnToJSON()); // same with learn

        if(o.has("@key")) {
            // Example: key "@u1_123456_7/talk.xml" gives the server URL followed by
            // "@u1_123456_7/talk.html"; every ".xml" in the key is replaced.
            r.put("url", atk.conf.serverOutputURL + StringUtils.replace(o.getString("@key"),".xml", ".html"));
        }

        if(!doc.exportedContent.isEmpty()){
            JSONArray a = new JSONArray();
            for(ExportedContent ec:doc.exportedContent) {
                JSONObject eco = ec.toJSON();
                if(o.has("@key")) {

                    // For "/out/@u1_123456_7/talk.zip" this keeps "u1_123456_7/talk.zip", and "@"
                    // is put back in front when building the URL.
                    String p =
                            StringUtils.substringAfterLast(FilenameUtils.separatorsToUnix(ec.file.getAbsolutePath()), "/@");

                    eco.put("url", atk.conf.serverOutputURL + "@"+p);
                }
                a.put(eco);
            }
            r.put("exported", a);
        }
        ticket.flushAllThrottled(); // maybe noop, but just a security.
        try {
            // A failed send is only logged; the ticket result is not retried.
            c.socket.send(new JSONObject()
                    .put("_", "ticket")
                    .put("ticket", ticket.id)
                    .put("result", r)
                    .toString()
            );
        }catch(Exception ex){
            log.error("The ticket result could not be sent back to client!");
            ex.printStackTrace();
        }
    }


}

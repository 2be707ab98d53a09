/*
 * Prepares a corpus for remote use. It parses the given annotation document in test and estimate
 * mode, then for each annotation file strips the absolute path in front of each media name, copies
 * the media and the rewritten annotation file into a remote-corpus-test folder under the temp
 * path, and reports the total media size. Progress goes through a StepLogger whose change callback
 * pushes each update to the client socket. The logger and doc fields are shared by call and its
 * helpers, so loadCorpus must run before processAnnotationFiles. The version and zip helpers share
 * their own fields, which checkVersion fills.
 */
package org.mitatec.server.callables;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.mitatec.MitaTec;
import org.mitatec.DocConverter;
import org.mitatec.model.Annotation;
import org.mitatec.model.AnnotationFile;
import org.mitatec.model.MediaFile;
import org.mitatec.script.StepLogger;
import org.mitatec.server.Client;
import org.mitatec.util.Utils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallBuildRemoteCorpus extends Callable {

    private final static Logger log = LoggerFactory.getLogger(CallBuildRemoteCorpus.class);
    /**
     * Current step; processAnnotationFiles replaces it with a new step per annotation file, so
     * later messages, including the final size line, land on the latest step.
     */
    private StepLogger logger;
    /**
     * Root logger whose steps make up the whole JSON log sent to the client.
     */
    private StepLogger mainLogger;
    private File file;
    private DocConverter doc;

    @Override
    public JSONObject call(Client c, JSONObject o) {

        if(!o.has("file"))
            return err("missing `file`");

        file = new File(o.getString("file"));

        if (!file.exists())
            return err("file not found: " + file.getName());

        mainLogger = new StepLogger("build-remote-corpus");
        // Each change sends the full serialized log; send failures are ignored so a dropped socket
        // does not stop the build.
        mainLogger.changed = l->{
            try {
                c.socket.send(new JSONObject()
                            .put("_", "build-remote-corpus")
                            .put("log", l.toJSON())
                            .toString()
                );

            } catch (Exception e) {

            }
        };
        try {
            logger = mainLogger.addStep("Building Remote Corpus");

            loadCorpus();
            processAnnotationFiles();

            // An InterruptedException from this block is caught, and the call still replies ok.
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            //do nothing
        } catch (Exception e){
            // An exception whose message is "ok" is not written to the step log, but it is still
            // returned through err like any other failure.
            if(!"ok".equals(e.getMessage())){
                logger.error(e.getMessage());
            }

            return err(e.getMessage());
        }

        return ok();
    }


    private void loadCorpus() throws Exception {
        logger.file("Source ", file);
        logger.info("Loading corpus ");
        logger.work();
        try {
            // The test and estimate flags go into globals before parse so parsing sees them; only
            // parse runs, never build, so doc.domain is filled without producing output.
            doc = new DocConverter(atk, file);
            doc.globals.put(Annotation.TEST_MODE, "true");
            doc.globals.put(Annotation.ESTIMATE_MODE, "true");
            doc.parse();
            logger.ok();

            logger.info("Found " + doc.domain.size() + " annotation files");
            logger.ok();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.getMessage());
            // Rethrown after logging so that call turns it into an err reply.
            throw ex;
        }
    }

    private void processAnnotationFiles() throws Exception{
        // files are parsed
        // now, for each media file in each doc domain file:
        // copy file to a kinda BUCKET folder + we have to clean the ABSOLUTED links inside the file

        long totalSizeRequired = 0;
        // mkdir creates only the last folder level and does nothing if it already exists; files
        // from earlier runs with the same names are overwritten below.
        File outDir = new File(atk.getTempPath() + "/remote-corpus-test");
        outDir.mkdir();
        for (AnnotationFile af : doc.domain) {
            logger = mainLogger.addStep(af.filename);

            // All path edits are made on this in-memory copy, which is written out once after its
            // media files are handled.
            String absolutedContent = Utils.readFile(af.file.getAbsolutePath(), StandardCharsets.UTF_8);


            for(MediaFile mf : af.mediaFiles){

                // The size is added before the existence check, so it is counted even for a media
                // file reported as missing.
                totalSizeRequired += Utils.fileSize(mf.file);

                if(!mf.file.exists()){
                    logger.file(mf.file);
                    logger.error("file not found");
                    continue;
                }


                int p = absolutedContent.indexOf(mf.name);

                // With no occurrence, the media file is neither cleaned nor copied.
                if(p == -1){
                    logger.warn(mf.name + " not found inside XML content");
                    continue;
                }
                // Example: in `url="C:/data/clip.wav"` with name clip.wav, the walk back stops at
                // the opening quote, pStart moves to C, and "C:/data/" is cut, leaving
                // `url="clip.wav"`.
                for(;p>-1;p = absolutedContent.indexOf(mf.name, p+2)) {

                    // walk back to the opening quote of the attribute holding the media path;
                    // a name in element text, or one already relative, is left as it is
                    int pStart = p;
                    // Stops on a quote or angle bracket, then steps one forward so pStart is the
                    // first character after it.
                    while (pStart > 0 && "\"'<>".indexOf(absolutedContent.charAt(pStart)) == -1)
                        pStart--;
                    pStart++;

                    // Skips a name that already follows the quote directly (pStart equals p) or
                    // that sits in element text after > or <.
                    if (pStart == p || "<>".indexOf(absolutedContent.charAt(pStart - 1)) != -1) {
                        logger.warn("heh");
                        continue;
                    }

                    logger.info("Cleaning: " + absolutedContent.substring(pStart, p));

                    // After the cut the name starts at pStart, and the next search begins at
                    // pStart+2, so the same occurrence is not matched again.
                    absolutedContent = absolutedContent.substring(0, pStart) + absolutedContent.substring(p);
                    p = pStart;
                }


                // Media files are copied flat by file name, so two media with the same name from
                // different folders land on one path and the later copy wins.
                File absolutedMF = new File(outDir.getAbsolutePath()+"/"+mf.file.getName());

                logger.file("Copying ", absolutedMF);
                logger.work();
                logger.startUpdateTimer();
                try{
                    FileUtils.copyFile(mf.file, absolutedMF);
                }catch(Exception ex){
                    throw ex;
                }finally{
                    // The update timer stops in finally whether the copy succeeds or fails; a
                    // failure propagates up to call and aborts the whole build.
                    logger.stopUpdateTimer();
                }
            }


            // now corrected, save locally the new file

            File absolutedAF = new File(outDir.getAbsolutePath()+"/"+af.file.getName());

            logger.file("Writing ", absolutedAF);

            // Saves the rewritten content under the annotation file's own name in the same output
            // folder as its media.
            doc.api.writeFile(absolutedAF, absolutedContent);

            logger.ok();
        }

        // Integer division rounds down: 5,500,000 bytes gives 5 mb.
        logger.info("Free Space Required: " + (totalSizeRequired/(1024*1024)) + "mb");


    }


    /* version.json should return the url for the last version */


    private String zipURL = "";
    /**
     * zipFile, zipName, zipExpectedSize and lastVersionAvailable are all set by checkVersion; the
     * zip helpers read them.
     */
    File zipFile;
    String zipName;
    long zipExpectedSize;
    private String lastVersionAvailable;

    /**
     * Needs zipURL from checkVersion; the update timer is stopped on both the failure and the
     * success path.
     */
    private void downloadZip() throws Exception{
        if(zipURL.isEmpty())
            throw new Exception("the zip URL is missing!");

        logger.file(zipFile, "Downloading ");
        logger.startUpdateTimer();
        try {
            FileUtils.copyURLToFile(new URL(zipURL), zipFile);
        } catch (Exception ex) {
            logger.stopUpdateTimer();
            logger.error("failed downloading latest zip");
            throw ex;
        }
        logger.stopUpdateTimer();
        logger.info("Zip Size: " + Utils.fileSize(zipFile));
        logger.ok();
    }

    /**
     * Checks run in order: file present, expected size known and non-zero, exact size match,
     * changelog.md entry present, and its first line equal to the advertised version.
     */
    private void checkZip() throws Exception{
        logger.info("Checking Zip... ");
        logger.work();

        if(!zipFile.exists())
            throw new Exception("zip file not found at `"+zipFile.getAbsolutePath()+"`");

        long zipSize = Utils.fileSize(zipFile);

        if(zipExpectedSize == 0)
            throw new Exception("no expected zip size provided for checking");

        if(zipSize != zipExpectedSize)
            throw new Exception("zip has incorrect size of "+zipSize+" (should be "+zipExpectedSize+")");

        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        ZipFile zf = new ZipFile(zipFile);
        ZipEntry changelog = zf.getEntry("changelog.md");
        if(changelog == null)
            throw new Exception("zip has no changelog");

        String changelogContent = new String(zf.getInputStream(changelog).readAllBytes(), StandardCharsets.UTF_8);
        String[] lines = changelogContent.split("\n");
        // The version is the trimmed first line, so a changelog starting "1.2\n" matches the
        // advertised version "1.2".
        String changelogVersion = lines[0].trim();

        if(!lastVersionAvailable.equals(changelogVersion))
            throw new Exception("changelog version in zip file ("+changelogVersion+") differs from expected version ("+lastVersionAvailable+")");

        zf.close();

        log.info("alright");

    }

    /**
     * Reads a JSON object with url, version and size from the update URL and fills the zip fields,
     * so it must run before downloadZip and checkZip.
     */
    private void checkVersion() throws Exception{
        logger.info("Checking version... ");
        logger.work();
        JSONObject v = new JSONObject(Utils.readStringFromURL(atk.conf.updateURL));

        zipURL = v.getString("url");

        lastVersionAvailable = v.getString("version");
        // Versions compare as decimals: latest "1.2" against installed "1.10" gives 1.2 > 1.1, so
        // an update is offered.
        float lastVersion = Float.parseFloat(lastVersionAvailable);
        float installedVersion = Float.parseFloat(MitaTec.isDev() ? "0.59" : MitaTec.getVersion());

        zipExpectedSize = v.getLong("size");


        if(installedVersion >= lastVersion){
            logger.info("You already have the latest version!");
            // Uses an exception with message "ok" to stop further steps; call recognizes that
            // message and keeps it out of the error log.
            throw new Exception("ok");
        }

        // Every "x" in the pattern becomes the version, so version "1.2" gives a name ending in
        // "-1.2.zip".
        zipName = StringUtils.replace(zipNamePattern, "x", lastVersionAvailable);
        zipFile = new File(atk.path+"/"+zipName);

        logger.info("AVAA can be updated from "+installedVersion+" to "+lastVersionAvailable);
        logger.ok();

    }

    static final String zipNamePattern = "avaa-toolkit-x.zip";

}

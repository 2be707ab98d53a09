/*
 * Checks for a newer toolkit release, downloads it and verifies it, pushing progress to the
 * client. call runs checkVersion, downloadZip and checkZip in that order. checkVersion reads the
 * update URL's JSON and fills zipURL, lastVersionAvailable, zipExpectedSize, zipName and zipFile,
 * which the two later steps depend on, so they cannot run first. Each step throws on failure,
 * which ends the chain. Every return is an err reply: the failure message, "ok" when already up to
 * date, or "42" after a full pass.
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
import org.mitatec.script.StepLogger;
import org.mitatec.server.Client;
import org.mitatec.util.Utils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallUpdateAVAA extends Callable {
    private static final Logger log = LoggerFactory.getLogger(CallUpdateAVAA.class);
    /**
     * Holds the current step of the updater log and is shared by all the step methods.
     */
    private StepLogger logger;
    final static String zipNamePattern = "avaa-toolkit-x.zip";

    @Override
    public JSONObject call(Client client, JSONObject request) {
        StepLogger mainLogger = new StepLogger("updater");
        // Each change to the step log is sent to the client as a message with "_" set to
        // "update-avaa" and the log's JSON. Send failures are ignored, so a closed socket does not
        // stop the update.
        mainLogger.changed = (l) -> {
            try {
                client.socket.send(new JSONObject()
                        .put("_", "update-avaa")
                        .put("log", l.toJSON())
                        .toString());
            } catch (Exception ex) {
            }
        };

        try {

            logger = mainLogger.addStep("Verification");
            checkVersion();
            downloadZip();
            checkZip();
            Thread.sleep(3000);

        } catch (InterruptedException ex) {
        } catch (Exception ex) {
            // "ok" signals that no update is needed
            if (!"ok".equals(ex.getMessage()))
                logger.error(ex.getMessage());

            return err(ex.getMessage());
        }

        return err("42");
    }

    private String zipURL = "";
    /**
     * zipFile and zipName stay unset until checkVersion finds that an update is available.
     */
    File zipFile;
    String zipName;
    /**
     * Stays 0 until checkVersion runs, and checkZip rejects that value.
     */
    long zipExpectedSize;
    private String lastVersionAvailable;

    /**
     * Downloads zipURL into zipFile and times the step. On failure it stops the timer, logs the
     * error and rethrows, so checkZip never runs.
     */
    private void downloadZip() throws Exception {
        if (zipURL.isEmpty())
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
     * Accepts the zip only if it exists, its size equals the size announced by the update server,
     * and the first line of changelog.md equals the announced version. For example, announced
     * version "0.62" needs a changelog whose first line is "0.62", and a file one byte shorter
     * than announced fails.
     */
    private void checkZip() throws Exception {
        logger.info("Checking Zip... ");

        logger.work();
        if (!zipFile.exists()) {
            throw new Exception("zip file not found at `" + zipFile.getAbsolutePath() + "`");
        }
        long zipSize = Utils.fileSize(zipFile);

        if (zipExpectedSize == 0) {
            throw new Exception("no expected zip size provided for checking");
        }

        if (zipSize != zipExpectedSize) {
            throw new Exception("zip has incorrect size of " + zipSize + " (should be " + zipExpectedSize + ")");
        }

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile));
                ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry changelog = zip.getEntry("changelog.md");
            if (changelog == null) {
                throw new Exception("zip has no changelog");
            }

            // the first line of the changelog holds the version
            String changelogContent = new String(zip.getInputStream(changelog).readAllBytes(), StandardCharsets.UTF_8);
            String[] lines = changelogContent.split("\n");
            // The line is trimmed after splitting on "\n", so a changelog with "\r\n" line endings
            // still matches.
            String changelogVersion = lines[0].trim();
            if (!this.lastVersionAvailable.equals(changelogVersion)) {
                throw new Exception("changelog version in zip file (" + changelogVersion
                        + ") differs from expected version (" + this.lastVersionAvailable + ")");
            }
        }

        log.info("alright");
    }

    /**
     * Fetches JSON with "url", "version" and "size" from the configured update URL. Versions are
     * compared as floats, so installed "0.61" against available "0.62" leads to an update. A dev
     * build counts as version 0.59. An up-to-date install throws Exception("ok").
     */
    private void checkVersion() throws Exception {
        logger.info("Checking version... ");

        logger.work();

        JSONObject versionInfo = new JSONObject(Utils.readStringFromURL(atk.conf.updateURL));

        this.zipURL = versionInfo.getString("url");
        this.lastVersionAvailable = versionInfo.getString("version");
        float lastVersion = Float.parseFloat(lastVersionAvailable);
        float installedVersion = Float.parseFloat(MitaTec.isDev() ? "0.59" : MitaTec.getVersion());

        this.zipExpectedSize = versionInfo.getLong("size");

        if (installedVersion >= lastVersion) {
            logger.info("You already have the latest version!");
            throw new Exception("ok");
        }

        // Every "x" in the pattern is replaced, so version "0.62" gives "avaa-toolkit-0.62.zip",
        // saved under atk.path.
        this.zipName = StringUtils.replace(zipNamePattern, "x", this.lastVersionAvailable);
        this.zipFile = new File(atk.path + "/" + zipName);

        logger.info("AVAA can be updated from " + installedVersion + " to " + lastVersionAvailable);

        logger.ok();
    }

}

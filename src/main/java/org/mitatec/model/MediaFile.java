/*
 * Represents one media file referenced by an annotation file. The constructor rewrites the path
 * with the doc's replacement rules and falls back to the annotation file's directory when the path
 * does not exist. getDetails probes the file once per instance and writes the result to a JSON
 * file in the temp path, keyed by path, modification time and size; getDuration and clip depend on
 * it. clip turns an options map, often a script object, into an ffmpeg run and reports progress to
 * the doc's tracker and to an optional script callback.
 */
package org.mitatec.model;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.bramp.ffmpeg.builder.FFmpegBuilder;
import net.bramp.ffmpeg.builder.FFmpegOutputBuilder;
import net.bramp.ffmpeg.job.FFmpegJob;
import net.bramp.ffmpeg.progress.Progress;
import net.bramp.ffmpeg.progress.ProgressListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.mitatec.script.ScriptContext;
import org.mitatec.util.FFMPEG;
import org.mitatec.util.Utils;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaFile {

    static final Logger log = LoggerFactory.getLogger(MediaFile.class);

    // parent annotationFile
    public AnnotationFile af;

    // original path (but may be a URL...)
    public String url;

    // Absolute From Original EAF File
    public String path;

    // file name
    public String name;

    // file extension
    public String extension;

    // File Object (loaded from path)
    public File file;

    // time origin, only useful if origin is the TimeSeries
    public long timeOrigin;

    // folder containing all files
    public String folder;

    /**
     * Hashes only the file name, so files with the same name in different folders get the same
     * value; if hashing throws, the name without its extension is returned instead.
     */
    public String getSmallHash() {
        try {
            return Utils.md5(file.getName()).substring(0, 7);
        } catch (Exception ex) {
            return FilenameUtils.removeExtension(file.getName());
        }
    }

    private static final Set<String> audioExtensions = Set.of("mp3", "aac", "wav", "flac");

    public String toString() {
        return "MediaFile:" + path;
    }
    //TODO: add more audio extentions
    public boolean isAudio() {
        // extension is lower-cased in the constructor, so "MP3" matches; any other extension,
        // including video, gives false.
        return audioExtensions.contains(this.extension);
    }

    /**
     * Leaves every field null, including af and file.
     */
    public MediaFile(AnnotationFile af) {

    }

    public MediaFile(AnnotationFile af, File file) {
        this(af, file.getAbsolutePath());
    }



    /**
     * Rewrites run in order: the doc's single domain replacement, which String.replace applies to
     * every occurrence, then each entry of pathReplacers in map order, each seeing the output of
     * the one before. Example: "/old/x.wav" with the pair /old to /new becomes "/new/x.wav".
     */
    public MediaFile(AnnotationFile af, String path) {

        this.af = af;

        if (!af.doc.domainReplaceMediaPath.isEmpty()) {
            path = path.replace(af.doc.domainReplaceMediaPath, af.doc.domainReplaceMediaPathTo);
        }

        for (Map.Entry<String, String> e : af.doc.atk.conf.pathReplacers.entrySet()) {
            path = StringUtils.replace(path, e.getKey(), e.getValue());
        }

        this.path = path;
        this.file = new File(path);

        // The fallback reads af.file, so it needs setSourceFile to have run on af. When neither
        // candidate exists, only a warning is logged and file keeps the unresolved path.
        if (!file.exists()) {
            // try file in the folder where path is relative to the annotation file
            File rel = new File(af.file.getParent() + "/" + path);

            if (rel.exists()) {
                file = rel;
                this.path = rel.getAbsolutePath();
                log.info("Found media file in annotation file directory");
            } else {
                log.warn("Can't find media file: " + path);
            }
        }

        this.name = file.getName();
        this.folder = file.getParent();

        this.extension = FilenameUtils.getExtension(this.name).toLowerCase();
    }



    /**
     * Reads these options: start and stop in milliseconds, plus inputs, output, vcodec,
     * resolution, af, cf and onProgress; only output is required. Example: start 1500 and stop
     * 4000 seek 1.5 s into the input and keep 2500 ms of it. With stop alone, stop is the length
     * kept from the beginning.
     */
    public void clip(final Map<String, Object> options) throws Exception {
        try {
            FFmpegBuilder builder = new FFmpegBuilder();

            // here start inherently gets a millisecond property
            if (options.containsKey("start")) {
                // Going through a String and a double accepts values such as 1500.0 from scripts
                // and rounds them to whole milliseconds.
                long start = Math.round(Double.parseDouble("" + options.get("start")));
                builder.setStartOffset(start, TimeUnit.MILLISECONDS);
            }

            builder.setInput(this.path);

            if (options.containsKey("inputs")) {
                for (Object inp : (List<Object>) options.get("inputs")) {
                    builder.addInput("" + inp);
                }
            }

            // The exception below is thrown before ffmpeg is set up, so nothing runs without an
            // output path.
            File outputFile = new File("");

            if (options.containsKey("output")) {
                outputFile = new File("" + options.get("output"));
            }
            else {
                throw new Exception("You are required to set the `output` property for eaf.clip()");
            }


            log.debug("outputFile = " + outputFile.getAbsolutePath());

            // Output options attach to this output; verbosity is quiet and an existing output file
            // is overwritten.
            final FFmpegOutputBuilder outbuilder = builder.setVerbosity(FFmpegBuilder.Verbosity.QUIET).overrideOutputFiles(true).addOutput(outputFile.getAbsolutePath());

            if (options.containsKey("vcodec")) {
                outbuilder.setVideoCodec("" + options.get("vcodec"));
            }

            if (options.containsKey("resolution")) {
                outbuilder.setVideoResolution("" + options.get("resolution"));
            }

            // use stop time
            if (options.containsKey("stop")) {
                // start is optional and defaults to the beginning of the media
                long start = options.containsKey("start") ? Math.round(Double.parseDouble("" + options.get("start"))) : 0L;
                long stop = Math.round(Double.parseDouble("" + options.get("stop")));

                outbuilder.setDuration(stop - start, TimeUnit.MILLISECONDS);
            }

            // done() returns the top-level builder, on which the audio and complex filters below
            // are set.
            builder = outbuilder.done();


            // explicitly add audio filter if present
            if (options.containsKey("af")) {
                log.debug("FFMPEG AF=" + options.get("af"));
                builder.setAudioFilter("" + options.get("af"));
            }

            if (options.containsKey("cf")) {
                log.debug("FFMPEG CF=" + options.get("cf"));
                builder.setComplexFilter("" + options.get("cf"));
            }


            double duration_ns = this.getDetails().duration * TimeUnit.SECONDS.toNanos(1);

            log.debug("media duration " + duration_ns);

            // When the options come from a script object, the built command line is written back
            // into it as "command" so the script can read it.
            if (options instanceof NativeObject) {
                ((NativeObject) options).put("command", (NativeObject) options, String.join(" ", builder.build()));
            }

            // The tracker is given the full media duration in milliseconds, not the clip length,
            // and getDuration probes the file if that has not happened yet.
            af.doc.progressTracker.clipTodo(this.getDuration());


            af.doc.progressTracker.clipStart(this.getDuration());
            final FFmpegJob job = FFMPEG.getExecutor().createJob(builder, new ProgressListener() {

                @Override
                public void progress(Progress progress) {
                    // Each ffmpeg progress report is turned into a percent by the tracker; an
                    // onProgress function is called with it through ScriptContext.current, so a
                    // script context must be current when onProgress is set.
                    long percent = af.doc.progressTracker.handleFFMPEG(progress);

                    if (options.containsKey("onProgress")) {
                        Function func = (Function) options.get("onProgress");
                        func.call(ScriptContext.current.context, func.getParentScope(), null, new Object[] { percent });
                    }
                }
            });

            // Runs ffmpeg in the calling thread and returns when the job ends.
            job.run();

            af.doc.progressTracker.clipDone(this.getDuration());

        } catch (Exception ex) {
            // On failure the exception is logged and rethrown, and clipDone is not reported to the
            // tracker.
            log.error("clip() FAILED for " + this.path);
            log.error(ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Duration in milliseconds; the first call on an instance runs the probe through getDetails.
     */
    public long getDuration() {
        return getDetails().getDurationMS();
    }

    private MediaDetails _details;

    /**
     * Caches media details on first reading
     * @return
     */
    public MediaDetails getDetails() {

        // Memoised per instance; this method only writes the cache file and does not read it, so
        // each instance probes once.
        if (_details != null) {
            return _details;
        }

        String f = null;

        try {

            // the cache key includes the modification time in milliseconds and the file size
            BasicFileAttributes att = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            // Parts are joined without separators: path "/m/a.wav", modification time 1000 and
            // size 20 give "/m/a.wav100020" before hashing.
            String cacheKey = file.getAbsolutePath() + att.lastModifiedTime().toMillis() + att.size();

            cacheKey = Utils.md5(cacheKey);
            // The final file name is "mcache_" followed by the name's slug, an underscore and the
            // md5, with ".json" appended, in the temp path.
            cacheKey = Utils.toSlug(file.getName()) + "_" + cacheKey;

            f = af.doc.atk.getTempPath() + "/mcache_" + cacheKey + ".json";
        } catch (Exception ex) {
            // just don't cache in case of any failure
            ex.printStackTrace();
        }

        // If reading attributes failed, for example because the file is missing, f stays null and
        // the details are still built but not cached.
        _details = new MediaDetails(this);

        if (f == null) {
            return _details;
        }

        try {
            // TODO write to cache loader
            FileUtils.writeStringToFile(new File(f), _details.toJSON().toString(), StandardCharsets.UTF_8);
            log.debug("wrote media details to cache " + f);
        } catch (Exception ex) {
            log.warn("failed writing cache file for " + file.getAbsolutePath());
            ex.printStackTrace();
        }

        return _details;

    }
}

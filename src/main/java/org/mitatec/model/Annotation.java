/*
 * Represents one timed annotation on a tier of an annotation file and turns it into media assets.
 * It holds start and stop in milliseconds, a text value, tags and a script-visible extra map. snap
 * and clip read rendering options from the owning document's settings and pick media from the
 * file's piped media list. They build an ffmpeg command and write under the document's assets
 * folder, using file names made from times and settings, so an existing file is reused unless
 * disable-cache is "true". They register the output in doc.dependencies and addAsset, report to
 * progressTracker, and return a BASE_URL_TOKEN-prefixed path. clip stores its result in
 * lastClipOutput, which snap hands to poster scripts, so a poster sees a clip only if clip ran
 * first.
 */
package org.mitatec.model;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.bramp.ffmpeg.builder.FFmpegBuilder;
import net.bramp.ffmpeg.builder.FFmpegOutputBuilder;
import net.bramp.ffmpeg.job.FFmpegJob;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.mitatec.DocConverter;
import org.mitatec.script.MapScriptable;
import org.mitatec.script.MiscScript;
import org.mitatec.script.TicketAbortedException;
import org.mitatec.util.FFMPEG;
import org.mitatec.util.Utils;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJSONable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sorting by compareTo orders by start time only, while equals(Annotation) matches on owning file
 * and id.
 */
public class Annotation implements Comparable<Annotation>, NativeJSONable {

   static final Logger log = LoggerFactory.getLogger(Annotation.class);

   /**
    * Unboxes both Long fields, so a null start or stop throws NullPointerException here.
    */
   public long getDuration() {
      return stop - start;
   }

   /**
    * Holds arbitrary values set from scripts; get reads them via an "extra." prefix and clone
    * copies them entry by entry.
    */
   public MapScriptable extra = new MapScriptable();

   @Override
   public String toJSON() {
      return toString();
   }

   public String toJSON(String format) {
      return toString();
   }

   /**
    * Only start, stop, value and, when a tier is set, its id are written; tags, extra, participant
    * and group are left out.
    */
   public JSONObject toJSONObject() {
      JSONObject json = new JSONObject();
      json.put("start", start)
      .put("stop", stop)
      .put("value", value);
      if (tier != null)
         json.put("tier", tier.id);
      return json;
   }

   /**
    * Times on the annotation file's timeline in milliseconds; media positions add
    * MediaFile.timeOrigin and document-relative positions add af.timeOffset.
    */
   public Long start, stop;
   public String value;
   public String id;
   public Tier tier;
   public Participant participant;
   public String group;
   public Annotation ref;
   /**
    * Keyed by tier id and created lazily by addRef.
    */
   public Map<String,Annotation> refs;

   public AnnotationFile af;

   /**
    * Requires a non-null tier with a non-null af, since both the file and its group are copied
    * from it.
    */
   public Annotation(Tier tier, String id, Long begin, Long end, String value) {
      super();

      this.id = id;
      this.start = begin;
      this.stop = end;
      this.value = value;
      this.tier = tier;
      af = tier.af;
      this.group = tier.af.group;
   }

   @Override
   public String toString() {
      // Values longer than 15 characters are cut to 15 plus an ellipsis; times use padded H:mm:ss,
      // so start 3725000 prints as 1:02:05.
      String snip = value.length() > 15 ? value.substring(0, 15) + "…" : value;
      return "@ " + FilenameUtils.getBaseName(tier.af.filename) + " [" + tier.id + "] "
            + DurationFormatUtils.formatDuration(start, "H:mm:ss", true) + "-"
            + DurationFormatUtils.formatDuration(stop, "H:mm:ss", true) + " " + snip;
   }

   public MapScriptable getExtra() {
      return extra;
   }

   public Object getExtra(String key) {
      return extra.get(key);
   }

   public boolean hasExtra(String key) {
      return extra.containsKey(key);
   }

   /**
    * Recreates the map if it was set to null, since the field is public and can be cleared from
    * outside.
    */
   public Object setExtra(String key, Object value) {
      if (extra == null)
         extra = new MapScriptable();
      return extra.put(key, value);
   }

   public List<String> tags = new ArrayList<>();

   /**
    * Keeps the tag list free of duplicates; adding an existing tag does nothing.
    */
   public void addTag(String tag) {
      if (tags.contains(tag))
         return;
      tags.add(tag);
   }

   public void removeTag(String tag) {
      tags.remove(tag);
   }

   public boolean hasTag(String tag) {
      return tags.contains(tag);
   }

   /**
    * Static counter shared by all instances, appended to clone ids so successive clones get
    * distinct ids.
    */
   static long __id = 0;

   /**
    * Keys looked up through doc.getSetting and doc.hasSetting by snap and clip.
    */
   public static final String VIDEO_POSTER = "video-poster";
   public static final String VIDEO_FILTER = "video-filter";
   public static final String VIDEO_FORMAT = "video-format";
   public static final String VIDEO_CODEC = "video-codec";
   public static final String VIDEO_RESOLUTION = "video-resolution";
   public static final String VIDEO_FRAME_RATE = "video-frame-rate";
   public static final String SNAP_INPUTS = "snap-inputs";
   public static final String SNAP_INPUT = "snap-input";
   public static final String SNAP_STACK_MODE = "snap-stack-mode";
   public static final String VIDEO_INPUTS = "video-inputs";
   public static final String VIDEO_INPUT = "video-input";
   public static final String VIDEO_STACK_MODE = "video-stack-mode";

   public static final String CLIP_ALL_MEDIA = "clip-all-media";
   public static final String TEST_MODE = "test-mode";
   public static final String ESTIMATE_MODE = "estimate-mode";
   public static final String DISABLE_CACHE = "disable-cache";

   public static final String AUDIO_POSTER = "audio-poster";

   public static final String AUDIO_CHANNELS = "audio-channels";
   public static final String AUDIO_CODEC = "audio-codec";
   public static final String AUDIO_SAMPLE_RATE = "audio-sample-rate";
   public static final String AUDIO_BIT_RATE = "audio-bit-rate";
   public static final String AUDIO_FILTER = "audio-filter";
   public static final String SNAP_OFFSET = "snap-offset";
   public static final String POSTER_RESOLUTION = "poster-resolution";

   /**
    * Path of the most recent clip, passed by snap as input to poster scripts; stays null until a
    * clip is made.
    */
   String lastClipOutput;

   @Override
   public Annotation clone() {
      // Copies tier, times and value and takes a fresh extra map and tag list, but values inside
      // extra are shared and participant, ref and refs are not copied.
      Annotation copy = new Annotation(tier, id + " (clone " + (__id++) + ")", start, stop, value);
      if (extra != null) {
         copy.extra = new MapScriptable();
         for (Object key : extra.keySet()) {
            copy.extra.put(key, extra.get(key));
         }
      }
      if (tags != null) {
         copy.tags = new ArrayList<>(tags);
      }
      return copy;
   }

   /**
    * A later annotation for the same tier id replaces the earlier one.
    */
   public void addRef(Tier t, Annotation a) {
      if (refs == null)
         refs = new HashMap<>();
      refs.put(t.id, a);
   }

   /**
    * Shifts by the file's timeOffset, so start 1000 with offset 500 gives 1500.
    */
   public long getRelativeStart() {
      return start + af.timeOffset;
   }

   public long getRelativeStop() {
      return stop + af.timeOffset;
   }

   /**
    * Returns attribute values as strings for script use; unknown names give "", and a null name is
    * logged with a stack trace and also gives "".
    */
   public String get(String att) {
      if (att == null) {
         log.warn("Trying to get null att on " + this);
         new Exception().printStackTrace();
         return "";
      }
      switch (att) {
         case "tier":
            return tier != null ? tier.id : "";
         case "participant":
            return participant != null ? participant.id : "";
         case "group":
            return group == null ? "" : group;
         case "value":
            return value == null ? "" : value;
         case "start":
            // String concatenation turns a null start into the text "null" rather than throwing.
            return "" + start;
         case "stop":
            return "" + stop;
         case "duration":
            return "" + (stop - start);
         case "file":
            return af.filename;
         case "file-tag":
            return String.join(",", af.tags);
         case "tag":
            return String.join(",", tags);
         case "rstart":
            return "" + getRelativeStart();
         default:
            // substring(6) drops the six-character "extra." prefix, so "extra.speaker" looks up
            // key "speaker".
            if (att.startsWith("extra.")) {
               return "" + getExtra(att.substring(6));
            }
            return "";
      }
   }

   public String getAttValue(String att) {
      log.warn("deprecated use of getAttValue, use .get(att) instead");
      return get(att);
   }

   public boolean equals(Annotation other) {
      // Times and value are not compared, and an empty id never matches, even against itself.
      return tier.af == other.tier.af && !id.isEmpty() && id.equals(other.id);
   }

   @Override
   public int compareTo(Annotation other) {
      // Compares by the sign of the Long difference, so this.start 100 against other.start 200
      // gives -1 and this sorts first; equal starts give 0 whatever the stops.
      return other.start - start < 0 ? 1 : other.start - start == 0 ? 0 : -1;
   }

   //////////////////////// MEDIA HANDLING METHODS BELOW ///////////////////////

   private void runMiscPoster(String id, String outputFile, String inputFile) {
      // The script receives this annotation, the output path and the input resolved to an absolute
      // path, or null when no clip exists.
      DocConverter doc = tier.af.doc;
      if (inputFile != null)
         inputFile = doc.api.toAbsolutePath(inputFile);
      Map<String, Object> args = new HashMap<>();
      args.put("annotation", this);
      args.put("output", outputFile);
      args.put("input", inputFile);
      MiscScript.run(doc, id, args);
   }

   public String snap() throws TicketAbortedException {
      // TODO we do not yet handle "offset" in audio posters...
      DocConverter doc = tier.af.doc;

      // Can end the call with TicketAbortedException before any work is counted.
      doc.shouldAbort();
      // Counted before the preview check so preview runs still report the planned snapshot.
      doc.progressTracker.snapTodo();
      if (doc.api.isPreviewMode()) {
         return DocConverter.BASE_URL_TOKEN + "assets/blank.png";
      }

      // snap-input is 1-based; "2" becomes index 1.
      int numInputs = Integer.parseInt(doc.getSetting(SNAP_INPUTS, "1"));
      int mainInput = Integer.parseInt(doc.getSetting(SNAP_INPUT, "1")) - 1;
      MediaFile mf = af.getPipedMedia();
      List<MediaFile> list = af.getPipedMediaList();

      // With several media and snap-inputs other than 1, mf stays af.getPipedMedia().
      if (list.size() == 0) {
         log.warn("Can't snap() because no media is referenced on this file: {}", af.id);
         return "";
      } else if (list.size() == 1) {
         mf = list.get(0);
      } else if (numInputs == 1) {
         // An index past the list end or a null slot falls back to the first media.
         if (mainInput >= list.size() || list.get(mainInput) == null)
            mf = list.get(0);
         else
            mf = list.get(mainInput);
      }

      String videoPoster = doc.getSetting(VIDEO_POSTER, "");
      // Audio media, or any non-empty video-poster setting, is drawn by a poster script instead of
      // grabbing a frame.
      if (mf.isAudio() || !videoPoster.isEmpty()) {
         String poster = mf.isAudio() ? doc.getSetting(AUDIO_POSTER, "details") : videoPoster;
         String posterResolution = doc.getSetting(POSTER_RESOLUTION, "");
         // The name carries poster type, resolution and the annotation span, so changing any of
         // them gives a new file.
         String src = "assets/" + tier.af.id + "_audio_" + poster + "_" + posterResolution + "_" + start + "_" + stop + ".jpg";
         doc.progressTracker.snapStart();
         runMiscPoster("poster-" + poster, doc.atk.path + "/" + src, lastClipOutput);
         doc.progressTracker.snapDone();
         return DocConverter.BASE_URL_TOKEN + src;
      }

      // The base position is the start shifted into the media's own timeline.
      long offsetStart = start + mf.timeOrigin;
      String offsetSetting = doc.getSetting(SNAP_OFFSET, "0");
      try {
         // A percent moves into the span, e.g. start 10000, stop 14000 and "50%" add 2000; a value
         // that fails to parse is printed and leaves the offset unchanged.
         if (offsetSetting.contains("%")) {
            offsetSetting = offsetSetting.replace("%", "").trim();
            int percent = Integer.parseInt(offsetSetting);
            offsetStart += Math.round(((stop - start) / 100.0) * percent);
         }
         else {
            int offset = offsetSetting.isEmpty() ? 0 : Integer.parseInt(offsetSetting);
            offsetStart += offset;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      String snapResolution = doc.getSetting(POSTER_RESOLUTION, "");

      // currentLoop is part of the name, so each loop of the document gets its own snapshot file.
      String src = "assets/" + tier.af.id + "_" + mf.timeOrigin + "_" + offsetStart + "_"+ snapResolution + doc.currentLoop + ".jpg";
      // Registered before any file exists, so a cached snapshot is also listed as a dependency.
      doc.dependencies.put(src, "asset");

      doc.addAsset(mf, src);

      // ffmpeg runs only when caching is disabled or the file is missing; otherwise the existing
      // image is reused.
      if (doc.getSetting(DISABLE_CACHE, "false").equals("true")
            || !Utils.fileExists(doc.atk.path + "/" + src)) {
         try {
            // Seeks to offsetStart and writes a single frame as the image.
            FFmpegOutputBuilder builder = new FFmpegBuilder()
                  .setVerbosity(FFmpegBuilder.Verbosity.QUIET)
                  .setStartOffset(offsetStart, TimeUnit.MILLISECONDS)
                  .setInput(mf.path)
                  .overrideOutputFiles(true)
                  .addOutput(doc.atk.path + "/" + src)
                  .setFrames(1);

            if (!snapResolution.isEmpty())
               builder.setVideoResolution(snapResolution);

            doc.progressTracker.snapStart();
            FFMPEG.execute(builder.done());
         } catch (Exception ex) {
            // Errors are logged only when not caused by an abort, and the snapshot path is still
            // returned.
            if (doc.ticket == null || !doc.ticket.abortRequested) {
               log.error("BUILDING SNAPSHOT FAILED FOR ANNOTATION " + toString());
               log.error(ex.getMessage());
            }
         }
      }

      // Reached on cache hits and failures too, although snapStart is called only when ffmpeg
      // runs.
      doc.progressTracker.snapDone();
      return DocConverter.BASE_URL_TOKEN + src;
   }


   /**
    * Clips one media file directly, or clips several inputs and stacks them side by side into one
    * video.
    */
   public String clip() throws TicketAbortedException {
      AnnotationFile af = tier.af;
      DocConverter doc = af.doc;

      doc.shouldAbort();

      // video-input is 1-based, converted to a 0-based index like snap-input.
      int numInputs = Integer.parseInt(doc.getSetting(VIDEO_INPUTS, "1"));
      int mainInput = Integer.parseInt(doc.getSetting(VIDEO_INPUT, "1")) - 1;
      List<MediaFile> list = af.getPipedMediaList();

      if (list.size() == 0) {
         log.warn("Can't clip() because no media is referenced on this file: {}", af.id);
         return "";
      }
      // A single media, or a single selected input, is clipped and registered directly with
      // remember set.
      if (list.size() == 1) {
         return clip(list.get(0), true);
      }
      if (numInputs == 1) {
         if (mainInput >= list.size() || list.get(mainInput) == null)
            return clip(list.get(0), true);
         else
            return clip(list.get(mainInput), true);
      }

      // Clips the first numInputs media without registering them and swaps the URL token for the
      // filesystem folder so ffmpeg can read the files.
      List<String> cuts = new ArrayList<>();

      int count = 0;
      for (MediaFile mf : list) {
         cuts.add(StringUtils.replace(clip(mf, false), DocConverter.BASE_URL_TOKEN, af.doc.atk.path + "/"));
         count++;
         if (count >= numInputs)
            break;
      }

      // clipTodo is counted here in addition to once per clip(mf, false) call above.
      doc.progressTracker.clipTodo(stop-start);
      // In preview mode the per-input calls above have already returned blank placeholders, so no
      // stacking is attempted.
      if (doc.api.isPreviewMode()) {
         return DocConverter.BASE_URL_TOKEN + "assets/blank.mp4";
      }

      List<String> validCuts = new ArrayList<>();
      for (String cut : cuts) {
         long cutSize = Utils.fileSize(Paths.get(cut));
         // Outputs under 20000 bytes are treated as failed cuts and left out of the stack.
         if (cutSize < 20000) { // less than 20kb
            log.warn("FAILED ONE CUT (size={}) {}", cutSize, cut);
         } else {
            validCuts.add(cut);
         }
      }

      // With no valid cut the code continues; validCuts.get(0) below throws, the catch logs it and
      // "" is returned.
      if (validCuts.size() == 0) {
         log.error("NO VALID CUT?");
      }

      if (validCuts.size() == 1) {
         log.warn("ONLY ONE CUT IS VALID. SKIPPING STACKING.");
         // Cuts from the part after the slash before "assets/", so "/work/doc/assets/x.mp4"
         // becomes "assets/x.mp4" again.
         String outputFile = validCuts.get(0).substring(validCuts.get(0).lastIndexOf("/assets/") + 1);
         doc.dependencies.put(outputFile, "asset");
         // Registered against the first media even if the surviving cut came from another one.
         doc.addAsset(this, list.get(0), outputFile);
         lastClipOutput = DocConverter.BASE_URL_TOKEN + outputFile;
         return lastClipOutput;
      }

      log.info("VALID CUTS {}", validCuts.size());

      try {
         // The hash of the valid cut paths names the stacked file, so the same set of cuts reuses
         // one output; the extension follows the first cut.
         String hash = Utils.md5(validCuts.toString());
         String outputFile = "assets/" + af.id + "_" + hash + "." + FilenameUtils.getExtension(validCuts.get(0));
         doc.dependencies.put(outputFile, "asset");
         doc.addAsset(this, list.get(0), outputFile);

         // Here the cache is used only when disable-cache is exactly "false", so any other value
         // forces a rebuild.
         if (doc.getSetting(DISABLE_CACHE, "false").equals("false")
               && Utils.fileExists(doc.atk.path + "/" + outputFile)) {
            doc.progressTracker.clipDone(stop-start);
            lastClipOutput = DocConverter.BASE_URL_TOKEN + outputFile;
            return lastClipOutput;
         }

         FFmpegBuilder builder = new FFmpegBuilder();

         for (String cut : validCuts) {
            builder.addInput(cut);
         }
         builder.addOutput(af.doc.atk.path + "/" + outputFile);
         builder.overrideOutputFiles(true);

         // Every valid cut is an input to this one filter graph, hstack by default.
         builder.setComplexFilter(doc.getSetting(VIDEO_STACK_MODE, "hstack"));

         doc.progressTracker.clipStart(stop-start);
         // Forwards ffmpeg progress events to the tracker while the job runs.
         FFmpegJob job = FFMPEG.getExecutor().createJob(builder, (progress) -> {
            doc.progressTracker.handleFFMPEG(progress);
         });

         job.run();
         doc.progressTracker.clipDone(stop-start);

         lastClipOutput = DocConverter.BASE_URL_TOKEN + outputFile;
         return lastClipOutput;
      } catch (Exception ex) {
         if (doc.ticket == null || !doc.ticket.abortRequested) {
            log.error("clip() FAILED for " + toString());
            log.error(ex.getMessage());
            ex.printStackTrace();
         }
         doc.progressTracker.clipDone(stop-start);
         return "";
      }
   }

   /**
    * remember decides whether the output is registered as a dependency and asset; stacking passes
    * false and registers only the combined file.
    */
   public String clip(MediaFile mediaFile, boolean remember) {
      DocConverter doc = tier.af.doc;

      doc.progressTracker.clipTodo(stop-start);
      if (doc.api.isPreviewMode()) {
         if (remember) {
            // Preview records an asset estimate instead of producing a clip.
            doc.addAsset(new ModifiableAssetEstimate(this, mediaFile));
         }
         return DocConverter.BASE_URL_TOKEN + "assets/blank.mp4";
      }

      String extension = mediaFile.extension;

      // Collects the render settings that change output content so they become part of the file
      // name.
      String spe = ""; // render-specific-extensions

      if (doc.hasSetting(AUDIO_FILTER))
         spe += doc.getSetting(AUDIO_FILTER);
      if (doc.hasSetting(VIDEO_FILTER))
         spe += doc.getSetting(VIDEO_FILTER);
      if (doc.hasSetting(VIDEO_FORMAT))
         spe += doc.getSetting(VIDEO_FORMAT);
      if (doc.hasSetting(VIDEO_CODEC))
         spe += doc.getSetting(VIDEO_CODEC);
      if (doc.hasSetting(VIDEO_RESOLUTION))
         spe += doc.getSetting(VIDEO_RESOLUTION);
      if (doc.hasSetting(VIDEO_FRAME_RATE))
         spe += "_" + doc.getSetting(VIDEO_FRAME_RATE);
      if (doc.hasSetting(CLIP_ALL_MEDIA))
         spe += doc.getSetting(CLIP_ALL_MEDIA);

      if (!spe.isEmpty()) {
         // Encoded as Base64 with padding stripped, so different settings give different cache
         // names and "=" never appears in the file name.
         spe = "_" + Utils.toBase64(spe).replace("=", "");
      }
      // Both ends are shifted into the media's own timeline.
      long realStart = start + mediaFile.timeOrigin;
      long realStop = stop + mediaFile.timeOrigin;
      String videoFormat = doc.getSetting(VIDEO_FORMAT, "");
      if (videoFormat.isEmpty()) {
         videoFormat = extension;
      } else {
         if (videoFormat.equals("mkv"))
            videoFormat = "mp4"; // mkv output is written as mp4
         // The output extension follows the chosen format, so the name and the container match.
         extension = videoFormat;
      }
      // The name includes media hash, time origin, real span and settings suffix, which is what
      // lets the existence check below act as a cache.
      String outputFile = "assets/" + tier.af.id + "_" + mediaFile.getSmallHash() + "_" + mediaFile.timeOrigin + "_" + realStart + "_" + realStop
            + spe + "." + extension;

      if (remember)
         doc.dependencies.put(outputFile, "asset");

      if (remember)
         doc.addAsset(this, mediaFile, outputFile);

      if (doc.getSetting(DISABLE_CACHE, "false").equals("true")
            || !Utils.fileExists(doc.atk.path + "/" + outputFile)) {
         try {
            FFmpegBuilder builder = new FFmpegBuilder()
                  .setStartOffset(realStart, TimeUnit.MILLISECONDS)
                  .setInput(mediaFile.path)
                  .overrideOutputFiles(true);

            // Adds every other media file of the annotation file, skipping index 0 of
            // af.mediaFiles, as extra inputs.
            if (doc.hasSetting(CLIP_ALL_MEDIA)) {
               List<MediaFile> mediaFiles = tier.af.mediaFiles;
               for (int i = 1; i < mediaFiles.size(); i++)
                  builder.addInput(mediaFiles.get(i).path);
            }

            if (doc.hasSetting(VIDEO_FILTER)) {
               builder.setComplexFilter(doc.getSetting(VIDEO_FILTER));
            }

            FFmpegOutputBuilder outbuilder = builder
                  .addOutput(doc.atk.path + "/" + outputFile)
                  .setFormat(videoFormat);

            // Stream copy is chosen only when no resolution is set and the extension is unchanged;
            // the codec defaults to "copy".
            if (!doc.hasSetting(VIDEO_RESOLUTION)) {
               if (mediaFile.extension.equals(extension))
                  outbuilder.setVideoCodec(doc.getSetting(VIDEO_CODEC, "copy"));
               else
                  log.warn("Format changed from source, no vcopy");
            }

            String frameRate = doc.getSetting(VIDEO_FRAME_RATE, "");
            // Frame rate must be an integer with denominator 1; other text throws
            // NumberFormatException, which the catch below treats as a failed clip.
            if (!frameRate.isEmpty())
               outbuilder.setVideoFrameRate(Integer.parseInt(frameRate), 1);

            String audioCodec = doc.getSetting(AUDIO_CODEC, "");
            if (!audioCodec.isEmpty())
               outbuilder.setAudioCodec(audioCodec);

            String audioChannels = doc.getSetting(AUDIO_CHANNELS, "");
            if (!audioChannels.isEmpty())
               outbuilder.setAudioChannels(Integer.parseInt(audioChannels));

            String audioBitRate = doc.getSetting(AUDIO_BIT_RATE, "");
            if (!audioBitRate.isEmpty())
               outbuilder.setAudioBitRate(Integer.parseInt(audioBitRate));

            String audioSampleRate = doc.getSetting(AUDIO_SAMPLE_RATE, "");
            if (!audioSampleRate.isEmpty())
               outbuilder.setAudioSampleRate(Integer.parseInt(audioSampleRate));

            // The output length equals the annotation span, since realStop minus realStart is stop
            // minus start.
            outbuilder.setDuration(realStop - realStart, TimeUnit.MILLISECONDS);

            if (doc.hasSetting(VIDEO_RESOLUTION)) {
               outbuilder.setVideoResolution(doc.getSetting(VIDEO_RESOLUTION));
            }

            if (doc.hasSetting(AUDIO_FILTER)) {
               outbuilder.setAudioFilter(doc.getSetting(AUDIO_FILTER));
            }

            doc.progressTracker.clipStart(stop-start);
            FFmpegJob job = FFMPEG.getExecutor().createJob(outbuilder.done(),
                  (progress) -> {
                     doc.progressTracker.handleFFMPEG(progress);
                  });
            job.run();
            doc.progressTracker.clipDone(stop-start);
         } catch (Exception ex) {
            // As in snap, aborts are not logged, and the path below is still returned even if the
            // file was not produced.
            if (doc.ticket == null || !doc.ticket.abortRequested) {
               log.error("BUILDING VIDEO CLIP FAILED FOR ANNOTATION " + toString());
               log.error(ex.getMessage());
            }
            doc.progressTracker.clipDone(stop-start);
         }
      }
      // Remembered so a later snap can build its poster from this clip.
      lastClipOutput = DocConverter.BASE_URL_TOKEN + outputFile;
      return lastClipOutput;
   }

   @Deprecated
   public String clipFromTo(Long start, Long stop) {
      String mp4src = "assets/" + tier.af.id + "_" + start + "_" + stop + ".mp4";

      tier.af.doc.dependencies.put(mp4src, "asset");

      if (!Utils.fileExists(tier.af.doc.folder + "/" + mp4src)) {
         FFmpegBuilder builder = new FFmpegBuilder()
               .setStartOffset(start, TimeUnit.MILLISECONDS)
               .setInput(tier.af.getMedia().path)
               .setVerbosity(FFmpegBuilder.Verbosity.QUIET)
               .overrideOutputFiles(false)
               .addOutput(tier.af.doc.folder + "/" + mp4src)
               .setDuration(stop - start, TimeUnit.MILLISECONDS)
               .done();
         FFMPEG.execute(builder);
      }

      return mp4src;
   }

}

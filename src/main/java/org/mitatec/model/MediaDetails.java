/*
 * Gathers the technical details of one media file. They come either from ffprobe run on its path
 * plus the image metadata reader, or from a JSON object produced earlier by toJSON. The probing
 * constructor does not throw: each of its two stages logs its failure and leaves the fields it
 * would set at their defaults. toJSON writes the summary fields, each stream's codec and
 * dimensions, and the metadata map. It returns the given JSON unchanged when the object was
 * restored from one.
 */
package org.mitatec.model;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bramp.ffmpeg.probe.FFmpegProbeResult;
import net.bramp.ffmpeg.probe.FFmpegStream;

import org.mitatec.util.FFMPEG;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media Details organizes MediaFile details. details are gathered with ffprobe and the image metadata reader
 *
 * Details are cached and can be accessed quickly by calling MediaFile.getDetails().
 *
 */

public class MediaDetails {

    static final Logger log = LoggerFactory.getLogger(MediaDetails.class);

    public double duration;
    public long size;

    // video
    public long width;
    public long height;

    // audio?
    public long bitRate;

    public String format;

    public Map<String, String> tags;

    public FFmpegProbeResult probe;

    public List<FFmpegStream> streams;

    public MediaFile mediaFile;

    private JSONObject cachedJSON;

    public Map<String, Object> metadata = new HashMap<>();

    /**
     * duration is in seconds, so 12.3456 s gives 12346 ms after rounding.
     */
    public long getDurationMS() {
        return Math.round(duration * 1000);
    }

    public MediaDetails(MediaFile file) {

        this.mediaFile = file;


        try {
            // If probing fails, duration, size, width, height and bitRate stay 0 and format, tags
            // and streams stay null; metadata reading below is still attempted.
            this.probe = FFMPEG.ffprobe.probe(file.path);

            duration = probe.getFormat().duration;
            size = probe.getFormat().size;
            format = probe.getFormat().format_name;
            tags = probe.getFormat().tags;
            streams = probe.getStreams();

            // bitRate is overwritten by each stream visited until the loop stops at the first
            // stream with non-zero width plus height. For an audio stream followed by a video
            // stream, it ends with the video stream's rate; with audio streams only, it ends with
            // the last one's rate.
            for (FFmpegStream stream : streams) {
                bitRate = stream.bit_rate;

                if (stream.width + stream.height == 0) {
                    continue;
                }

                width = stream.width;
                height = stream.height;
                break;
            }
        } catch (Exception ex) {
            log.warn(ex.getMessage());
        }

        // TODO cache the metadata request
        try {
            // Each metadata directory becomes a map from tag name to tag description. A file the
            // reader cannot handle throws before the loop, and metadata stays empty.
            Metadata m = ImageMetadataReader.readMetadata(this.mediaFile.file);

            for (Directory directory : m.getDirectories()) {
                Map<String, Object> map = new HashMap<>();
                metadata.put(directory.getName(), map);
                for (Tag tag : directory.getTags()) {
                    map.put(tag.getTagName(), tag.getDescription());
                }

            }
        } catch (Exception ex) {
            log.warn(ex.getMessage());
        }


    }

    /**
     * The probing constructor never sets cachedJSON and this method does not store what it builds,
     * so each call on a probed instance rebuilds the object. probe and tags are not written out.
     */
    public JSONObject toJSON() {
        if (cachedJSON != null) {
            return cachedJSON;
        }

        JSONArray jStreams = new JSONArray();

        if (streams != null) {
            for (FFmpegStream stream : streams) {
                JSONObject jStream = new JSONObject();
                jStream.put("codec", stream.codec_name);
                if (stream.width + stream.height > 0) {
                    jStream.put("width", stream.width).put("height", stream.height);
                }
                jStreams.put(jStream);
            }
        }

        return new JSONObject().put("format", this.format).put("duration", this.duration).put("bitRate", this.bitRate).put("size", this.size).put("width", this.width).put("height", this.height).put("streams", jStreams).put("metadata", this.metadata);
    }

    /**
     * Creates media details from cached properties
     * @param file
     * @param o
     */
    public MediaDetails(MediaFile file, JSONObject o) {
        this.mediaFile = file;
        this.cachedJSON = o;

        this.format = o.optString("format");
        this.duration = o.optLong("duration");
        this.bitRate = o.optLong("bitRate");
        this.size = o.optLong("size");
        this.width = o.optLong("width");
        this.height = o.optLong("height");

        if (o.has("metadata")) {
            // toMap turns nested JSON objects back into nested maps, matching the map of maps the
            // probing constructor builds; streams are not read back.
            this.metadata = o.getJSONObject("metadata").toMap();
        }
    }
}

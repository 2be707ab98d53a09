/**
Draws the waveform of an annotation's audio as its poster image, at args.output.
The sound is read from args.input, the annotation's clip, when given, else from the annotation's
span of its media. The size is the poster-resolution setting (640x240 when unset).
@setting poster-resolution string (640x240) size of the waveform posters, WIDTHxHEIGHT
**/
function (args) {
    var a = args.annotation;
    var cmd = ['ffmpeg', '-y', '-v', 'error'];
    if (args.input) {
        cmd.push('-i', args.input);
    } else {
        var mf = a.af.getPipedMedia();
        cmd.push('-ss', (a.start + mf.timeOrigin) / 1000 + '', '-t', (a.stop - a.start) / 1000 + '', '-i', mf.file.getAbsolutePath());
    }
    var size = api.doc.getSetting('poster-resolution', '') || '640x240';
    cmd.push('-filter_complex', 'showwavespic=s=' + size, '-frames:v', '1', args.output);
    if (api.exec(cmd).run() != 0) log.error('ffmpeg failed to draw ' + args.output);
}

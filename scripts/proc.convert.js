/**
Converts every media file of the pipeline with ffmpeg into a temporary copy, which then replaces
it: later views and the page's assets use the converted copies.
Returns false, aborting the section, when ffmpeg fails.
@cachable
@attr format string () extension of the converted copies, the source's when empty
@attr vf string () ffmpeg video filter applied while converting, e.g. scale=320:-2
**/
proc.convert = {
    pipe: function (pipe) {
        for (var i = 0; i < pipe.domain.size(); i++) {
            var media = pipe.domain.get(i).media;
            for (var j = 0; j < media.size(); j++) {
                var pmf = media.get(j);
                if (pmf.isImage()) continue;
                var out = pipe.temp(pmf, attr.format || '');
                var cmd = ['ffmpeg', '-y', '-v', 'error', '-i', pmf.getAbsolutePath()];
                if (attr.vf) cmd.push('-vf', attr.vf);
                cmd.push(out.getAbsolutePath());
                if (api.exec(cmd).run() != 0) {
                    log.error('ffmpeg failed to convert ' + pmf.getAbsolutePath());
                    return false;
                }
                pmf.replaceWith(out.getAbsolutePath());
                log.file(pmf, 'converted');
            }
        }
        return true;
    }
};

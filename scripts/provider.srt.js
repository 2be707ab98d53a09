/**
Reads a SubRip subtitle file (.srt) into an annotation file: each cue becomes one annotation
on one tier.
@label SubRip subtitles
@register extension srt
@attr tier string (subtitles) id of the tier that holds the cues
**/
provider['srt'] = {
	load: function(file, attr) {
		var af = api.createAnnotationFile(file);
		var tier = attr.tier || 'subtitles';
		var text = ('' + api.readFile(file)).replace(/^\uFEFF/, '').replace(/\r/g, '');
		var time = /(\d+):(\d+):(\d+)[,.](\d+)\s*-->\s*(\d+):(\d+):(\d+)[,.](\d+)/;
		var ms = function(m, i) {
			return ((parseInt(m[i]) * 60 + parseInt(m[i + 1])) * 60 + parseInt(m[i + 2])) * 1000 + parseInt(m[i + 3]);
		};
		text.split(/\n\s*\n/).forEach(function(block) {
			var lines = block.split('\n');
			for (var i = 0; i < lines.length; i++) {
				var m = time.exec(lines[i]);
				if (!m) continue;
				af.addAnnotation({ tier: tier, start: ms(m, 1), stop: ms(m, 5), value: lines.slice(i + 1).join('\n').trim() });
				return;
			}
		});
		return [af];
	}
};

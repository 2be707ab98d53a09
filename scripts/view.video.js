/**
One video clip for each selected annotation, with a snapshot of it as poster.
In preview mode the blank assets stand in for both.
**/
view.video = {
    list: function (data) {
        return data.map(function (a) {
            var src = a.clip();
            if (!src) return '';
            return '<video controls preload="none" src="' + src + '" poster="' + a.snap() + '" title="' + esc(a.value) + '"></video>';
        }).join('');
    }
};

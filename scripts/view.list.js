/**
Lists the selected annotations: value, tier and start-stop time.
**/
view.list = {
    list: function (data) {
        return '<ul>' + data.map(function (a) {
            return '<li><span class="value">' + esc(a.value) + '</span> <span class="tier">' + esc(a.tier.id)
                + '</span> <span class="time">' + api.formatDuration(a.start) + '-' + api.formatDuration(a.stop) + '</span></li>';
        }).join('') + '</ul>';
    }
};

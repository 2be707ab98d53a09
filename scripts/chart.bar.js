/**
Bar chart: one bar for each distinct value of the data, as high as the number of times the
value occurs. An item of the data is a value, or an object whose `value` is used.
Bars take the colours that STYLE gives to the values (CHART_COLOR), and their labels.
@chart
**/
chart['bar'] = function(data, {
    id,
    width = 400, // width of the chart, in pixels
    height = 200, // height of the chart, in pixels
}
) {
    var palette = ['#4e79a7', '#f28e2b', '#e15759', '#76b7b2', '#59a14f', '#edc948', '#b07aa1', '#ff9da7'];
    var counts = {}, items = [], max = 0;
    (Array.isArray(data) ? data : []).forEach(function (d) {
        var v = String(d !== null && typeof d === 'object' ? d.value : d);
        if (!(v in counts)) {
            counts[v] = { value: v, count: 0 };
            items.push(counts[v]);
        }
        max = Math.max(max, ++counts[v].count);
    });
    var ns = 'http://www.w3.org/2000/svg';
    var svg = document.getElementById(id);
    svg.setAttribute('width', width);
    svg.setAttribute('height', height);
    var step = items.length ? width / items.length : 0;
    items.forEach(function (it, i) {
        it.color = AVAA_STYLE.colorOfValue(it.value) || palette[i % palette.length];
        it.label = AVAA_STYLE.labelOfValue(it.value) || it.value;
        var h = it.count / max * height;
        var rect = document.createElementNS(ns, 'rect');
        rect.setAttribute('x', i * step + step * 0.1);
        rect.setAttribute('y', height - h);
        rect.setAttribute('width', step * 0.8);
        rect.setAttribute('height', h);
        rect.setAttribute('fill', it.color);
        var title = document.createElementNS(ns, 'title');
        title.textContent = it.label + ': ' + it.count;
        rect.appendChild(title);
        svg.appendChild(rect);
    });
    return { id: id, items: items };
};

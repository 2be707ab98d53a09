/**
Lists the values of a chart with their colours.
**/
legend.list = function (chart, element, options) {
    var ul = document.createElement('ul');
    chart.items.forEach(function (it) {
        var li = document.createElement('li');
        var swatch = document.createElement('span');
        swatch.style.cssText = 'display:inline-block;width:1em;height:1em;margin-right:.5em;background:' + it.color;
        li.appendChild(swatch);
        li.appendChild(document.createTextNode(it.label + ' (' + it.count + ')'));
        ul.appendChild(li);
    });
    element.appendChild(ul);
};

(function (rules) {
    // as Style.colorOf and labelOf: the exact name first, then the first fragment found in it, else ""
    function find(kind, prop, name) {
        var equals = rules[kind].equals[prop], contains = rules[kind].contains[prop];
        if (Object.prototype.hasOwnProperty.call(equals, name)) return equals[name];
        for (var k in contains) {
            if (String(name).indexOf(k) >= 0) return contains[k];
        }
        return '';
    }
    return {
        rules: rules,
        colorOfTier: function (name) { return find('tier', 'colors', name); },
        colorOfValue: function (name) { return find('value', 'colors', name); },
        labelOfTier: function (name) { return find('tier', 'labels', name); },
        labelOfValue: function (name) { return find('value', 'labels', name); }
    };
})(STYLE)

/**
Turns the annotations of the data into their values, e.g. for a chart that counts them: &lt;OP values=""/&gt;.
**/
function (arg, data, content) {
    return data.map(function (a) {
        return String(a.value);
    });
}

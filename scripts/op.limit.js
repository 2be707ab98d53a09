/**
Keeps the first items of the data, as many as the operation's value: &lt;OP limit="3"/&gt;.
**/
function (arg, data, content) {
    return data.slice(0, parseInt(arg, 10));
}

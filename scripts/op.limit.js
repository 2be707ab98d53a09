/**
Keeps the first items of the data, as many as the operation's value: <OP limit="3"/>.
**/
function (arg, data, content) {
    return data.slice(0, parseInt(arg, 10));
}

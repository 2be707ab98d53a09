/**
Guest login: anyone may enter under the name of their choice, without a password.
The name becomes the user's id.
@label Guest login
@param name | the name the guest enters
**/
function(args) {
    if (!args.name) throw "a name is required";
    return { id: args.name };
}

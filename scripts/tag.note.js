/**
A note: the content of the element in a box, <NOTE>text</NOTE>.
@attr class string another class of the box
**/
tag.note = {
    build(element, attr, content) {
        return '<div class="note' + (attr.class ? ' ' + attr.class : '') + '">' + content + '</div>';
    }
};

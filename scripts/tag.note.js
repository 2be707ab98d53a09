/**
A note: the content of the element in a box, <NOTE>text</NOTE>.
@attr kind string a class of the box, after note
**/
tag.note = {
    build(element, attr, content) {
        return '<div class="note' + (attr.kind ? ' ' + attr.kind : '') + '">' + content + '</div>';
    }
};

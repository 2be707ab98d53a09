/**
A note: the content of the element in a box, <NOTE>text</NOTE>.
**/
tag.note = {
    build(element, attr, content) {
        return '<div class="note">' + content + '</div>';
    }
};

/**
A note: the content of the element in a box, &lt;NOTE&gt;text&lt;/NOTE&gt;.
@attr kind string a class of the box, after note
**/
tag.note = {
    build(element, attr, content) {
        return '<div class="note' + (attr.kind ? ' ' + attr.kind : '') + '">' + content + '</div>';
    }
};

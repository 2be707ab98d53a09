/**
Adds a footer at the end of the page's body: &lt;MOD id="footer" text="..."/&gt;.
@attr text string () text of the footer
**/
mod.footer = {
    hook: function (name) {
        if (name !== '/body') return;
        return '<footer class="mod-footer">' + esc(attr.text || '') + '</footer>';
    }
};

/*
 * Copies each attribute of the tag into doc.locals as name to text value when constructed; the tag
 * renders nothing and process() does nothing.
 */
package org.mitatec.tags;

import org.mitatec.DocConverter;
import org.w3c.dom.Element;

public class LOCAL extends TAG {
    public LOCAL(DocConverter doc, Element element) {
        super(doc, element);
        renderable = false;
        for(int i=0; i<element.getAttributes().getLength(); i++){
            doc.locals.put(element.getAttributes().item(i).getNodeName(),
                           element.getAttributes().item(i).getTextContent());
        }
    }

    @Override
    public void process() {

    }
}

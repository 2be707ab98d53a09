package org.mitatec.tags;

import org.mitatec.DocConverter;
import org.w3c.dom.Element;

/**
 * Base class of all tags.
 */
public abstract class TAG {
   /**
    * Current element under processing.
    */
   Element element;
   /**
    * Converter that owns the output and shared state for this tag.
    */
   DocConverter doc;
   /**
    * Defaults to true for every tag.
    */
   public boolean renderable = true;
   public TAG(DocConverter doc, Element element) {
      this.doc = doc;
      this.element = element;
   }
   /**
    * Processes the tag 
    */
   public abstract void process();

}

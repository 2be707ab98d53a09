/*
 * Emits a chart container for a TEST tag in its constructor, and for each EXPECT child writes the
 * expected text alongside the current data JSON. The static __id counter is shared by all TEST
 * instances and numbers the svg and legend ids. canProcess and process add EXPECT to the child
 * handling of the ANNOTATIONS base.
 */
package org.mitatec.tags;

import org.mitatec.DocConverter;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class TEST extends ANNOTATIONS {

   final static Logger log = LoggerFactory.getLogger(TEST.class);
   static public int __id = 0;
   public TEST(DocConverter doc, Element element) {
      super(doc, element);
      // A missing name stops the constructor before any HTML is appended.
      if (!element.hasAttribute("name")) {
         log.warn("TEST tag must have a `name` attribute");
         return;
      }

      element.getAttribute("type");
      // Pre-increment gives the first TEST the id 1, so its svg is chart1 and later tags get
      // chart2, chart3 and so on.
      int id = ++__id;

      doc.html.append("<div class=\"chart\">");
      if (legend != null)
         doc.html.append("<div id=\"legend-" + id + "\" class=\"chart-legend\"></div>");
      doc.html.append("<svg id=\"chart" + id + "\"></svg>");
      if (dataJSON != null) {
         log.debug(dataJSON);
         chartData = dataJSON;
      }
   }

   public String conf;
   public Element legend;
   public String chartData;

   private void expect(Element e) {
      doc.html.append("<p>Expect " + Utils.toPlainContent(e) + "</p>");
      doc.html.append("<p>Data is " + dataJSON + "</p>");
   }

   /**
    * Tag names are compared in upper case, so expect and EXPECT are both accepted.
    */
   @Override
   protected boolean canProcess(Element e) {
      if (e.getTagName().toUpperCase().equals("EXPECT"))
         return true;
      return super.canProcess(e);
   }

   @Override
   protected void process(Element e) {
      super.process(e);
      switch (e.getTagName().toUpperCase()) {
         case "EXPECT":
            expect(e);
            break;
      }
   }
}

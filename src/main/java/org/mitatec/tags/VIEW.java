/*
 * Renders a VIEW tag by running the JavaScript view named by its type attribute and wrapping its
 * output in a div in doc.html. process() registers the view with the pipe, collects attributes,
 * and picks the input the same way PROC does: annotation arrays from the previous step, other
 * data, or the tag's own annotations. The static renderView checks names against the view's
 * documentation, runs the view script with generated glue, and adds a LearnView or LearnError
 * entry. On the first render of a type in a document it also stores the view's CSS and JS for
 * injection. Ticket aborts escape; other errors are recorded.
 */
package org.mitatec.tags;

import java.util.HashMap;
import java.util.List;

import org.mitatec.DocConverter;
import org.mitatec.learn.LearnError;
import org.mitatec.learn.LearnView;
import org.mitatec.model.Annotation;
import org.mitatec.script.MapScriptable;
import org.mitatec.script.ScriptContext;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.ScriptLogger;
import org.mitatec.script.TicketAbortedException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class VIEW extends ANNOTATIONS {

   static final Logger log = LoggerFactory.getLogger(VIEW.class);

   public VIEW(DocConverter doc, Element element) {
      super(doc, element);
   }
   String type;
   @Override
   public void process() {
      super.process();

      if (!element.hasAttribute("type")) {
         log.warn("VIEW tag must have a `type` attribute");
         return;
      }
      MapScriptable attr = new MapScriptable(new HashMap());
      for (int i = 0; i < element.getAttributes().getLength(); i++) {
         attr.put(element.getAttributes().item(i).getNodeName(),
               element.getAttributes().item(i).getTextContent());
      }
      type = element.getAttribute("type");
      String cls = "";
      if (element.hasAttribute("class"))
         cls = element.getAttribute("class");

      // The pipe enters this view before any rendering, so the view is registered even if
      // rendering fails later.
      doc.pipe.enterView(this);

      // An array whose first element is an Annotation replaces the collected annotations, and each
      // element is cast to Annotation. With no data, the stack is used only when no annotations
      // were collected.
      if (data != null && data instanceof NativeArray) {
         NativeArray na = (NativeArray) data;
         if (na.getLength() > 0 && na.get(0) instanceof Annotation) {
            log.debug("Using annotations from last OP data.");
            annotations.clear();
            for (Object o : na)
               annotations.add((Annotation) o);
            renderView(type, annotations, cls, attr);
         } else
            renderView(type, data, cls, attr);
      }
      else if (data != null)
         renderView(type, data, cls, attr);
      else {
         if (annotations.size() == 0)
            fromStack();
         renderView(type, annotations, cls, attr);
      }
   }

   /**
    * Shortcut with no extra CSS class and an empty attribute map.
    */
   protected void renderView(String type, List list) {
      renderView(type, list, "", new MapScriptable(new HashMap()));
   }

   protected void renderView(String type, Object vdata, String cls,
         MapScriptable attr) {
       
      // Keeps the returned value in the inherited result field.
      result = renderView(doc, this, type, vdata, cls, attr);
   }

   /**
    * Static and driven by an ANNOTATIONS argument, so params, learn list and element come from ann
    * rather than from this class.
    */
   private static Object renderView(DocConverter doc, ANNOTATIONS ann,
         String type, Object vdata,
         String cls, MapScriptable attr) {
      Object result = null;
      if (!doc.atk.jsVIEW.containsKey(type)) {
         log.warn("UNHANDLED VIEW: " + type);
         ann.addLearn(ann.element,
               new LearnError("view." + type, "",
                     "Unhandled view type: " + type));
         return null;
      }

      ScriptContext context = null;
      ScriptLogger logger = new ScriptLogger("view." + type);

      try {
         ScriptFile scriptFile = doc.atk.jsVIEW.get(type);

         // The learn view skips name checking. Other views warn about undocumented attributes;
         // type and learn are always allowed.
         if (!"learn".equals(type)) {
            for (Object k : attr.keySet())
               if (!"type".equals(k) && !"learn".equals(k) &&
                     !scriptFile.documentation.attributes.containsKey(k))
                  log.warn(
                        "View `" + type + "` has no attribute `" + k + "`");

            for (Element e : ann.params)
               for (int i = 0; i < e.getAttributes().getLength(); i++) {
                  String k = e.getAttributes().item(i).getNodeName();
                  // A namespaced parameter such as color:bar is checked under its prefix color.
                  if (k.contains(":"))
                     k = k.split(":")[0];
                  if (!scriptFile.documentation.params.containsKey(k) &&
                        !scriptFile.documentation.isWildParam(k))
                     log.warn("View `" + type +
                           "` has no parameter `" +
                           k + "`");
               }
         }

         context = new ScriptContext();
         context.setUsual(doc, logger, vdata);

         context.set("learnList", ann.learnList);
         context.set("attr", attr);
         // The same param elements are exposed under both options and params.
         context.set("options", ann.params.toArray());
         context.set("params", ann.params.toArray());

         context.injectDependencies(scriptFile, logger);

         // An empty view object is declared ahead of the script source, so a script can register
         // itself as view[type] instead of defining VIEW.
         String vars = "var view = {};";
         String code = "";
         // A global VIEW wins over view[type]. A missing view throws, and the error is caught
         // below as a script error.
         code += "var V = typeof VIEW !== 'undefined' ? VIEW : " +
               "view['"+type+"']; ";
         code += "if(!V) throw 'This view type is not defined: " + type +
               "';";

         if (vdata instanceof List && !(vdata instanceof NativeArray))
            code += "data = data.toArray();";
         // Entry points are tried in order: data(data), then list(data), then item called on each
         // element, producing an array of results.
         code += "if(V.data) V.data.apply(V,[data]); ";
         code += "else if(V.list) V.list.apply(V,[data]); ";
         code += "else if(V.item) data.map(a=>V.item(a)); ";
         code += "else throw '" +
               "view has no valid implementation (missing list/item/data)" +
               "'";

         // Script source and glue run as one unit named view.<type>.js, so error messages point at
         // that name.
         result = context.run(vars + scriptFile.content + "\n" + code,
               "view." + type + ".js");

         // A false or undefined result appends no HTML, but the LearnView below is still recorded.
         if (result instanceof Boolean && !(Boolean) result)
            logger.warn("view failed to render (returned 'false')");
         else if (result instanceof Undefined)
            logger.warn("view failed to render (returned 'undefined')");
         else {
            // The wrapper carries view, view-<type> and any class from the tag, for example
            // class="view view-chart wide" for type chart with class wide.
            doc.html.append("<div class=\"view view-" + type + " "
                  + cls + "\">");

            // Array results are appended element by element with no separator; anything else is
            // appended via toString, with a warning unless it is a String.
            if (result instanceof NativeArray)
               for (Object o : (NativeArray) result)
                  doc.html.append(o);
            else {
               doc.html.append(result.toString());
               if (!(result instanceof String))
                  logger.warn("Unexpected return object class, used as string: "
                        + result.getClass().getName());
            }

            doc.html.append("</div>");
         }

         ann.addLearn(ann.element,
               new LearnView(type, "", result, context.stringify(result)),
               logger);

         // CSS is computed once per type per document: each #view in the css() output is replaced
         // by the type's class, so "#view h1" becomes ".view-chart h1" for type chart.
         String vkey = "view-" + type;
         if (!doc.cssToInject.containsKey(vkey)) {
            result = context.run("V.css ? V.css().split('#view').join('." + vkey + "') : '';",
                  "view." + type + ".js[.css()]" + __id);
            doc.cssToInject.put(vkey, result.toString());
         }

         // Declared includes or dependencies are checked against doc.dependencies under
         // include/<name>; a missing one only produces a warning.
         if (!doc.jsToInject.containsKey(vkey)) {
            result = context.run("V.includes || V.dependencies || [];",
                  "view." + type + ".js[.js()]" + __id);
            if (result instanceof NativeArray)
               for (Object dep : (NativeArray) result)
                  if (!doc.dependencies.containsKey("include/" + dep))
                     log.warn("MISSING INCLUDE FILE `" + dep + "` FOR VIEW `" + type + "`");

            // The view's js function is turned into source text and only the text between its
            // first { and last } is kept, after a marker comment. For example "function(){ init();
            // }" becomes the marker followed by " init(); ".
            result = context.run("V.js ? V.js.toString() : '';",
                  "view." + type + ".js[.js()]" + __id);
            // keep only the body of the view's js function
            String jsfunc = result.toString();
            if(!jsfunc.isEmpty() && !jsfunc.equals("null")) {
               jsfunc =
                  "\n/** " + vkey + " **/" +
                  jsfunc.substring(
                     jsfunc.indexOf('{') + 1,
                     jsfunc.lastIndexOf('}')
                  );
            } else
               jsfunc = "";
            // Stored even when empty, so the js step is not repeated for this type in the same
            // document.
            doc.jsToInject.put(vkey, jsfunc);
         }

      } catch (TicketAbortedException ex) {
         // A ticket abort is rethrown as a new exception, never turned into a learn entry.
         log.error("THAT SIMPLE!");
         throw new TicketAbortedException();
      } catch (JavaScriptException ex) {
         // A script may throw the abort object itself, which arrives as the thrown value of a
         // JavaScriptException.
         if (ex.getValue() instanceof TicketAbortedException)
            throw new TicketAbortedException();
         log.error("FAILED VIEW (JS): " + type);
         log.error(ex.getMessage());
         logger.errors.add(ex.getMessage());
         ann.addLearn(ann.element,
               new LearnError("view." + type, "", ex.getMessage()), logger);
      } catch (RhinoException ex) {
         if (ex.getCause() instanceof TicketAbortedException)
            throw new TicketAbortedException();

         log.error("FAILED VIEW: " + type);
         log.warn(ex.getMessage());
         logger.errors.add(ex.getMessage());
         ann.addLearn(ann.element,
               new LearnError("view." + type, "", ex.getMessage()), logger);
         ex.printStackTrace();
      } catch (Exception ex) {
         log.error("FAILED VIEW: " + type);
         log.warn(ex.getMessage());
         logger.errors.add(ex.getMessage());
         ann.addLearn(ann.element,
               new LearnError("view." + type, "", ex.getMessage()), logger);
         ex.printStackTrace();
      } catch (Throwable ex) {
         // Errors that are not Exceptions are only logged: no learn entry is added and the
         // logger's error list is untouched.
         log.warn(ex.getMessage());
         ex.printStackTrace();
      } finally {
         // The context is released on every path, including rethrown aborts.
         if (context != null)
            context.destroy();
      }
      return result;
   }

}

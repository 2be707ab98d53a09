/*
 * Renders a chart tag as HTML plus an inline script that calls the chart script chosen by the
 * lowercased `type` attribute. process() expects `conf` and `legend` to have been filled by
 * process(Element) from CONF and LEGEND children. It takes an inline CONF as given, or else builds
 * a JS object literal from the tag's attributes, the params' attributes and the script's
 * documented template defaults. It records a LearnChart even when the conf fails. Each chart or
 * legend script's content is queued once per type in doc.jsToInject, so many charts on one page
 * share one copy.
 */
package org.mitatec.tags;

import java.util.HashMap;
import java.util.Map;

import org.mitatec.DocConverter;
import org.mitatec.learn.LearnChart;
import org.mitatec.learn.LearnError;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.ScriptLogger;
import org.mitatec.script.doc.Attribute;
import org.mitatec.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class CHART extends ANNOTATIONS {
    static final Logger log = LoggerFactory.getLogger(CHART.class);
    /**
     * Shared by every CHART in the JVM and pre-incremented, so the first chart gets 1; the number
     * makes the element ids `chartN` and `legend-N` distinct within a page.
     */
    public static int __id = 0;

    public String conf;
    public Element legend;
    public String chartData;

    public CHART(DocConverter doc, Element element) {
        super(doc, element);
    }

    @Override
    public void process() {
        super.process();
        if (!element.hasAttribute("type")) {
            log.warn("CHART tag must have a `type` attribute");
            return;
        }
        String type = element.getAttribute("type");
        type = type.toLowerCase();
        ScriptFile scriptFile = doc.atk.jsCHART.get(type);
        ScriptLogger logger = new ScriptLogger("chat."+type);
        if(scriptFile == null) {
            log.error("chart `"+type+"` script file missing");
            logger.error(type+" script file missing");
            addLearn(element, new LearnError(new Exception("chart script file missing: "+type), logger));
            return;
        }

        // This one id links the svg, the legend div, the `chartN` script variable and the `id`
        // entry in the conf.
        int id = ++__id;
        boolean failedConf = false;

        // Without a CONF child (or with a blank one), conf is assembled by hand, starting with the
        // generated id entry.
        if (conf == null || conf.trim().isEmpty()) {
            conf = "{ id:'chart" + id + "', ";
            Map<String, String> eattr = Utils.getElementAttributes(element);
            Map<String, String> confed = new HashMap<String, String>();
            for(String key: eattr.keySet()){
                // `type` chooses the script, so it is left out of the options.
                if(key.equals("type")) continue;
                confed.put(key, eattr.get(key));
            }
            // Element attributes win over param attributes, and among params the first one to give
            // a key wins, because later duplicates are skipped.
            for(Element e: params){
                Map<String, String> attr = Utils.getElementAttributes(e);
                for(String key: attr.keySet()){
                    if(confed.containsKey(key)) continue;
                    confed.put(key, attr.get(key));
                }
            }
            for(Attribute att: scriptFile.documentation.attributes.values()){
                // Defaults fill only keys still missing, so an explicit attribute or param always
                // overrides a template.
                if(!att.defTemplateLiteral.isEmpty() && !confed.containsKey(att.name)) {
                    log.debug("Setting default template literal {}", att.name);
                    String templated = att.defTemplateLiteral;
                    boolean failed = false;
                    for (Attribute att2 : scriptFile.documentation.attributes.values()) {
                        String aname = att2.name;
                        String tk = "${"+aname+"}";
                        // Only names documented by the script are substituted, with confed values,
                        // e.g. a template `${width}/2` with width="400" becomes `400/2`; any other
                        // `${x}` text stays as written.
                        if(templated.contains(tk)){
                            if(confed.containsKey(aname)) {
                                templated = templated.replace(tk, confed.get(aname));
                            } else {
                                // A missing placeholder value drops this default and sets
                                // failedConf, but conf is still finished and learned so the error
                                // can be reported.
                                String err = "The template for `"+att.name+"` uses `"+tk+"` but the attribute `"+aname+"` is not specified";
                                logger.error(err);
                                failed = true;
                                failedConf = true;
                            }
                        }
                    }
                    if(!failed) {
                        log.debug("Templated {}", templated);
                        confed.put(att.name, templated);
                    }
                }
            }
            // Values are written unquoted, so each must already be a valid JS expression:
            // width="400" gives `width:400`, while text values must carry their own quotes.
            // HashMap iteration gives no fixed key order.
            for (Map.Entry<String, String> c : confed.entrySet()) {
                conf += c.getKey() + ":" + c.getValue() + ", ";
            }
            // The closing `atk:1` entry absorbs the trailing comma left by the loop.
            conf += "atk:1}";
        } else {
            // substring(1) drops the CONF text's first character, taken to be `{`, so the id can
            // be spliced in: `{ x:1 }` becomes `{ id:'chart3',  x:1 }`.
            conf = "{ id:'chart" + id + "', " + conf.trim().substring(1);
        }

        if (dataJSON != null) {
            chartData = dataJSON;
        }
        // The learn item is added before the failure check, so a chart whose conf failed is still
        // reported.
        addLearn(element, new LearnChart(doc, "chart."+type ,chartData, conf), logger);

        // A failed conf replaces the whole chart markup with an HTML comment.
        if(failedConf) {
            doc.html.append("<!-- this '" + type + "' chart failed to render because of a problem in its conf -->");
            return;
        }
        doc.html.append("<div class=\"chart chart-"+type.toLowerCase()+"\">");
        if (legend != null) {
            doc.html.append("<div id=\"legend-" + id + "\" class=\"chart-legend chart-legend-"+legend.getAttribute("type")+"\"></div>");
        }
        doc.html.append("<svg id=\"chart" + id + "\"></svg>");

        if (!doc.jsToInject.containsKey("chart-"+type)) {
            doc.jsToInject.put("chart-"+type, doc.atk.jsCHART.get(type).content);
        }
        if(doc.args.debug){
            log.debug(chartData);
        }
        // Data and conf are inlined as JS source; the `chartN` variable declared here is the one
        // the legend call below receives.
        doc.html.append("<script>var data = " + chartData + "; var chart" + id + " = chart['" + type + "'](data, " + conf + ");");
        if(legend != null) {
            Map<String, String> attr = Utils.getElementAttributes(legend);
            String ltype = attr.get("type");
            ScriptFile legendFile = doc.atk.jsLEGEND.get(ltype);
            // A missing legend script is only logged, so the legend div stays empty while the
            // chart still renders.
            if (legendFile == null) {
                logger.error("legend `" + ltype + "` script file missing");
            } else {
                if (!doc.jsToInject.containsKey("legend-"+ltype)) {
                    doc.jsToInject.put("legend-"+ltype, legendFile.content);
                }
                doc.html.append("legend." + ltype + "(chart" + id + ",document.getElementById('legend-" + id + "'),{});");
            }
        }
        doc.html.append("</script>");
        doc.html.append("</div>");
    }

    /**
     * Claims LEGEND, CONF and DATA children on top of those the parent handles.
     */
    @Override
    protected boolean canProcess(Element e) {
        if (e.getTagName().equalsIgnoreCase("LEGEND")) return true;
        if (e.getTagName().equalsIgnoreCase("CONF")) return true;
        if (e.getTagName().equalsIgnoreCase("DATA")) return true;
        return super.canProcess(e);
    }

    /**
     * CONF keeps its plain text content, LEGEND keeps the element itself for its `type` attribute,
     * and DATA is ignored with a warning.
     */
    @Override
    protected void process(Element e) {
        super.process(e);
        switch (e.getTagName().toUpperCase()) {
            case "CONF":
                this.conf = Utils.toPlainContent(e);
                break;
            case "LEGEND":
                this.legend = e;
                break;
            case "DATA":
                log.warn("DATA for chart is deprecated");
                break;
        }
    }
}

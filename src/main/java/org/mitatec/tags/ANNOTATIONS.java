/*
 * Interprets the child elements of an annotations block as a pipeline that builds and reshapes a
 * working list of Annotation objects. processNodeList sends each child tag to a handler. Selection
 * and filter tags match domain annotations by equality, substring, regex and reference-tier
 * clauses, then merge the matches into the list under a mode: add, subtract, intersect or
 * difference. OP, JS and TEST tags run script code in a fresh ScriptContext; an OP result is held
 * in `data` until it turns out to be an array of annotations, which then replaces the list.
 * STACK/UNSTACK move annotations through a side list, SAVE/LOAD keep snapshots in doc.saves, and
 * every step records a learn item.
 */
package org.mitatec.tags;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.mitatec.DocConverter;
import org.mitatec.learn.LearnError;
import org.mitatec.learn.LearnFilter;
import org.mitatec.learn.LearnIf;
import org.mitatec.learn.LearnItem;
import org.mitatec.learn.LearnJS;
import org.mitatec.learn.LearnLoad;
import org.mitatec.learn.LearnLoop;
import org.mitatec.learn.LearnOP;
import org.mitatec.learn.LearnSave;
import org.mitatec.learn.LearnSelect;
import org.mitatec.learn.LearnStack;
import org.mitatec.learn.LearnTest;
import org.mitatec.learn.LearnUnstack;
import org.mitatec.model.Annotation;
import org.mitatec.model.AnnotationFile;
import org.mitatec.model.Save;
import org.mitatec.script.MapScriptable;
import org.mitatec.script.PipeDomainFile;
import org.mitatec.script.ScriptContext;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.ScriptLogger;
import org.mitatec.util.Utils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handlers share the working state: `annotations` is the current list, `data` is a pending script
 * result (null when the list is current), and `stack` is a side list used by STACK and UNSTACK.
 */
@NullMarked
public class ANNOTATIONS extends TAG {
    /**
     * Static, so it counts non-empty JS blocks across all instances; each value names one script
     * source as "js-block-N".
     */
    static int __id = 0;
    static final Logger log = LoggerFactory.getLogger(ANNOTATIONS.class);
    /**
     * Replaced by each script-running handler and destroyed in that handler's finally block, so it
     * is not valid between handlers.
     */
    protected ScriptContext context;
    /**
     * Return value of the last JS block, kept after its context is destroyed.
     */
    public Object result;
    int skipped = 0;
    /**
     * Every LearnItem passed to addLearn, in the order the steps ran.
     */
    public List<LearnItem> learnList = new ArrayList<>();
    /**
     * The working list that selections, filters, ops and scripts read and rewrite.
     */
    ArrayList<Annotation> annotations = new ArrayList<>();
    /**
     * Collected SET elements and their deprecated aliases, in document order.
     */
    ArrayList<Element> params = new ArrayList<>();
    /**
     * Null means `annotations` is current; otherwise this holds the last OP or LOAD value as a
     * script object, which later steps use in place of the list.
     */
    public Object data;
    /**
     * JSON text of `data`, written after an OP or LOAD; SAVE stores this text whenever `data` is
     * non-null.
     */
    public String dataJSON;

    public ANNOTATIONS(DocConverter doc, Element element) {
        super(doc, element);
    }

    /**
     * The block element itself is reported to the progress tracker only after all its children
     * have been handled.
     */
    @Override
    public void process() {
        processNodeList(element.getChildNodes());
        doc.progressTracker.handleBlock(element);
    }

    /**
     * Tag names are compared upper-cased, so `an`, `An` and `AN` all select; text and comment
     * nodes are skipped. IF calls this again for its body, so nested tags act on the same state.
     */
    protected void processNodeList(@NonNull NodeList list) {
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                // Each child element is reported before it is handled, so progress advances even
                // when its handler fails.
                doc.progressTracker.handleBlock(e);
                switch (e.getTagName().toUpperCase()) {
                    case "AN":
                    case "SELECT":
                    case "ANNOTATIONS":
                        processSelect(e);
                        break;
                    case "FILTER":
                        processFilter(e);
                        break;
                    case "STACK":
                        processStack(e);
                        break;
                    case "UNSTACK":
                        processUnstack(e);
                        break;
                    // LOAD/SAVE:
                    case "LOAD":
                        // From internally stored query result
                        processLoad(e);
                        break;
                    case "SAVE":
                        // Into internally stored query result
                        processSave(e);
                        break;
                    case "EXTRA":
                        processExtra(e);
                        break;
                    case "IF":
                        processIF(e);
                        break;
                    case "LOOP":
                        processLOOP(e);
                        break;
                    case "JS":
                        processJS(e);
                        break;
                    case "OP":
                    case "OPERATION":
                        processOp(e);
                        break;
                    case "OPT":
                    case "OPTION":
                    case "ARG":
                    case "SET":
                        // All four aliases land in `params`; only the three other than SET log a
                        // deprecation warning.
                        if (!e.getTagName().toUpperCase().equals("SET")) {
                            log.warn("Deprecated tag " + e.getTagName() + ", use SET instead");
                        }
                        params.add(e);
                        break;
                    case "TEST":
                        processTest(e);
                        break;
                    case "COMMENT":
                        break;
                    default:
                        // Called on sublasses
                        if (canProcess(e)) {
                            process(e);
                        } else {
                            log.warn("Unhandled ANNOTATIONS child tag `" + e.getTagName() + "`");
                        }
                }
            }
        }
        // This checks the enclosing block's `sort` attribute, not the child's. Any value other
        // than "none" sorts the list by natural order, and because IF re-enters this method, the
        // sort also runs after each true IF body.
        if (element.hasAttribute("sort") && !element.getAttribute("sort").equals("none")) {
            Collections.sort(annotations);
        }
    }

    private void processExtra(Element e) {
        // EXTRA receives this instance, so it can reach the working state directly.
        var extra = new EXTRA(this, e);
        extra.process();
    }

    private void processIF(Element e) {
        // The condition sees the pending OP result when there is one, otherwise the list; when
        // true, the IF body is handled inline on the same state.
        var learn = IF.evaluate(doc, e, (data != null) ? data : annotations);
        if (learn.isTrue) {
            processNodeList(e.getChildNodes());
        } else {
            log.info("not processing IF because evaluated to false");
        }
    }

    private void processLOOP(Element e) {
        // Evaluated against the same input as IF, but only the result is logged and the children
        // are not processed.
        var learn = LOOP.evaluate(doc, e, (data != null) ? data : annotations);
        log.info(learn.result);
        log.info("not processing IF because evaluated to false");
    }

    /**
     * Looks up the script by id in doc.atk.jsOP; an unknown id records a LearnError and leaves
     * `data` untouched. Every outcome except a non-Exception Throwable records a learn item.
     */
    protected void runOp(Element element, String id, String arg, String elementContent, MapScriptable attr) {
        var logger = new ScriptLogger("op." + id);
        if (!doc.atk.jsOP.containsKey(id)) {
            log.warn("UNHANDLED OP: " + id);
            logger.errors.add("Unhandled Operation `" + id + "`");
            addLearn(element, new LearnError(id, arg, "Unhandled Operation `" + id + "`"), logger);
        } else {
            try {
                context = new ScriptContext();
                if (data == null) {
                    // Wrapping the list as a script array when nothing is pending means every op
                    // receives an array, and the first op in a chain starts from the current list.
                    data = context.context.newArray(context.scope, annotations.toArray());
                }
                log.debug("OP data type: " + data.getClass().getName());
                // Kept so the LearnOP item can show the value before and after the op.
                var dataBefore = data;
                ScriptFile scriptFile = doc.atk.jsOP.get(id);
                context.setUsual(doc, logger, data);
                // The options map is exposed under both `params` and `attr`, so scripts may use
                // either name.
                context.set("context", getClass().getSimpleName()).set("content", elementContent).set("params", attr).set("attr", attr);
                context.injectDependencies(scriptFile, logger);
                context.evaluateAttr(attr);
                // Stringified before the run, since the op may replace `data`.
                String inputJSON = context.stringify(data);
                String opCode = scriptFile.content;
                // The arg travels as base64 and is decoded with atob inside the script, so an arg
                // such as a"b cannot end the string literal in the generated source.
                String barg = Utils.toBase64(arg);
                // The op file's content must be a function expression. It is called as f(arg,
                // data, content), and the trailing `r` makes its return value the script result.
                String jsCode = "var f = " + opCode.trim() + "; var r = f(atob(\"" + barg + "\"),data,content); r";
                String sourceName = "op." + id + ".js";
                Object jsToRun = context.run(jsCode, sourceName);
                // A string result is treated as further script code: it is run once more and that
                // value becomes `data`. Any other value is used as is.
                if (jsToRun instanceof String) {
                    data = context.run(jsToRun.toString(), "[op-result]" + sourceName);
                } else {
                    data = jsToRun;
                }
                dataJSON = context.stringify(data);
                log.debug("DATA " + data);
                addLearn(element, new LearnOP(id, arg, dataBefore, data, inputJSON, dataJSON), logger);
                // Turns an annotation-array result back into the list; any other result stays
                // pending in `data`.
                fromOpData();
            } catch (JavaScriptException ex) {
                log.error("FAILED OP " + id + "=\"" + arg + "\"");
                ex.printStackTrace();
                log.error(ex.getMessage());
                logger.errors.add(ex.getMessage());
                addLearn(element, new LearnError(id, arg, ex.getMessage()), logger);
            } catch (Exception ex) {
                log.error("FAILED OP: " + id + " = " + arg);
                log.error(ex.getMessage());
                ex.printStackTrace();
                logger.errors.add(ex.getMessage());
                addLearn(element, new LearnError(id, arg, ex.getMessage()), logger);
            } catch (Throwable ex) {
                log.error("FAILED OP THROWABLE: " + id + " = " + arg);
                log.warn(ex.getMessage());
                ex.printStackTrace();
            } finally {
                if (context != null) {
                    context.destroy();
                }
            }
        }
    }

    /**
     * The code attribute is an expression wrapped as `return <code>`. The test passes only when
     * the result stringifies to exactly "true", so truthy values like 1 or "yes" fail. Example:
     * `annotations.length > 0` with three annotations yields "true" and passes.
     */
    protected void runTest(Element element, String name, String code, MapScriptable attr) {
        var logger = new ScriptLogger("test." + name);
        if (code != null && !code.isEmpty()) {
            try {
                this.context = new ScriptContext();
                // Same wrapping as runOp, but the wrapped array is not stored back, so a test
                // never changes `data`.
                Object testData = (data == null) ? this.context.context.newArray(this.context.scope, annotations.toArray()) : data;
                this.context
                        .set("log", logger)
                        .set("api", doc.api)
                        .set("annotations", annotations)
                        .set("bag", doc.bag)
                        .set("data", testData)
                        .set("variables", doc.variables)
                        .set("context", getClass().getSimpleName())
                        .set("attr", attr);
                String jsCode = "var f = function(){ return " + code.trim() + "}; var r = f(); r";
                Object res = context.run(jsCode, "test");
                String resultJSON = this.context.stringify(res);
                boolean fail = true;
                if ("true".equals(resultJSON)) {
                    fail = false;
                }
                if (fail) {
                    // A failure is reported with the document's file name and the test name so it
                    // can be found in the summary.
                    doc.atk.tests.fail("[" + doc.file.getName() + "] " + name);
                } else {
                    doc.atk.tests.pass();
                }
                addLearn(element, new LearnTest(name, fail, !fail, code, resultJSON), logger);
            } catch (JavaScriptException ex) {
                log.error("TEST FAILED: JSEXCEPTION " + name);
                log.error(ex.getMessage());
                logger.errors.add(ex.getMessage());
                addLearn(element, new LearnError(name, "arg", ex.getMessage()), logger);
            } catch (Exception ex) {
                log.error("TEST FAILED: EXCEPTION " + name);
                log.error(ex.getMessage());
                logger.errors.add(ex.getMessage());
                addLearn(element, new LearnError(name, "arg", ex.getMessage()), logger);
            } catch (Throwable ex) {
                log.error("TEST FAILED: THROWABLE " + name);
                log.warn(ex.getMessage());
                ex.printStackTrace();
                addLearn(element, new LearnError(name, "arg", ex.getMessage()), logger);
            } finally {
                if (context != null) {
                    context.destroy();
                }
            }
        } else {
            // A missing or empty code attribute records an error without touching the pass/fail
            // counts.
            addLearn(element, new LearnError(name, "arg", "This test has no code"), logger);
        }
    }

    /**
     * Null elements are ignored and an empty array returns true, so callers check the length
     * separately before adopting a result.
     */
    private boolean isArrayOfAnnotations(NativeArray na) {
        for (int i = 0; i < na.getLength(); i++) {
            Object item = na.get(i);
            if (item != null && !(item instanceof Annotation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A non-empty array made only of annotations replaces the list and clears `data`. An empty
     * array clears both. Any other value, such as an array of strings or numbers, stays pending in
     * `data`.
     */
    protected void fromOpData() {
        if (data != null && data instanceof NativeArray) {
            var na = (NativeArray) data;
            if (na.getLength() > 0 && isArrayOfAnnotations(na)) {
                log.debug("Using annotations from last OP data.");
                annotations.clear();
                for (Object item : na) {
                    annotations.add((Annotation) item);
                }
                data = null;
            }
            // Empty
            if (na.getLength() == 0) {
                log.debug("Last operation returned an empty array, clearing annotations list");
                annotations.clear();
                data = null;
            }
        }
    }

    /**
     * Appends stack members not already in the list, keeping list order first, then stack order;
     * the pending `data` is dropped.
     */
    protected void fromStack() {
        if (stack.isEmpty()) {
            return;
        }
        for (Annotation annotation : stack) {
            if (!annotations.contains(annotation)) {
                annotations.add(annotation);
            }
        }
        data = null;
    }

    /**
     * The name is resolved under doc.folder and written as UTF-8; on failure the stack trace is
     * printed and the success log is skipped.
     */
    protected void writeFile(String name, String content) {
        try {
            FileUtils.writeStringToFile(new File(doc.folder + "/" + name), content, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        log.debug("Wrote artifact " + name);
    }

    protected boolean canProcess(Element e) {
        return false;
    }

    protected void process(Element e) {
    }

    /**
     * Name and code come from attributes; the options map passed on is always empty.
     */
    private void processTest(Element e) {
        Map<String, String> attr = Utils.getElementAttributes(e);
        runTest(e, attr.get("name"), attr.get("code"), new MapScriptable());
    }

    /**
     * Attributes with no ':' and no leading '_' are op ids whose value is the op's arg; the rest
     * are options. Example: `<op filter="x" filter:limit="3"/>` runs op `filter` with arg "x" and
     * options {limit: "3"}.
     */
    private void processOp(Element e) {
        // Can have multiple operations per node
        Map<String, String> attr = Utils.getElementAttributes(e);
        Map<String, MapScriptable> options = new HashMap<>();
        List<String> operations = new ArrayList<>();
        for (String att : attr.keySet()) {
            if (!att.contains(":") && !att.startsWith("_")) {
                operations.add(att);
            }
        }
        for (String att : attr.keySet()) {
            if (att.contains(":") || att.startsWith("_")) {
                String k, v;
                if (att.startsWith(":")) {
                    if (operations.isEmpty()) {
                        log.warn("COULD NOT FIND ANY OPERATION TO ASSOCIATE THIS OPTION AUTOMATICALLY: " + att);
                        continue;
                    }
                    // A leading ':' attaches the option to the last op id collected, with the
                    // colon dropped.
                    k = operations.get(operations.size() - 1);
                    v = att.substring(1);
                } else if (att.startsWith("_")) {
                    if (operations.isEmpty()) {
                        log.warn("COULD NOT FIND ANY OPERATION TO ASSOCIATE THIS OPTION AUTOMATICALLY: " + att);
                        continue;
                    }
                    k = operations.get(operations.size() - 1);
                    // A leading '_' also attaches to the last op id collected, but two characters
                    // are dropped, so "__limit" becomes key "limit".
                    v = att.substring(2);
                } else {
                    // For "op:key", only the first two parts are used, so "a:b:c" gives op "a" and
                    // key "b".
                    String[] parts = att.split(":");
                    k = parts[0];
                    v = parts[1];
                }
                if (!options.containsKey(k)) {
                    options.put(k, new MapScriptable());
                }
                options.get(k).put(v, attr.get(att));
            }
        }
        // Ops run one after another on the same element text; each sees the `data` left by the
        // previous one.
        for (String att : operations) {
            runOp(e, att, attr.get(att), e.getTextContent(), options.getOrDefault(att, new MapScriptable()));
        }
    }

    private void processJS(Element e) {
        // The desc attribute is read and then removed from the element before the code is read; it
        // labels the learn item and the debug log.
        String desc = "";
        if (e.hasAttribute("desc")) {
            desc = e.getAttribute("desc");
            e.removeAttribute("desc");
        }
        String code = Utils.toPlainContent(e).trim();
        // Empty code returns before the counter advances, and no learn item is recorded.
        if (code.isEmpty()) {
            return;
        }
        __id++;
        try {
            context = new ScriptContext();
            // The script gets this instance as `domain` and the Java list itself as `list`, so it
            // can change the list in place. doc.globalJS is prepended to every block.
            context.set("domain", this);
            context.set("variables", doc.variables);
            context.set("list", annotations);
            int before = annotations.size();
            result = context.run(doc.globalJS + "\n" + code, "js-block-" + __id);
            // A non-empty array of annotations replaces the list. A different ArrayList replaces
            // it with each element cast to Annotation. Returning `list` itself keeps the in-place
            // edits.
            if (result instanceof NativeArray) {
                NativeArray na = (NativeArray) result;
                if (na.getLength() > 0 && isArrayOfAnnotations(na)) {
                    annotations.clear();
                    for (Object item : na) {
                        annotations.add((Annotation) item);
                    }
                }
            } else if (result instanceof ArrayList) {
                if (result != annotations) {
                    ArrayList resultList = (ArrayList) result;
                    annotations.clear();
                    for (Object item : resultList) {
                        annotations.add((Annotation) item);
                    }
                }
            } else if (result != null) {
                log.warn("JS: unhandled return class `" + result.getClass().getName() + "`");
            } else {
                log.warn("JS: null result");
            }
            // "self" marks a script that returned the working list itself.
            String resultType = (result != null) ? ((result == annotations) ? "self" : result.getClass().getSimpleName()) : "null";
            log.debug(before + " -> " + annotations.size() + (desc.isEmpty() ? "(" + resultType + ")" : " (" + desc + ")"));
            addLearn(e, new LearnJS(before, annotations.size(), desc, code));
        } catch (Exception ex) {
            // Failures are only logged; no learn item is recorded and the list keeps any in-place
            // edits already made.
            log.warn(ex.getMessage());
            ex.printStackTrace();
        } catch (Throwable ex) {
            log.warn(ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (context != null) {
                context.destroy();
            }
        }
    }

    public void log(String s) {
        System.out.println(s);
    }

    /**
     * A missing id attribute means the key "". An unknown id logs a warning and records a
     * LearnLoad with an empty Save. A saved list restores `annotations` and clears `data`; a saved
     * JSON text becomes the pending `data`.
     */
    private void processLoad(Element e) {
        // Processing an internal save with the id attribute
        String id = "";
        if (e.hasAttribute("id")) {
            id = e.getAttribute("id");
        }
        var logger = new ScriptLogger("<LOAD />");
        Save save = new Save();
        if (!doc.saves.containsKey(id)) {
            logger.warn("The save with id=`" + id + "` does not exist.");
        } else {
            save = doc.saves.get(id);
            if (save.annotations != null) {
                annotations.clear();
                annotations.addAll(save.annotations);
                data = null;
            } else {
                ScriptContext context = null;
                // We have just an json encoded version of the save
                // We create a new context and push that object into the variable "data"
                try {
                    context = new ScriptContext();
                    context.set("log", logger).set("data", data);
                    // The stored JSON is run as script source, so it comes back as a script value
                    // and not a Java string.
                    data = context.run("data = " + save.dataJSON + ";data;", "revive json for LOAD");
                    dataJSON = context.stringify(data);
                    log.debug("DATA FROM LOAD " + data);
                } catch (Exception ex) {
                    addLearn(e, new LearnError("LOAD", "", "can't load from save data: " + ex.getMessage()));
                } finally {
                    if (context != null) {
                        context.destroy();
                    }
                }
                // Afterwards the stored text replaces the re-stringified value, even when reviving
                // failed.
                dataJSON = save.dataJSON;
            }
        }
        addLearn(e, new LearnLoad(MODE_ADD, save), logger);
    }

    /**
     * A pending `data` is saved as its JSON text. Otherwise the list is copied, so later edits do
     * not reach the save; an empty list falls back to the stack. Saving under an existing id
     * overwrites it.
     */
    private void processSave(Element e) {
        String id = "";
        if (e.hasAttribute("id")) {
            id = e.getAttribute("id");
        }
        List<Annotation> list = annotations;
        if (list.size() == 0 && stack.size() > 0) {
            list = stack;
        }
        Save save;
        if (data != null) {
            save = new Save(dataJSON);
        } else {
            save = new Save(new ArrayList<>(list));
        }
        doc.saves.put(id, save);
        addLearn(e, new LearnSave(MODE_ADD, save));
    }

    /**
     * Filled by STACK and read by UNSTACK and SAVE. The mode symbols below are the values that
     * getMode produces and combineWithMode switches on.
     */
    ArrayList<Annotation> stack = new ArrayList<>();
    static final String MODE_ADD = "+";
    static final String MODE_SUBTRACT = "-";
    static final String MODE_INTERSECT = "*";
    static final String MODE_DIFFERENCE = "x";


    /**
     * A pending annotation array is adopted first. Any other pending value is dropped, because
     * `data` is cleared either way. The filter runs on the current list, and the default mode is
     * intersect, so only matches remain.
     */
    private void processFilter(Element e) {
        if (data != null && data instanceof NativeArray) {
            NativeArray na = (NativeArray) data;
            if (na.getLength() > 0 && isArrayOfAnnotations(na)) {
                log.debug("Using annotations from last OP data before processing FILTER tag.");
                annotations.clear();
                for (Object item : na) {
                    annotations.add((Annotation) item);
                }
            }
            data = null;
        }
        String mode = MODE_INTERSECT;
        if (e.hasAttribute("mode"))
            mode = getMode(e.getAttribute("mode"));
        int before = annotations.size();
        List<Annotation> filtered = filter(e, annotations);
        // Under intersect, the resulting order follows `filtered`: grouped by domain file and
        // sorted within each file.
        combineWithMode(annotations, filtered, mode);
        addLearn(e, new LearnFilter(before, annotations.size(), filtered, mode));
    }

    /**
     * If the value is a script expression like <code>${ 'value' }</code>,
     * evaluate it and return the result as a string; otherwise return the value unchanged.
     */
    private String evaluateIfNeeded(String attr, String value) {
        if (value.startsWith("${") && value.endsWith("}")) {
            ScriptContext sc = new ScriptContext();
            try {
                sc.setUsual(doc, doc.logger, new Object());
                // Strips the "${" prefix and the "}" suffix, so "${ 'a' }" becomes " 'a' " before
                // evaluation.
                String s = value.substring(2);
                s = s.substring(0, s.length() - 1);
                return "" + sc.evaluateOneAttr(attr, s);
            } finally {
                sc.destroy();
            }
        }
        return value;
    }

    /**
     * Returns null when the -match value is empty; filter then logs and skips that clause. The
     * value may be a ${...} expression. Example: tier-match="^A" with tier-insensitive="true" also
     * matches tiers starting with "a".
     */
    private Pattern buildMatchPattern(Element e, String att) {
        // Clause "*-match": returns null when the attribute is empty
        int flags = 0;
        Pattern p = null;
        String matchAtt;
        if (e.hasAttribute(att + "-match")) {
            matchAtt = e.getAttribute(att + "-match").trim();
            if (!"".equals(matchAtt)) {
                matchAtt = evaluateIfNeeded(att + "-match", matchAtt);
                if (Utils.isAttrTrue(e, att + "-insensitive")) {
                    flags |= Pattern.CASE_INSENSITIVE;
                }
                if (Utils.isAttrTrue(e, att + "-literal")) {
                    flags |= Pattern.LITERAL;
                }
                if (Utils.isAttrTrue(e, att + "-unicode")) {
                    flags |= Pattern.UNICODE_CASE;
                }
                p = Pattern.compile(matchAtt, flags);
            }
        }
        return p;
    }

    /**
     * All clauses must hold, so they are ANDed. Each name in regexAtts may have an exact form, a
     * -match regex and a -contains substring, all read through Annotation.get. An empty exact
     * value adds no clause.
     */
    private List<Annotation> filter(Element e, List<Annotation> source) {
        List<Annotation> result = new ArrayList<>();
        String[] regexAtts = {"tier", "group", "participant", "value", "file", "file-tag", "tag"};

        // Pattern match in one annotation
        HashMap<String, Pattern> patterns = new HashMap<>();
        // Equality clausies checked with equals
        HashMap<String, String> eqmatch = new HashMap<>();
        // Checks that text attribute contains this string
        HashMap<String, String> contains = new HashMap<>();
        for (String att : regexAtts) {
            // Exact equality
            if (e.hasAttribute(att)) {
                if (!e.getAttribute(att).isEmpty()) {
                    eqmatch.put(att, e.getAttribute(att));
                }
            }

            // Regex matching
            if (e.hasAttribute(att + "-match")) {
                patterns.put(att, buildMatchPattern(e, att));
            }

            // Must contain those
            if (e.hasAttribute(att + "-contains")) {
                contains.put(att, e.getAttribute(att + "-contains"));
            }
        }

        // Compiled only when the attribute is present; it is checked only together with ref-tier.
        Pattern refMatch = (e.hasAttribute("ref-value-match")) ?
                buildMatchPattern(e, "ref-value")
                : null;

        if (eqmatch.isEmpty() && patterns.isEmpty() && contains.isEmpty()) {
            // All clauses empty
        }
        // `limit` caps the total result, and `limit-skip` skips the first N passing annotations
        // across all files. The three per-file names share one value; when several are present,
        // limit-per-file wins over -af, which wins over -eaf. A non-numeric value throws
        // NumberFormatException.
        long limit = 0;
        long afLimit = 0;
        long limitSkip = 0;
        if (e.hasAttribute("limit")) {
            limit = Long.parseLong(e.getAttribute("limit"));
        }
        if (e.hasAttribute("limit-skip")) {
            limitSkip = Long.parseLong(e.getAttribute("limit-skip"));
        }
        if (e.hasAttribute("limit-per-eaf")) {
            afLimit = Long.parseLong(e.getAttribute("limit-per-eaf"));
        }
        if (e.hasAttribute("limit-per-af")) {
            afLimit = Long.parseLong(e.getAttribute("limit-per-af"));
        }
        if (e.hasAttribute("limit-per-file")) {
            afLimit = Long.parseLong(e.getAttribute("limit-per-file"));
        }

        String refTier = "";
        String refValue = "";
        if (e.hasAttribute("ref-tier")) {
            refTier = e.getAttribute("ref-tier");
        }
        if (e.hasAttribute("ref-value")) {
            refValue = e.getAttribute("ref-value");
        }

        // Group annotations by their file, found through the tier

        Map<AnnotationFile, List<Annotation>> byAF = new HashMap<>();
        // Grouping by each annotation's file lets the loop below walk files in domain order and
        // sort each file's annotations separately.
        for (Annotation annotation : source) {
            if (!byAF.containsKey(annotation.tier.af)) {
                byAF.put(annotation.tier.af, new ArrayList<>());
            }
            byAF.get(annotation.tier.af).add(annotation);
        }


        List<AnnotationFile> domainFiles = new ArrayList<>();
        // A non-empty pipe domain takes precedence over doc.domain; processSelect uses the same
        // rule.
        if (doc.pipe.domain.isEmpty()) {
            domainFiles.addAll(doc.domain);
        } else {
            for (PipeDomainFile pdf : doc.pipe.domain) {
                domainFiles.add(pdf.af);
            }
        }

        for (AnnotationFile af : domainFiles) {
            // Annotations whose file is outside the domain are never returned, even when they are
            // in `source`.
            if (!byAF.containsKey(af)) {
                continue;
            }
            // inside domain files, ordered list
            List<Annotation> sample = new ArrayList<>();
            List<Annotation> alist = byAF.get(af);
            // Sorts in place the list owned by byAF, so `source` itself keeps its order.
            Collections.sort(alist);
            for (Annotation annotation : alist) {
                boolean pass = true;
                // Equality match
                for (String att : eqmatch.keySet()) {
                    log.debug("eqmatch: " + att + " -> " + annotation.get(att) + " = " + eqmatch.get(att));
                    if (!annotation.get(att).equals(eqmatch.get(att))) {
                        pass = false;
                    }
                }
                // Substring built match
                for (String att : contains.keySet()) {
                    log.debug("contains: " + att + " -> " + annotation.get(att) + " = " + contains.get(att));
                    if (!annotation.get(att).contains(contains.get(att))) {
                        pass = false;
                    }
                }
                // Pattern match
                for (String att : patterns.keySet()) {
                    if (patterns.get(att) == null) {
                        log.warn("null pattern for att: " + att);
                        continue;
                    }
                    log.debug("pattern: " + att + " ->" + annotation.get(att));
                    // it's a regex pattern
                    if (!patterns.get(att).matcher(annotation.get(att)).find()) {
                        // It does not match the given regex, block
                        pass = false;
                    }
                }
                // With ref-tier set, an annotation needs a refs entry for that tier. ref-value
                // then needs an exact match on the referenced annotation's value, and
                // ref-value-match needs a regex hit. Without ref-tier, both are ignored.
                if (!refTier.isEmpty()) {
                    // Are we in file with referred tier?
                    if (annotation.refs == null) {
                        pass = false;
                    } else {
                        // Is it referring given tier id?
                        if (!annotation.refs.containsKey(refTier)) {
                            pass = false;
                        }
                        // Has it matching value on the referred point in ref-tier
                        else {
                            if (!refValue.isEmpty()) {
                                if (!annotation.refs.get(refTier).value.equals(refValue)) {
                                    pass = false;
                                }
                            }
                            if (refMatch != null) {
                                if (!refMatch.matcher(annotation.refs.get(refTier).value).find()) {
                                    pass = false;
                                }
                            }
                        }
                    }
                }
                if (!pass) {
                    continue;
                }
                // Added to `sample` before the limit checks, so skipped annotations count too.
                // With limit-per-file 2 and limit-skip 1, a file yields one result: the first is
                // skipped, the second is kept, and the third makes the size 3 > 2 and stops the
                // file. Once `limit` results exist, each later file stops at its first passing
                // annotation.
                sample.add(annotation);
                if ((afLimit > 0 && sample.size() > afLimit) || (limit > 0 && result.size() >= limit)) {
                    break;
                }
                if (limitSkip > 0) {
                    limitSkip--;
                    continue;
                }
                // Checked with contains, so an annotation reached twice is kept once.
                if (!result.contains(annotation)) {
                    result.add(annotation);
                }
            }
        }
        return result;
    }

    /**
     * Word aliases map to symbols, and anything else passes through unchanged. So "+", "-", "*"
     * and "x" also work directly, while any other string reaches the default branch of
     * combineWithMode and leaves the target unchanged.
     */
    private String getMode(String mode) {
        if ("add".equals(mode) || "union".equals(mode)) {
            mode = ANNOTATIONS.MODE_ADD;
        }
        if ("sub".equals(mode) || "subtract".equals(mode)) {
            mode = ANNOTATIONS.MODE_SUBTRACT;
        }
        if ("cross".equals(mode) || "intersect".equals(mode)) {
            mode = ANNOTATIONS.MODE_INTERSECT;
        }
        if ("diff".equals(mode) || "difference".equals(mode)) {
            mode = ANNOTATIONS.MODE_DIFFERENCE;
        }
        return mode;
    }

    /**
     * Changes `target` in place. Example with target [a,b] and list [b,c]: add gives [a,b,c],
     * subtract gives [a], intersect gives [b] (in list order), difference gives [c] (list items
     * not in the old target).
     */
    private void combineWithMode(List<Annotation> target, List<Annotation> list, String mode) {
        switch (mode) {
            case MODE_ADD: {
                for (Annotation annotation : list) {
                    if (!target.contains(annotation)) {
                        target.add(annotation);
                    }
                }
                break;
            }
            case MODE_SUBTRACT: {
                for (Annotation annotation : list) {
                    target.remove(annotation);
                }
                break;
            }
            case MODE_INTERSECT: {
                List<Annotation> tmp = new ArrayList<>(target);
                target.clear();
                for (Annotation annotation : list) {
                    if (tmp.contains(annotation)) {
                        target.add(annotation);
                    }
                }
                break;
            }
            case MODE_DIFFERENCE: {
                List<Annotation> tmp = new ArrayList<>(target);
                target.clear();
                for (Annotation annotation : list) {
                    if (!tmp.contains(annotation)) {
                        target.add(annotation);
                    }
                }
                break;
            }
            default:
                log.warn("Unknown mode: " + mode);
                break;
        }
    }

    /**
     * The stack is merged into the list, by add unless a mode is set; the stack itself is kept,
     * and any pending `data` is dropped.
     */
    private void processUnstack(Element e) {
        String mode = MODE_ADD;
        if (e.hasAttribute("mode"))
            mode = getMode(e.getAttribute("mode"));
        int before = annotations.size();
        combineWithMode(annotations, stack, mode);
        data = null;
        addLearn(e, new LearnUnstack(before, annotations, mode));
    }

    private void processStack(Element e) {
        String mode = MODE_ADD;
        if (e.hasAttribute("mode")) mode = getMode(e.getAttribute("mode"));
        int before = stack.size();
        // A pending annotation array is adopted first, so an OP result can be stacked. After
        // merging, the list is emptied so the next selection starts fresh.
        fromOpData();
        combineWithMode(stack, annotations, mode);
        addLearn(e, new LearnStack(before, stack, mode));
        annotations.clear();
        data = null;

    }

    /**
     * Adopts a pending annotation array, gathers every annotation in the domain files, filters
     * them, and merges the matches by add unless a mode is set. sort "+" sorts ascending, "-"
     * sorts descending, and any other value leaves the order as merged.
     */
    private void processSelect(Element e) {
        if (data != null && data instanceof NativeArray) {
            NativeArray na = (NativeArray) data;
            if (na.getLength() > 0 && isArrayOfAnnotations(na)) {
                log.debug("Using annotations from last OP data before processing AN tag.");
                annotations.clear();
                for (Object item : na) {
                    annotations.add((Annotation) item);
                }
            }
            data = null;
        }
        ArrayList<Annotation> list = new ArrayList<>();
        // domain
        if (doc.pipe.domain.isEmpty()) {
            for (AnnotationFile af : doc.domain) {
                list.addAll(af.annotations.values());
            }
        } else {
            for (PipeDomainFile pdf : doc.pipe.domain) {
                list.addAll(pdf.af.annotations.values());
            }
        }
        List<Annotation> result = filter(e, list);
        String sort = "";
        if (e.hasAttribute("sort")) {
            sort = e.getAttribute("sort");
        }
        String mode = MODE_ADD;
        // <an attr group="" mode="add|sub|cross|diff">
        // add - concat the lists
        if (e.hasAttribute("mode")) {
            mode = getMode(e.getAttribute("mode"));
        }
        int before = annotations.size();
        combineWithMode(annotations, result, mode);
        if (!sort.isEmpty()) {
            if (sort.equals("+")) {
                Collections.sort(annotations);
            }

            if (sort.equals("-")) {
                Collections.sort(annotations);
                Collections.reverse(annotations);
            }
        }

        addLearn(e, new LearnSelect(before, annotations.size(), result, mode));

    }

    /**
     * Every item goes both to learnList and to the document; the overload below also attaches the
     * script logger when one is given.
     */
    protected void addLearn(Element e, LearnItem item) {
        addLearn(e, item, null);
    }

    protected void addLearn(Element e, LearnItem item, ScriptLogger logs) {
        learnList.add(item);
        if (logs != null) item.logs = logs;
        doc.addLearn(e, item);
    }
}

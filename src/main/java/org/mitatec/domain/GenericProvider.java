package org.mitatec.domain;

import java.io.File;
import java.util.List;

import org.mitatec.DocConverter;
import org.mitatec.formats.Generic;
import org.mitatec.model.AnnotationFile;
import org.mitatec.script.MapScriptable;
import org.mitatec.script.ScriptContext;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.ScriptLogger;
import org.mitatec.util.Utils;
import org.mozilla.javascript.Context;
import org.w3c.dom.Element;

/**
 * A PROVIDER element: runs the provider script named by its id on the file its file attribute
 * names, and adds the annotation files the script returns to the document's domain.
 */
public class GenericProvider {
	DocConverter doc;
	Element element;

	public GenericProvider(DocConverter doc, Element element) {
		this.doc = doc;
		this.element = element;
	}

	/**
	 * Throws when no provider script has this id.
	 */
	public void load() throws Exception {
		String id = element.getAttribute("id");
		ScriptFile scriptFile = doc.atk.jsPROVIDER.get(id);
		if (scriptFile == null) {
			throw new Exception("unknown provider `" + id + "`");
		}
		// the file is resolved as the path of a FILE element is
		Element fileElement = element.getOwnerDocument().createElement("FILE");
		// The FILE element is created but never attached, so the config DOM is unchanged.
		fileElement.setAttribute("path", element.getAttribute("file"));
		Generic resolver = new Generic(doc);
		resolver.parseElement(fileElement);
		File file = resolver.file;

		// the files the script creates are keyed by the provider's file
		doc.api.currentDomainKey = element.getAttribute("file");
		// currentDomainKey stays set after load returns, until another provider sets it.
		ScriptContext context = new ScriptContext();
		try {
			ScriptLogger logger = new ScriptLogger("provider." + id);
			context.setUsual(doc, logger, null);
			context.set("file", file)
				.set("attr", new MapScriptable(Utils.getElementAttributes(element)))
				.set("context", getClass().getSimpleName());
			context.injectDependencies(scriptFile, logger);
			Object result = context.runComponent(scriptFile, "COMPONENT.load.apply(COMPONENT,[file, attr]);");
			// The script must return a list whose items convert to AnnotationFile. Each item gets
			// doc set before it joins the domain.
			for (Object o : (List<?>) result) {
				AnnotationFile af = (AnnotationFile) Context.jsToJava(o, AnnotationFile.class);
				af.doc = doc;
				doc.domain.add(af);
			}
		} finally {
			// Runs even when the script throws.
			context.destroy();
		}
	}
}

/*
 * Installs, once when the class is loaded, a global Rhino context factory that turns on Java map
 * access by property and leaves every other feature at its default.
 */
package org.mitatec.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class ScriptConfigurator {
	static final Logger log = LoggerFactory.getLogger(ScriptConfigurator.class);
	static {
		ContextFactory.initGlobal(new ContextFactory() {
			@Override
			protected boolean hasFeature(Context cx, int featureIndex) {
        log.debug("HAS FEATURE" + featureIndex);
        // always let scripts read Java maps by property, as attr.type
        if(featureIndex == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS) {
          return true;
        }
				return super.hasFeature(cx, featureIndex);
			}
		});
	}
}

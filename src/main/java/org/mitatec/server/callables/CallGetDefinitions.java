/*
 * Gathers the documentation of the loaded scripts of every category into one "definitions" object.
 * addScripts creates one object per category and fills a shared "settings" array. The loops after
 * it add logos, chart source code, images and the extension lists to the provider, chart and misc
 * entries. Those loops look up entries that addScripts created, so the addScripts calls must come
 * first.
 */
package org.mitatec.server.callables;

import java.io.File;
import java.util.Map;

import org.mitatec.MitaTec;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.doc.ScriptDoc;
import org.mitatec.script.doc.Setting;
import org.mitatec.server.Client;
import org.mitatec.util.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallGetDefinitions extends Callable {
	
	protected static Logger log = LoggerFactory.getLogger(CallGetDefinitions.class);

	@Override
	public JSONObject call(Client c, JSONObject o) {

		JSONObject r = new JSONObject();
		JSONObject def = new JSONObject();

		// The settings array goes into def before any addScripts call, because addScripts fetches
		// it from def by key to append each script's settings.
		JSONArray settings = new JSONArray();
		def.put("settings", settings);

		addScripts(def, "view", atk.jsVIEW);
		addScripts(def, "chart", atk.jsCHART);
		addScripts(def, "legend", atk.jsLEGEND);
		addScripts(def, "tag", atk.jsTAG);
		addScripts(def, "op", atk.jsOP);
		addScripts(def, "mod", atk.jsMOD);
		addScripts(def, "proc", atk.jsPROC);
		addScripts(def, "provider", atk.jsPROVIDER);
		addScripts(def, "misc", atk.jsMISC);
		
		def.put("mfExtensions", new JSONArray(MitaTec.mfExtensions));
		// Provider extensions are appended to this same array after it is placed in def.
		// "afExtensions" therefore ends up holding the base list plus every extension a provider
		// registers.
		JSONArray extensions = new JSONArray(MitaTec.afExtensions);
		
		def.put("afExtensions", extensions);
		JSONObject providers = new JSONObject();
		def.put("proExtensions", providers);
		// proExtensions maps each extension to its provider key. If two providers register the
		// same extension, the later one in iteration order overwrites the mapping, while
		// afExtensions receives the extension twice.
		for(String k:atk.jsPROVIDER.keySet()){
			ScriptFile sfp = atk.jsPROVIDER.get(k);
			for(String ext:sfp.documentation.registeredExtensions){
				providers.put(ext, k);	
				extensions.put(ext);
			}
			
			File sif = atk.getDependencyFile("images/provider." + k + ".png");
			// A missing image skips only the logo, since the provider's extensions were already
			// registered above. A failed encode is logged and the response still goes out.
			if(!sif.exists()) continue;
			try {
				String b64 = Utils.fileToBase64(sif);
				def.getJSONObject("provider").getJSONObject(k).put("logo", b64);
			} catch(Exception ex){
				ex.printStackTrace();
				log.warn("Could not load attach provider logo " + sif.getAbsolutePath());
			}
		}
		
		for(String k: atk.jsCHART.keySet()){
			ScriptFile sf = atk.jsCHART.get(k);
			// Unlike the other categories, charts also carry their full script source as "code".
			def.getJSONObject("chart").getJSONObject(k).put("code", sf.content);
			
			File sif = atk.getDependencyFile("images/chart." + k + ".png");
			if(!sif.exists()) continue;
			try {
				String b64 = Utils.fileToBase64(sif);
				def.getJSONObject("chart").getJSONObject(k).put("img", b64);
			} catch(Exception ex){
				ex.printStackTrace();
				log.warn("Could not load attach chart img " + sif.getAbsolutePath());
			}
		}
		
		for(String k: atk.jsMISC.keySet()){
			File sif = atk.getDependencyFile("images/misc." + k + ".png");
			if(!sif.exists()) continue;
			try {
				String b64 = Utils.fileToBase64(sif);
				def.getJSONObject("misc").getJSONObject(k).put("img", b64);
			} catch(Exception ex){
				ex.printStackTrace();
				log.warn("Could not load attach misc img " + sif.getAbsolutePath());
			}
		}
		

		r.put("definitions", def);

		return reply(r);
	}

	private void addScripts(JSONObject def, String type, Map<String, ScriptFile> map) {
		JSONObject t = new JSONObject();
		def.put(type, t);
		for (Map.Entry<String, ScriptFile> e : map.entrySet()) {
			ScriptDoc d = e.getValue().documentation;
			t.put(e.getKey(), d.toJSON());
			// Settings from all categories land in one flat array, without deduplication.
			for (Setting setting : d.settings.values()) {
				def.getJSONArray("settings").put(setting.toJSON());
			}
		}
	}

}

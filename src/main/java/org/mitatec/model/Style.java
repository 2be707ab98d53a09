/*
 * Holds color and label rules for tiers and annotation values, plus a list of CSS strings, and
 * answers lookups against them. Each kind of lookup has an exact-name map and a substring map. The
 * exact map is tried first, then the first substring key found in the name. Styles are layered by
 * copying one and calling inherit with another, whose entries overwrite matching keys. The rules
 * become nested JSON that is spliced into a chart helper script.
 */
package org.mitatec.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mitatec.util.Utils;
import org.json.JSONObject;

public class Style {

	/**
	 * Inner and non-static, so each instance belongs to a Style; colors and labels are keyed by a
	 * full name or a name fragment.
	 */
	public class StyleMap {
		JSONObject toJSON() {
			return new JSONObject().put("colors", colors).put("labels", labels);
		}
		StyleMap() {
		}
		/**
		 * Both maps are copied into fresh HashMaps, so later edits to the copy leave the source
		 * untouched.
		 */
		StyleMap(StyleMap sm) {
			colors = new HashMap<>(sm.colors);
			labels = new HashMap<>(sm.labels);
		}
		/**
		 * Entries from sm replace existing ones with the same key; all other keys are kept.
		 */
		void inherit(StyleMap sm) {
			colors.putAll(sm.colors);
			labels.putAll(sm.labels);
		}
		void clear() {
			colors.clear();
			labels.clear();
		}
		public Map<String, String> colors = new HashMap<>();
		public Map<String, String> labels = new HashMap<>();
	}

	public Style() {
	}

	public Style(Style style) {
		tierEqualsMatch = new StyleMap(style.tierEqualsMatch);
		tierContainsMatch = new StyleMap(style.tierContainsMatch);
		valueEqualsMatch = new StyleMap(style.valueEqualsMatch);
		valueContainsMatch = new StyleMap(style.valueContainsMatch);
		css = new ArrayList<>(style.css);
	}

	public void inherit(Style style) {
		tierEqualsMatch.inherit(style.tierEqualsMatch);
		tierContainsMatch.inherit(style.tierContainsMatch);
		valueEqualsMatch.inherit(style.valueEqualsMatch);
		valueContainsMatch.inherit(style.valueContainsMatch);
		css.addAll(style.css);
	}

	public String colorOfTier(String name) {
		return colorOf(name, tierEqualsMatch, tierContainsMatch);
	}

	public String colorOfValue(String name) {
		return colorOf(name, valueEqualsMatch, valueContainsMatch);
	}

	/**
	 * Returns the empty string when nothing matches. Substring keys are scanned in HashMap order,
	 * so when several occur in name the winner is not fixed; for example keys "sp" and "speaker"
	 * both match "speaker1".
	 */
	String colorOf(String name, Style.StyleMap smEquals, Style.StyleMap smIncludes) {
		if(smEquals.colors.containsKey(name)) {
			return smEquals.colors.get(name);
		}
		for(String k: smIncludes.colors.keySet()) {
			if(name.contains(k)) {
				return smIncludes.colors.get(k);
			}
		}
		return "";
	}

	public String labelOfTier(String name) {
		return labelOf(name, tierEqualsMatch, tierContainsMatch);
	}

	public String labelOfValue(String name) {
		return labelOf(name, valueEqualsMatch, valueContainsMatch);
	}

	String labelOf(String name, StyleMap smEquals, StyleMap smIncludes) {
		if(smEquals.labels.containsKey(name)) {
			return smEquals.labels.get(name);
		}
		for(String k: smIncludes.labels.keySet()) {
			if(name.contains(k)) {
				return smIncludes.labels.get(k);
			}
		}
		return "";
	}

	public String getHelperScript () {
		String script = Utils.readResource("style-helper-for-charts.js");
		// Every occurrence of STYLE in the resource text is replaced with the rule JSON, which
		// does not include css.
		script = StringUtils.replace(script, "STYLE", toJSON().toString());
		return script;
	}

	public JSONObject toJSON() {
		JSONObject style = new JSONObject();
		JSONObject styleTier = new JSONObject();
		style.put("tier", styleTier);
		styleTier.put("equals", tierEqualsMatch.toJSON());
		styleTier.put("contains", tierContainsMatch.toJSON());
		JSONObject styleValue = new JSONObject();
		style.put("value", styleValue);
		styleValue.put("equals", valueEqualsMatch.toJSON());
		styleValue.put("contains", valueContainsMatch.toJSON());
		return style;
	}

	public void clear() {
		css.clear();
		tierEqualsMatch.clear();
		tierContainsMatch.clear();
		valueEqualsMatch.clear();
		valueContainsMatch.clear();
	}

	public StyleMap tierEqualsMatch = new StyleMap();
	public StyleMap tierContainsMatch = new StyleMap();
	public StyleMap valueEqualsMatch = new StyleMap();
	public StyleMap valueContainsMatch = new StyleMap();
	public ArrayList<String> css = new ArrayList<>();
}

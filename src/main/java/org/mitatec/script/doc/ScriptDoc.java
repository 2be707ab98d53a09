package org.mitatec.script.doc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mitatec.script.ScriptFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptDoc {
	private static final Logger log = LoggerFactory.getLogger(ScriptDoc.class);

	/**
	 * True only when the name, cut at its first hyphen, is a declared wild param; for example,
	 * "color-2" is checked as "color".
	 */
	public boolean isWildParam(String k) {
		if (k.contains("-")) { // remove suffix
			k = k.split("-")[0]; // support for multiple sets
		}
		return params.containsKey(k) && params.get(k).wild;
	}

	/**
	 * Turns each chart option line, "name = default, // comment", into a chart Param and an
	 * Attribute whose default is that value, stopping at the closing brace.
	 */
	private void parseChart() {
		String s = this.script;

		// chart options start after: function(data, {
		int begin = s.indexOf("function(data, {");
		// The marker is 16 characters long, so the scan starts right after its opening brace.
		s = s.substring(begin + 16).trim();

		for (String line : s.split("\n")) {
			String comment = "";
			line = line.trim();
			if (line.contains("//")) {
				// For "width = 640, // chart width", the code part is "width = 640," and the
				// comment is "chart width".
				String[] parts = line.split("//");
				line = parts[0].trim();
				comment = parts[1].trim();
			}

			String left;
			String right;
			int p = line.indexOf(" = ");
			if (p == -1) {
				// A line without " = " keeps only its name, with commas removed, so a "}," line
				// reduces to "}" and ends the loop.
				left = line.replace(",", "");
				right = "";
			} else {
				left = line.substring(0, p).trim();
				right = line.substring(p + 3).trim();
			}

			left = left.trim();

			// End?
			if (left.equals("}")) {
				break;
			}

			// Process line
			if (left.equals("id")) {
				// nop
			} else {
				right = right.trim();
				// Drops the trailing comma, so "640," becomes the default "640".
				if (right.length() > 0 && right.charAt(right.length() - 1) == ',') {
					right = right.substring(0, right.length() - 1);
				}

				String defaultTemplateLit = "";
				// A comment like "label text $$ `${x}`" splits at $$. The first part stays the
				// description, and the second becomes the attribute default, replacing the value
				// from the code.
				if (comment.contains("$$")) { // default given as template literal after $$
					String[] commentParts = comment.split(Pattern.quote("$$"));
					comment = commentParts[0];
					defaultTemplateLit = commentParts[1];
				}

				// Chart params go only into the params map, not paramsList, so toJSON never lists
				// them under params.
				params.put(left, new Param(left + " = " + right + " | " + comment, true));

				// attribute
				Attribute att = new Attribute(left + " string () " + comment);
				att.choices = "";
				att.def = right;
				if (!defaultTemplateLit.isEmpty()) {
					att.def = defaultTemplateLit;
					att.defTemplateLiteral = defaultTemplateLit;
				}

				attributes.put(left, att);
			}
		}
	}

	String id; // ID

	public boolean cachable = false;
	boolean experimental = false; // @experimental
	boolean hidden = false; // @hidden (hidden elements, not shown in documentation)
	boolean deprecated = false; // @deprecated deprecated notice
	String deprecatedNotice = ""; // @deprecated deprecated notice

	boolean novalue = false;

	String category = ""; // @category category
	String label = ""; // @label label
	String type = ""; // @type type
	String author = ""; // @author author
	String desc = ""; // core description

	// @log changes
	// @param param name|desc|default value
	// @attr attribute

	String script; // JS code
	public Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

	public Map<String, Param> params = new LinkedHashMap<String, Param>();
	List<Param> paramsList = new ArrayList<Param>(); // used for keeping the order

	public Map<String, Setting> settings = new LinkedHashMap<String, Setting>();

	List<String> oldNames = new ArrayList<String>();
	List<String> sampleLines = new ArrayList<String>();
	List<String> licenses = new ArrayList<String>(); // @license name (http://...)
	List<String> logs = new ArrayList<String>(); // CHANGELOG
	List<String> todo = new ArrayList<String>(); // @todo todolist
	List<String> images = new ArrayList<String>(); // @image src

	public List<String> dependencies = new ArrayList<String>(); // @dependency lib { url }
	List<Input> inputs = new ArrayList<Input>(); // @input type desc
	List<Input> outputs = new ArrayList<Input>(); // @output type desc
	List<Sample> samples = new ArrayList<Sample>(); // @sample code
	public String style; // CSS

	public List<String> registeredExtensions = new ArrayList<String>();

	/**
	 * Flags that are false, an empty type, and empty oldNames, settings or licenses are left out.
	 * Attributes and params are always written, and hidden params are skipped.
	 */
	public JSONObject toJSON() {
		JSONObject j = new JSONObject();
		j.put("id", this.id);

		JSONArray attributes = new JSONArray();
		for (Attribute attr : this.attributes.values())
			attributes.put(attr.toJSON());

		j.put("desc", this.desc);
		j.put("label", this.label);
		if (!this.type.isEmpty())
			j.put("type", this.type);
		if (this.novalue)
			j.put("novalue", true);

		if (this.hidden)
			j.put("hidden", true);
		if (this.deprecated)
			j.put("deprecated", true);
		if (this.experimental)
			j.put("experimental", true);
		if (this.cachable)
			j.put("cachable", true);

		if (!this.oldNames.isEmpty())
			j.put("oldNames", this.oldNames);

		j.put("attributes", attributes);

		JSONArray params = new JSONArray();
		for (Param p : this.paramsList) {
			if (p.hidden)
				continue;

			params.put(p.toJSON());
		}
		j.put("params", params);

		if (this.settings.size() > 0) {
			JSONArray settings = new JSONArray();
			for (Setting s : this.settings.values())
				settings.put(s.toJSON());
			j.put("settings", settings);
		}

		if (!this.licenses.isEmpty()) {
			j.put("licenses", this.licenses);
		}

		return j;
	}

	/**
	 * Returns the description up to, but not including, its first period; for example, "Sorts
	 * rows. Keeps header." gives "Sorts rows". Without a period, the whole text is returned.
	 */
	public String getShortDesc() {
		String s = this.desc;
		int p = this.desc.indexOf(".");
		if (p < 0)
			return s;

		return s.substring(0, p);
	}

	/**
	 * VIEW and PROC lines open a tag typed with this id. OPT, SET and OP lines become indented
	 * self-closing tags, and any other line is indented as is. Each opened tag is closed after a
	 * "..." line.
	 */
	public void makeSample() {
		if (this.sampleLines.isEmpty())
			return;

		String sample = "";
		boolean isView = false;
		boolean isProc = false;

		for (String s : this.sampleLines) {
			if (s.startsWith("VIEW")) {
				isView = true;
				sample += "<VIEW type=\"" + this.id + "\"" + s.replaceAll("VIEW", "") + ">\n";
			} else if (s.startsWith("PROC")) {
				isProc = true;
				sample += "<PROC type=\"" + this.id + "\"" + s.replaceAll("PROC", "") + ">\n";
			} else {
				// OPT must be tested before OP, since "OPT" also starts with "OP"; it is written
				// as a SET tag.
				if (s.startsWith("OPT")) {
					sample += "    <" + s.replace("OPT", "SET") + " />\n";
				} else if (s.startsWith("SET")) {
					sample += "    <" + s + " />\n";
				} else if (s.startsWith("OP")) {
					sample += "    <" + s + " />\n";
				} else {
					sample += "    " + s + "\n";
				}
			}
		}

		if (isView) {
			sample += "   ...\n";
			sample += "</VIEW>";
		}

		if (isProc) {
			sample += "   ...\n";
			sample += "</PROC>";
		}

		this.samples.add(new Sample(this.id, sample));

		// Clearing the buffer lets later @sample lines start a new sample.
		this.sampleLines.clear();
	}

	public ScriptDoc(ScriptFile f) {
		this.id = f.name;
		String s = f.content;
		this.script = s;

		/**
		 * Look for documentation
		 */
		int begin = s.indexOf("/**");
		// Without both markers, the doc keeps only its id and script.
		if (begin < 0)
			return;
		int end = s.indexOf("**/");
		if (end < 0)
			return;

		s = s.substring(begin + 3, end).trim();
		String lines[] = s.split("\n");

		for (String line : lines) {
			line = line.trim();

			if (line.isEmpty())
				continue;

			if (line.charAt(0) == '@') {
				// The tag name runs from after '@' to the first space, and the rest is the value.
				// "@label My view" gives "label" and "My view", while a bare "@hidden" gives an
				// empty value.
				begin = line.indexOf(" ");
				if (begin < 0) {
					begin = line.length();
				}

				String param = line.substring(1, begin).trim();
				String value = line.substring(begin).trim();

				switch (param) {
				// ignored
				case "deprec":
				case "credits":
					break;

				// basics
				case "label":
					this.label = value;
					break;
				case "type":
					this.type = value;
					break;
				case "hidden":
				case "internal":
					this.hidden = true;
					break;
				case "deprecated":
					this.deprecated = true;
					this.deprecatedNotice = value;
					break;
				case "experimental":
					this.experimental = true;
					break;
				case "category":
					this.category = value;
					break;
				case "novalue":
					this.novalue = true;
					break;
				case "cachable":
					this.cachable = true;
					break;

				// more info
				case "license":
					this.licenses.add(value);
					break;
				case "log":
					this.logs.add(value);
					break;
				case "todo":
					this.todo.add(value);
					break;
				case "author":
					this.author = value;
					break;

				case "dependency":
					this.dependencies.add(value);
					break;

				// advanced
				case "attr":
					boolean deprec = value.startsWith("@deprecated");
					boolean masked = value.startsWith("@masked");

					// Strips the prefix by its length: 11 characters for "@deprecated" and 7 for
					// "@masked".
					if (deprec)
						value = value.substring(11).trim();
					if (masked)
						value = value.substring(7).trim();

					Attribute attr = new Attribute(value);
					attr.deprecated = deprec;
					attr.masked = masked;
					this.attributes.put(attr.name, attr);

					break;
				case "opt":
					// With no break, @opt falls through after the warning and is handled exactly
					// as @param.
					Documentation.log.warn("Deprecated @opt, use @param, in " + f.name);
				case "param":
					Param p = new Param(value);
					this.params.put(p.name, p);
					this.paramsList.add(p);
					break;
				case "input":
					this.inputs.add(new Input(value));
					break;
				case "output":
					this.outputs.add(new Input(value));
					break;

				case "sample":
					sampleLines.add(value);
					break;
				case "chart": // ADVANCED: @chart (fetch chart argument automatically)
					parseChart();
					break;
				case "image": // image attached to the last sample, if any
					// Flushing pending sample lines first attaches the image to the sample written
					// just above it; before any sample, the image belongs to the script itself.
					this.makeSample();

					if (this.samples.isEmpty()) {
						this.images.add(value);
					} else {
						this.samples.get(this.samples.size() - 1).images.add(value);
					}
					break;
				case "oldname": // @oldname AddToBoat
					this.oldNames.add(value);
					break;

				case "register":
					if (value.startsWith("extension ")) {
						// "extension " is 10 characters long, so "@register extension csv"
						// registers "csv".
						this.registeredExtensions.add(value.substring(10).trim());
					} else {
						log.warn("INVALID @register "+value);
					}
					break;

				case "setting":
				case "global":
					Setting setting = new Setting(value);
					this.settings.put(setting.name, setting);
					break;

				default:
					log.warn("UNKNOWN DOCUMENTATION PARAMETER: @" + param + " (" + f.name + ")");
					break;
				}
			} else if (!line.startsWith("//")) { // DESC
				this.desc = this.desc + (this.desc.isEmpty() ? "" : "\n") + line;
			}
		}

		// Sample
		this.makeSample();
	}
}

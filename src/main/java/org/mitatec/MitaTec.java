/*
 * Entry point of the program. main parses the arguments and builds one MitaTec. It then runs the
 * requested actions in a fixed order: documents, then the test document, then the documentation,
 * and last the websocket server, on which it blocks. The constructor takes the working directory
 * as root, reads the config there and loads the scripts into nine maps by kind, which converters
 * and the server reach through this object.
 */
package org.mitatec;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.beust.jcommander.JCommander;

import org.apache.commons.io.FilenameUtils;
import org.mitatec.script.ScriptConfigurator;
import org.mitatec.script.ScriptFile;
import org.mitatec.script.doc.Documentation;
import org.mitatec.server.Server;
import org.mitatec.util.Tests;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start of the program: parses the arguments, loads the config and the scripts of the
 * toolkit root (the working directory), then converts documents, runs a test document, generates
 * the documentation or starts the websocket server.
 */
public class MitaTec {

	private static final Logger log = LoggerFactory.getLogger(MitaTec.class);

	// annotation and media file extensions that the program reads
	public static final String[] afExtensions = { "eaf" };
	public static final String[] mfExtensions = { "mp4", "webm", "ogv", "mov", "mkv", "avi", "mp3", "wav", "ogg", "m4a" };

	/**
	 * The working directory with forward slashes; other paths are built by appending "/" and a
	 * name to it.
	 */
	public String path;
	public AVAAConf conf;
	public Args args;
	public Tests tests = new Tests();

	/**
	 * Maps script id to script, for scripts/view.<id>.js and likewise for the other kinds below.
	 * reloadScripts empties and refills these same map objects.
	 */
	public Map<String, ScriptFile> jsVIEW = new HashMap<>();
	public Map<String, ScriptFile> jsCHART = new HashMap<>();
	public Map<String, ScriptFile> jsLEGEND = new HashMap<>();
	public Map<String, ScriptFile> jsTAG = new HashMap<>();
	public Map<String, ScriptFile> jsOP = new HashMap<>();
	public Map<String, ScriptFile> jsMOD = new HashMap<>();
	public Map<String, ScriptFile> jsPROC = new HashMap<>();
	public Map<String, ScriptFile> jsPROVIDER = new HashMap<>();
	public Map<String, ScriptFile> jsMISC = new HashMap<>();

	public MitaTec(Args args) {
		this.args = args;
		// the global Rhino ContextFactory must be installed before the first ScriptContext
		new ScriptConfigurator();
		path = FilenameUtils.separatorsToUnix(new File("").getAbsolutePath());
		conf = new AVAAConf(new File(path, AVAAConf.FILE_NAME));
		reloadScripts();
	}

	public static void main(String[] argv) throws Exception {
		Args args = new Args();
		args.jcommander = JCommander.newBuilder().addObject(args).programName("mitatec").build();
		args.jcommander.parse(argv);
		if (args.help) {
			args.jcommander.usage();
			return;
		}
		MitaTec atk = new MitaTec(args);
		for (String document : args.documents) {
			DocConverter doc = new DocConverter(atk, new File(document).getAbsoluteFile());
			if (!args.lang.isEmpty()) doc.setLang(args.lang);
			doc.parse();
			// A domain file that failed is only logged, and the build goes on without it.
			doc.domainFilesError.forEach((file, error) -> log.error("Domain file {} left out: {}", file, error));
			doc.build();
		}
		if (args.test != null) Tests.run(atk, new File(args.test).getAbsolutePath());
		if (args.doc) Documentation.generate(atk);
		// join keeps main waiting until stop() is called on the server.
		if (args.server) Server.start(atk, args.host, args.port).join();
	}

	/**
	 * (Re)loads every scripts/<kind>.<id>.js into the map of its kind.
	 */
	public void reloadScripts() {
		Map<String, Map<String, ScriptFile>> kinds = Map.of("view", jsVIEW, "chart", jsCHART, "legend", jsLEGEND,
				"tag", jsTAG, "op", jsOP, "mod", jsMOD, "proc", jsPROC, "provider", jsPROVIDER, "misc", jsMISC);
		kinds.values().forEach(Map::clear);
		// listFiles gives null when the folder is missing or cannot be listed.
		File[] files = new File(path + "/scripts").listFiles((dir, name) -> name.endsWith(".js"));
		if (files == null) {
			log.warn("No scripts folder at {}/scripts", path);
			return;
		}
		for (File f : files) {
			String name = f.getName();
			int dot = name.indexOf('.');
			// The kind is the text before the first dot. A name with no dot gives -1, clamped to
			// 0, so the empty kind is looked up, found nowhere and warned about.
			Map<String, ScriptFile> kind = kinds.get(name.substring(0, Math.max(dot, 0)));
			if (kind == null) {
				log.warn("Unknown script kind: {}", name);
				continue;
			}
			// Example: "chart.bar.js" has its dot at 5, so the kind is "chart" and the id runs
			// from 6 up to the ".js", giving "bar". "view.a.b.js" gives the id "a.b".
			String id = name.substring(dot + 1, name.length() - 3);
			try {
				kind.put(id, new ScriptFile(f, id));
			} catch (Exception ex) {
				log.error("Can't load script {}: {}", name, ex.getMessage());
			}
		}
		// The count includes files of unknown kind and scripts that failed to load.
		log.info("Loaded {} scripts", files.length);
	}

	private static String packagedVersion() {
		// The Implementation-Version of the jar manifest; it is null when there is none, as when
		// running from classes.
		return MitaTec.class.getPackage().getImplementationVersion();
	}

	/**
	 * The project's version, as the build wrote it.
	 */
	public static String getVersion() {
		// A missing resource gives a null stream, on which Properties.load throws, so the manifest
		// version is returned instead.
		try (InputStream in = MitaTec.class.getResourceAsStream("/version.properties")) {
			Properties p = new Properties();
			p.load(in);
			return p.getProperty("version");
		} catch (Exception ex) {
			return packagedVersion();
		}
	}

	/**
	 * True when run from classes, with no packaged version.
	 */
	public static boolean isDev() {
		return packagedVersion() == null;
	}

	/**
	 * A folder of the toolkit root, created when missing.
	 */
	private String folder(String name) {
		File folder = new File(path + "/" + name);
		if (!folder.exists() && !folder.mkdirs()) log.warn("Can't create {}", folder.getAbsolutePath());
		return folder.getAbsolutePath();
	}

	public String getTempPath() {
		return folder("temp");
	}

	public String getAssetsPath() {
		return folder("assets");
	}

	public File getDependencyFile(String name) {
		return new File(path + "/scripts/dependencies/" + name);
	}

	public String getFontPath() {
		return conf.fontPath;
	}
}

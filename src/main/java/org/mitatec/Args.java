/*
 * Command line options that MitaTec.main binds with JCommander; each option not given keeps the
 * default set here.
 */
package org.mitatec;

import java.util.ArrayList;
import java.util.List;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

/**
 * Command line options, parsed by JCommander in MitaTec.main.
 */
public class Args {

	/**
	 * This parameter has no names, so it collects every positional argument, and main converts
	 * them in the given order.
	 */
	@Parameter(description = "documents to convert (.xml)")
	public List<String> documents = new ArrayList<>();

	/**
	 * Left null unless given; main runs the test document only when it is set.
	 */
	@Parameter(names = "--test", description = "build a test document and count its TEST results")
	public String test;

	@Parameter(names = "--doc", description = "generate the documentation of the loaded scripts")
	public boolean doc = false;

	@Parameter(names = "--server", description = "start the websocket server")
	public boolean server = false;

	/**
	 * The default listens on the loopback address only.
	 */
	@Parameter(names = "--host", description = "address the websocket server listens on")
	public String host = "127.0.0.1";

	@Parameter(names = "--port", description = "port of the websocket server")
	public int port = 8025;

	@Parameter(names = "--dev", description = "reload the scripts before each call")
	public boolean dev = false;

	/**
	 * Empty means not set; main calls setLang only for a non-empty value.
	 */
	@Parameter(names = "--lang", description = "language of the converted documents")
	public String lang = "";

	@Parameter(names = "--debug", description = "log more details")
	public boolean debug = false;

	@Parameter(names = "--download-remote-corpus", description = "download remote corpora that are not downloaded yet")
	public boolean downloadRemoteCorpus = false;

	@Parameter(names = "--deployer-url", description = "URL of the web deployer")
	public String deployerURL = "";

	@Parameter(names = "--mongo-host", description = "MongoDB host for api.getMongo()")
	public String mongoHost = "localhost";

	@Parameter(names = "--mongo-port", description = "MongoDB port")
	public int mongoPort = 27017;

	@Parameter(names = "--mongo-db", description = "MongoDB database")
	public String mongoDB = "mitatec";

	/**
	 * Marked as help so that JCommander accepts it on its own. main then prints usage and returns
	 * before loading the config or scripts.
	 */
	@Parameter(names = {"--help", "-h"}, help = true, description = "show this usage")
	public boolean help = false;

	public JCommander jcommander;
}

package org.mitatec.util.deployer;

import java.io.File;

// THIN: filled by the deployers issue
public class FTPDeployer extends Deployer {
	String host;

	public FTPDeployer(File file, String host) {
		this.file = file;
		this.host = host;
	}

	@Override
	public void deploy(String user, String pass) throws Exception {
		throw new Exception("not implemented");
	}
}

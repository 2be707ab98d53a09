package org.mitatec.util.deployer;

import java.io.File;

// THIN: filled by the deployers issue
public class WebDeployer extends Deployer {
	String url;

	public WebDeployer(File file, String url) {
		this.file = file;
		this.url = url;
	}

	@Override
	public void deploy(String user, String pass) throws Exception {
		throw new Exception("not implemented");
	}
}

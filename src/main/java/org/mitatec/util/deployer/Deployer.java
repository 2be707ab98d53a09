package org.mitatec.util.deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

// THIN: filled by the deployers issue
public abstract class Deployer {
	public File file;
	public String folder = "";
	public Consumer<Deployer> onProgress;
	public int uploadPercent;
	public long total;
	public long current;
	public List<String> urls = new ArrayList<>();
	public List<String> errors = new ArrayList<>();

	public abstract void deploy(String user, String pass) throws Exception;
}

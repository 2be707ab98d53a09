package org.mitatec.util.deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Uploads a file to a host; {@link #onProgress} hears of each percent sent, {@link #urls} and
 * {@link #errors} tell what the host made of it.
 */
public abstract class Deployer {
	public File file;
	public String folder = "";
	public Consumer<Deployer> onProgress;
	public int uploadPercent;
	public long total;
	public long current;
	public List<String> urls = new ArrayList<>();
	public List<String> errors = new ArrayList<>();

	/** Throws with a message when the upload fails. */
	public abstract void deploy(String user, String pass) throws Exception;

	/** Notes the bytes sent so far, telling onProgress when the percent changes. */
	protected void progress(long sent) {
		current = sent;
		// An empty file reports 100 at once. Example: 512 of 2048 bytes gives 25. The product is a
		// long, so it doesn't overflow for real file sizes.
		int percent = (int) (total == 0 ? 100 : sent * 100 / total);
		// onProgress hears only whole-percent changes, about 100 calls per upload however small
		// the chunks.
		if (percent == uploadPercent) return;
		uploadPercent = percent;
		if (onProgress != null) onProgress.accept(this);
	}
}

package org.mitatec.util.deployer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;

/**
 * Uploads to an FTP host given as host or host:port, into {@link #folder} (made when missing).
 */
public class FTPDeployer extends Deployer {
	String host;

	public FTPDeployer(File file, String host) {
		this.file = file;
		this.host = host;
	}

	@Override
	public void deploy(String user, String pass) throws Exception {
		FTPClient ftp = new FTPClient();
		String[] hostPort = host.split(":");
		// Without a port part the standard FTP port is used. A non-numeric port throws
		// NumberFormatException before connecting.
		ftp.connect(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : FTP.DEFAULT_PORT);
		try {
			if (!ftp.login(user, pass)) throw new Exception("FTP login failed: " + ftp.getReplyString().trim());
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			for (String dir : folder.split("/")) {
				// Each level is entered if it exists, or else made and entered, so the file lands
				// in the last level. Empty parts from extra slashes are skipped, so "/a//b/" walks
				// a, then b.
				if (dir.isEmpty() || ftp.changeWorkingDirectory(dir)) continue;
				if (!ftp.makeDirectory(dir) || !ftp.changeWorkingDirectory(dir))
					throw new Exception("FTP cannot create " + folder + ": " + ftp.getReplyString().trim());
			}
			total = file.length();
			ftp.setCopyStreamListener(new CopyStreamAdapter() {
				@Override
				public void bytesTransferred(long sent, int bytes, long size) {
					progress(sent);
				}
			});
			try (InputStream in = new FileInputStream(file)) {
				if (!ftp.storeFile(file.getName(), in))
					throw new Exception("FTP upload failed: " + ftp.getReplyString().trim());
			}
			String dir = ftp.printWorkingDirectory();
			// The URL joins the host as given, port included, with the directory the server
			// reports after the upload.
			urls.add("ftp://" + host + dir + (dir.endsWith("/") ? "" : "/") + file.getName());
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}
}

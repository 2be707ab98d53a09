/*
 * Tests the `deploy` call's ftp and web methods end to end. Each test writes a seeded random
 * page.zip into a fresh temp folder and starts a local server on a free port. It then deploys with
 * user ann to folder site/v1 and checks the returned URL and that the stored bytes match. Each
 * test also retries with a wrong password and checks the error text.
 */
package org.mitatec.util.deployer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mitatec.TestSupport.Ws;

class DeployTest {

	/**
	 * Both page() and deploy() use tmp/page.zip, so page() must run first in each test.
	 */
	@TempDir
	File tmp;

	/** 300 KB of every byte value, so a text-mode transfer or a lost chunk shows. */
	byte[] page() throws Exception {
		byte[] data = new byte[300_000];
		// A fixed seed gives the same bytes on every run, so a failure can be reproduced.
		new Random(7).nextBytes(data);
		Files.write(new File(tmp, "page.zip").toPath(), data);
		return data;
	}

	JSONObject deploy(Ws ws, String method, String host, String pass) throws Exception {
		return ws.call("deploy", new JSONObject().put("file", new File(tmp, "page.zip").getAbsolutePath())
				.put("method", method).put("host", host).put("user", "ann").put("pass", pass).put("folder", "site/v1"));
	}

	@Test
	void ftp() throws Exception {
		byte[] data = page();
		File home = new File(tmp, "home");
		home.mkdirs();
		BaseUser user = new BaseUser();
		user.setName("ann");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// Without write permission the server would refuse the upload and the folder creation.
		user.setAuthorities(List.of(new WritePermission()));
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, so the real port can only be read after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		FtpServer server = factory.createServer();
		server.start();
		try {
			String host = "127.0.0.1:" + factory.getListener("default").getPort();
			Ws ws = Ws.connect();
			JSONObject r = deploy(ws, "ftp", host, "secret");
			assertEquals("ftp://" + host + "/site/v1/page.zip", r.getJSONObject("r").getJSONArray("urls").get(0), "" + r);
			// A byte-for-byte compare catches an ASCII-mode transfer that rewrote line endings.
			assertArrayEquals(data, Files.readAllBytes(new File(home, "site/v1/page.zip").toPath()));
			// Waits for the progress message reporting 100 percent with current equal to all
			// 300000 bytes.
			ws.await(m -> !m.has("#") && m.optInt("uploadPercent") == 100 && m.optLong("current") == data.length, 10);

			// 530 is the FTP reply code for a refused login.
			assertTrue(deploy(ws, "ftp", host, "wrong").getString("e").startsWith("FTP login failed: 530"));
			ws.close();
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the listener bound.
			server.stop();
		}
	}

	@Test
	void web() throws Exception {
		byte[] data = page();
		// Uses the running JDK's launcher; the script path is relative to the working directory.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process host = new ProcessBuilder(java, "stubs/WebDeployHost.java", "0", new File(tmp, "store").getPath(),
				"ann", "secret").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			// The host prints its URL, ending in a slash, once listening, so readLine blocks until
			// it is ready.
			String url = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
			Ws ws = Ws.connect();
			JSONObject r = deploy(ws, "web", url + "deploy", "secret");
			String stored = r.getJSONObject("r").getJSONArray("urls").getString(0);
			assertEquals(url + "site/v1/page.zip", stored);
			assertArrayEquals(data, URI.create(stored).toURL().openStream().readAllBytes());

			assertEquals("wrong user or password", deploy(ws, "web", url, "wrong").getString("e"));
			// The file "x" does not exist, yet the error names the user, so the user check comes
			// first.
			JSONObject noUser = ws.call("deploy", new JSONObject().put("file", "x").put("pass", "p").put("method", "web"));
			assertEquals("missing `user`", noUser.getString("e"));
			ws.close();
		} finally {
			// The child process would otherwise keep serving after the test ends.
			host.destroy();
		}
	}
}

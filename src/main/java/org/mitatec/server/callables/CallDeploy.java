/*
 * Checks a deploy request, builds an FTP or web deployer for the named file, and streams upload
 * progress to the client's socket while it runs. It replies with the deployer's URLs and the
 * errors the host reported.
 */
package org.mitatec.server.callables;

import java.io.File;

import org.mitatec.server.Client;
import org.mitatec.util.deployer.Deployer;
import org.mitatec.util.deployer.FTPDeployer;
import org.mitatec.util.deployer.WebDeployer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallDeploy extends Callable {

	private static final Logger log = LoggerFactory.getLogger(CallDeploy.class);
	
	@Override
	public JSONObject call(Client c, JSONObject o) {

		// All four fields must be present before the file is even looked up; the first missing one
		// ends the call with an error naming it.
		if(!o.has("file")) return err("missing `file`");
		if(!o.has("user")) return err("missing `user`");
		if(!o.has("pass")) return err("missing `pass`");
		if(!o.has("method")) return err("missing `method`");

		File f = new File(o.getString("file"));

		if(!f.exists()) return err("file not found: " + f.getName());

		String user = o.getString("user");
		String pass = o.getString("pass");
		String method = o.getString("method");

		Deployer d;

		try {

			// "ftp" reads host with get, so a missing host throws and the catch turns it into an
			// error reply. "web" falls back first to the deployer URL from the startup arguments
			// and then to a built-in default, so an empty host still deploys.
			switch(method){
			case "ftp":
				d = new FTPDeployer(f, o.get("host").toString());
				break;
			case "web":
				String url = o.optString("host", "");
				if(url.isEmpty()){
					url=atk.args.deployerURL;
				}
				if(url.isEmpty()){
					url="https://deployer.example/avaa/deploy2";
				}
				d = new WebDeployer(f, url);
				break;
			default:
				return err("unhandled deploy method: " + method);
			}

		} catch(Exception ex){
			ex.printStackTrace();
			return err(ex.getMessage());
		}
		
		d.folder = o.optString("folder", "");

		// Each progress callback pushes a "deploy" message with the deployer's current counters.
		// Send failures are swallowed, so a closed socket does not abort the upload.
		d.onProgress = deployer -> {
			try {
				c.socket.send(new JSONObject().put("_", "deploy")
						.put("uploadPercent", d.uploadPercent)
						.put("total", d.total)
						.put("current", d.current)
						.put("file", o.getString("file"))
						.toString());
			} catch(Exception ex){
			}
		};

		try {
			d.deploy(user, pass);
			// Errors reported by the host do not fail the call; they are logged and returned
			// alongside the URLs.
			for(String err:d.errors){
				log.warn("HOST SAID: " + err);
			}
			return reply(new JSONObject().put("urls", d.urls).put("errors", d.errors));
		} catch (Exception e) {
			return err(e.getMessage());
		}

	}

}

// A STAND-IN, not part of the program: the web host that the `deploy` call's "web" method posts to
// (WebDeployer) can't be had here, so this small host takes its place for tests and tries.
// Run:  java stubs/WebDeployHost.java PORT FOLDER USER PASS   (PORT 0 picks a free one; prints its URL)
// It listens on 127.0.0.1. A multipart POST to any path with the fields user, pass, folder and file
// stores the file as FOLDER/<folder>/<file name> and replies {"urls":[its URL],"errors":[]}; wrong
// credentials (401) or a post without a file (400) get an error status with the message as text.
// A GET serves the stored files.
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class WebDeployHost {
	public static void main(String[] args) throws Exception {
		Path root = Path.of(args[1]).toAbsolutePath();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		int port = http.getAddress().getPort();
		Pattern disposition = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
		http.createContext("/", ex -> {
			int code = 200;
			String text = null;
			byte[] out = null;
			if (ex.getRequestMethod().equals("GET")) {
				Path p = root.resolve(ex.getRequestURI().getPath().substring(1));
				if (Files.isRegularFile(p)) out = Files.readAllBytes(p);
				else {
					code = 404;
					text = "not found: " + ex.getRequestURI().getPath();
				}
			} else {
				// the body as ISO-8859-1 keeps one char a byte, so file bytes come back unchanged
				String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
				String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
				Map<String, String> fields = new HashMap<>();
				String name = null;
				byte[] data = null;
				for (String part : body.split(Pattern.quote(boundary))) {
					int h = part.indexOf("\r\n\r\n");
					Matcher m = disposition.matcher(part);
					if (h < 0 || !m.find()) continue;
					String value = part.substring(h + 4, part.length() - 2);
					if (m.group(3) == null) fields.put(m.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
					else {
						name = m.group(3);
						data = value.getBytes(ISO_8859_1);
					}
				}
				if (!args[2].equals(fields.get("user")) || !args[3].equals(fields.get("pass"))) {
					code = 401;
					text = "wrong user or password";
				} else if (data == null) {
					code = 400;
					text = "no file posted";
				} else {
					String folder = fields.getOrDefault("folder", "");
					String rel = (folder.isEmpty() ? "" : folder + "/") + name;
					Path p = root.resolve(rel);
					Files.createDirectories(p.getParent());
					Files.write(p, data);
					try {
						String url = new URI("http", null, "127.0.0.1", port, "/" + rel, null, null).toASCIIString();
						text = "{\"urls\":[\"" + url + "\"],\"errors\":[]}";
					} catch (Exception e) {
						code = 500;
						text = e.getMessage();
					}
				}
			}
			if (out == null) out = text.getBytes(UTF_8);
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		http.start();
		System.out.println("http://127.0.0.1:" + port + "/");
	}
}

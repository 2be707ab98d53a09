/*
 * Uploads one file as a multipart form POST. The three text fields and the file part's header are
 * built in memory, and the file is streamed between them with progress counted on each read. The
 * declared body length is the sum of the three pieces. A reply with status 400 or above throws
 * with its body, or with its status when the body is blank. Otherwise the JSON urls and errors are
 * appended to the lists, and a body that isn't JSON throws.
 */
package org.mitatec.util.deployer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the file with user, pass and folder to a web host as multipart form data; the host replies
 * with JSON holding `urls` and `errors`, or refuses with an error status and its message.
 */
public class WebDeployer extends Deployer {
	String url;

	public WebDeployer(File file, String url) {
		this.file = file;
		this.url = url;
	}

	@Override
	public void deploy(String user, String pass) throws Exception {
		// The same random string opens each part and, followed by "--", closes the body.
		String boundary = "----" + UUID.randomUUID();
		StringBuilder head = new StringBuilder();
		String[][] fields = { { "user", user }, { "pass", pass }, { "folder", folder } };
		for (String[] field : fields) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0])
					.append("\"\r\n\r\n").append(field[1]).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
				.append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		byte[] pre = head.toString().getBytes(StandardCharsets.UTF_8);
		// The leading CRLF ends the file's bytes before the closing boundary.
		byte[] post = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		total = file.length();

		InputStream in = new FilterInputStream(new FileInputStream(file)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				// Each chunk read adds to current, so progress sees the running total. End-of-file
				// reads of -1 are not counted.
				if (n > 0) progress(current + n);
				return n;
			}
		};
		HttpResponse<String> response;
		try (InputStream body = new SequenceInputStream(
				Collections.enumeration(List.of(new ByteArrayInputStream(pre), in, new ByteArrayInputStream(post))))) {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(BodyPublishers.fromPublisher(BodyPublishers.ofInputStream(() -> body),
							pre.length + total + post.length))
					.build();
			response = HttpClient.newHttpClient().send(request, BodyHandlers.ofString());
		}
		if (response.statusCode() >= 400) throw new Exception(
				response.body().isBlank() ? "host replied " + response.statusCode() : response.body().trim());
		JSONObject reply = new JSONObject(response.body());
		// A missing "urls" or "errors" key leaves that list unchanged. Each item is added by its
		// string form.
		for (Object u : reply.optJSONArray("urls", new JSONArray())) urls.add(u.toString());
		for (Object e : reply.optJSONArray("errors", new JSONArray())) errors.add(e.toString());
	}
}

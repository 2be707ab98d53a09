package org.mitatec.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.json.JSONObject;
import org.mitatec.MitaTec;
import org.mitatec.server.callables.Callable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The websocket server: each text message is a JSON object whose "_" names a call, answered by
 * the class Call<Name> of server/callables (kebab case to Pascal case, "get-file" to
 * CallGetFile). The reply goes back with the same "_" and the request's "#".
 */
public class Server extends WebSocketApplication {

	private static final Logger log = LoggerFactory.getLogger(Server.class);

	private final MitaTec atk;
	private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private HttpServer http;

	Server(MitaTec atk) {
		this.atk = atk;
	}

	public static Server start(MitaTec atk, String host, int port) throws Exception {
		Server server = new Server(atk);
		server.http = HttpServer.createSimpleServer(null, host, port);
		WebSocketAddOn addOn = new WebSocketAddOn();
		for (NetworkListener listener : server.http.getListeners()) listener.registerAddOn(addOn);
		WebSocketEngine.getEngine().register("", "/", server);
		server.http.start();
		log.info("Websocket server listening on ws://{}:{}/", host, port);
		return server;
	}

	/**
	 * Blocks until the server is stopped.
	 */
	public void join() throws InterruptedException {
		stopped.await();
	}

	public void stop() {
		WebSocketEngine.getEngine().unregister(this);
		http.shutdownNow();
		stopped.countDown();
	}

	/** The default socket needs the servlet module of grizzly, which the build does not have. */
	@Override
	public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
		return new SimpleWebSocket(handler, listeners);
	}

	@Override
	public void onConnect(WebSocket socket) {
		clients.put(socket, new Client(socket));
	}

	@Override
	public void onClose(WebSocket socket, DataFrame frame) {
		clients.remove(socket);
	}

	@Override
	public void onMessage(WebSocket socket, String text) {
		Client client = clients.computeIfAbsent(socket, Client::new);
		JSONObject response;
		String name = "";
		JSONObject request = null;
		try {
			request = new JSONObject(text);
			name = request.optString("_", "");
			Callable call = callable(name);
			if (!call.silent) log.info("call {}", name);
			response = call.call(client, request);
			if (response == null) response = new JSONObject();
		} catch (Exception ex) {
			log.warn("call {} failed: {}", name, ex.getMessage());
			response = new JSONObject().put("e", ex.getMessage() == null ? ex.toString() : ex.getMessage());
		}
		response.put("_", name);
		if (request != null && request.has("#")) response.put("#", request.get("#"));
		socket.send(response.toString());
	}

	private Callable callable(String name) throws Exception {
		if (!name.matches("[a-z0-9]+(-[a-z0-9]+)*")) throw new Exception("unknown call: " + name);
		StringBuilder className = new StringBuilder("Call");
		for (String part : name.split("-")) className.append(StringUtils.capitalize(part));
		Class<?> c;
		try {
			c = Class.forName(Callable.class.getPackageName() + "." + className);
		} catch (ClassNotFoundException ex) {
			throw new Exception("unknown call: " + name);
		}
		if (!Callable.class.isAssignableFrom(c) || c == Callable.class) throw new Exception("unknown call: " + name);
		Callable call = (Callable) c.getConstructor().newInstance();
		call.atk = atk;
		return call;
	}
}

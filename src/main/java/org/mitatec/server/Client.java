package org.mitatec.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.glassfish.grizzly.websockets.WebSocket;

// THIN: filled by the websocket server issue
public class Client {
	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	public static final ExecutorService CONVERT_EXECUTOR = Executors.newCachedThreadPool();

	public WebSocket socket;
	public User user;

	public Client(WebSocket socket) {
		this.socket = socket;
	}
}

package org.mitatec.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.glassfish.grizzly.websockets.WebSocket;

/**
 * One websocket connection, with its user once logged in.
 */
public class Client {
	// progress messages, sent in order
	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	// conversions
	public static final ExecutorService CONVERT_EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Both executors are static and shared by every client. EXECUTOR's single thread orders the
	 * messages of all clients together, and the cached pool adds a thread for each concurrent
	 * conversion.
	 */
	public WebSocket socket;
	public User user;

	public Client(WebSocket socket) {
		this.socket = socket;
	}
}

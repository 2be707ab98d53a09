package org.mitatec.server;

import org.mitatec.MitaTec;

// THIN: filled by the websocket server issue
public class Server {
	public static Server start(MitaTec atk, int port) throws Exception {
		throw new Exception("not implemented");
	}

	public void join() throws InterruptedException {
	}
}

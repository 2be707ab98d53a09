package org.mitatec.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.mitatec.script.ScriptExecWrapper;
import org.mitatec.script.TicketAbortedException;

// THIN: filled by the websocket server issue
public class Ticket {
	public static final Map<Integer, Ticket> tickets = new ConcurrentHashMap<>();
	public static final AtomicInteger __ticket = new AtomicInteger();

	public int id;
	public Client client;
	public volatile boolean abortRequested = false;
	public volatile boolean waitingForResume = false;
	public final Map<String, String> throttled = new ConcurrentHashMap<>();

	public static Ticket create(Client c) {
		Ticket t = new Ticket();
		t.id = __ticket.incrementAndGet();
		t.client = c;
		tickets.put(t.id, t);
		return t;
	}

	public void abort() {
		abortRequested = true;
	}

	public void addExec(ScriptExecWrapper w) {
	}

	public void sendThrottled(String key, JSONObject json) {
	}

	public void cancelThrottled() {
		throttled.clear();
	}

	public void flushAllThrottled() {
	}

	public void sendError(String message) {
	}

	public void sendError(TicketAbortedException ex) {
	}
}

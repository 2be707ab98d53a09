package org.mitatec.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.mitatec.script.ScriptExecWrapper;
import org.mitatec.script.TicketAbortedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A conversion started by a client: it can be aborted or resumed, and sends its progress to the
 * client throttled, keeping only the newest message of each key.
 */
public class Ticket {

	private static final Logger log = LoggerFactory.getLogger(Ticket.class);

	/**
	 * Tickets stay here until sendError removes them; the pacer only flushes tickets still in this
	 * map.
	 */
	public static final Map<Integer, Ticket> tickets = new ConcurrentHashMap<>();
	public static final AtomicInteger __ticket = new AtomicInteger();

	// pace at which pending messages go out
	static final long THROTTLE_MS = 200;
	/**
	 * One thread flushes all tickets, so a slow socket send delays every other ticket's progress.
	 */
	private static final ScheduledExecutorService PACER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ticket-pacer");
		// Daemon, so the pacer never keeps the JVM alive.
		t.setDaemon(true);
		return t;
	});
	static {
		// Every 200 ms each ticket sends at most one message per key: the newest one put since the
		// last flush.
		PACER.scheduleAtFixedRate(() -> tickets.values().forEach(Ticket::flushAllThrottled), THROTTLE_MS, THROTTLE_MS,
				TimeUnit.MILLISECONDS);
	}

	public int id;
	public Client client;
	public volatile boolean abortRequested = false;
	public volatile boolean waitingForResume = false;
	// key to the text of the newest pending message
	public final Map<String, String> throttled = new ConcurrentHashMap<>();
	private final List<ScriptExecWrapper> execs = new CopyOnWriteArrayList<>();

	public static Ticket create(Client c) {
		Ticket t = new Ticket();
		t.id = __ticket.incrementAndGet();
		t.client = c;
		tickets.put(t.id, t);
		return t;
	}

	/**
	 * Asks the conversion to stop, and kills the processes it started.
	 */
	public void abort() {
		abortRequested = true;
		// Abort also ends any wait for a resume.
		waitingForResume = false;
		for (ScriptExecWrapper w : execs) w.kill();
	}

	public void addExec(ScriptExecWrapper w) {
		execs.add(w);
	}

	public void sendThrottled(String key, JSONObject json) {
		throttled.put(key, json.toString());
	}

	public void cancelThrottled() {
		throttled.clear();
	}

	public void flushAllThrottled() {
		for (String key : throttled.keySet()) {
			// remove returns null when cancelThrottled cleared the key after keySet listed it;
			// then nothing is sent.
			String message = throttled.remove(key);
			if (message != null) send(message);
		}
	}

	public void sendError(String message) {
		// Pending progress is dropped and the ticket unlisted first, so later flushes can't send
		// progress after the error.
		cancelThrottled();
		tickets.remove(id);
		send(new JSONObject().put("_", "ticket").put("ticket", id).put("error", message).toString());
	}

	public void sendError(TicketAbortedException ex) {
		sendError("aborted by user");
	}

	private void send(String message) {
		try {
			// The pacer thread and the caller's thread both send here, so sends on one socket are
			// serialised.
			synchronized (client.socket) {
				client.socket.send(message);
			}
		} catch (Exception ex) {
			// A failed send is only logged; the caller is not told.
			log.warn("ticket {} could not send: {}", id, ex.getMessage());
		}
	}
}

/*
 * Handles a client request to stop a running ticket: it looks the id up in the shared
 * Ticket.tickets map, calls abort on it and replies with an empty object.
 */
package org.mitatec.server.callables;

import org.mitatec.server.Client;
import org.mitatec.server.Ticket;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallAbortTicket extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallAbortTicket.class);

    @Override
    public JSONObject call(Client c, JSONObject o) {

        // getInt throws when "ticket" is missing or not numeric, so such a request ends in that
        // exception rather than in an err reply.
        Integer ticket = o.getInt("ticket");

        log.info("Request to abort ticket {}", ticket);

        if (!Ticket.tickets.containsKey(ticket))
            return err("this ticket is invalid or has expired");

        Ticket.tickets.get(ticket).abort();


        JSONObject status = new JSONObject();

        return reply(status);
    }
}

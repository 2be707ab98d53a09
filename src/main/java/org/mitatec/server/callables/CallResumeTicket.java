/*
 * Clears the waitingForResume flag on the ticket whose number is in the request, then replies with
 * an empty object.
 */
package org.mitatec.server.callables;

import org.mitatec.server.Client;
import org.mitatec.server.Ticket;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallResumeTicket extends Callable {
    protected static Logger log = LoggerFactory.getLogger(CallResumeTicket.class);

    @Override
    public JSONObject call(Client client, JSONObject request) {
        // getInt throws if "ticket" is missing or is not a number.
        Integer ticket = request.getInt("ticket");
        log.info("Request to resume ticket {}", ticket);

        // An unknown ticket number gets an err reply, and no flag is changed.
        if (!Ticket.tickets.containsKey(ticket))
            return err("this ticket is invalid or has expired");

        Ticket.tickets.get(ticket).waitingForResume = false;

        JSONObject status = new JSONObject();

        return reply(status);
    }
}

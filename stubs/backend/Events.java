/*
 * Part of the backend stand-in (see BackendServer): the private events stream and the connectivity
 * check. A GET on /events (headers "Authorization: Gupshup <phone>:<token>") stays open and sends
 * each event of that user as one line "data: {json}", flushed at once; events published while the
 * user has no stream wait in the user's queue for the next one. A newer stream of the same user
 * ends the older one. An empty line now and then finds out streams whose reader went away. The app
 * asks with "after" = the "date" of the last event it read; events sent since then (which may have
 * gone to a reader that was already gone) are sent again.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public final class Events {
    static final long KEEP_ALIVE_MS = 5000;
    static final int SENT_KEPT = 200;

    private final BackendServer server;
    private final Map<String, LinkedList<JSONObject>> queues = new HashMap<String, LinkedList<JSONObject>>();
    /** Per user, the last events written to a stream, oldest first. */
    private final Map<String, LinkedList<JSONObject>> sent = new HashMap<String, LinkedList<JSONObject>>();
    /** Per user, the number of the stream that is current; older ones end. */
    private final Map<String, Integer> streams = new HashMap<String, Integer>();

    Events(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("/events", new BackendServer.Route() {
            public void handle(BackendServer.Request r, HttpExchange exchange) throws Exception {
                stream(r, exchange);
            }
        });
        server.route("/connectivity", new BackendServer.Route() {
            public void handle(BackendServer.Request r, HttpExchange exchange) throws Exception {
                BackendServer.send(exchange, 200, new JSONObject().put("status", "ok"));
            }
        });
    }

    /** Queues an event for the user of that phone and wakes their stream. */
    public synchronized void publish(String phone, JSONObject event) {
        queue(phone).add(event);
        notifyAll();
    }

    private LinkedList<JSONObject> queue(String phone) {
        return list(queues, phone);
    }

    private static LinkedList<JSONObject> list(Map<String, LinkedList<JSONObject>> lists, String phone) {
        LinkedList<JSONObject> q = lists.get(phone);
        if (q == null) {
            q = new LinkedList<JSONObject>();
            lists.put(phone, q);
        }
        return q;
    }

    private void stream(BackendServer.Request r, HttpExchange exchange) throws Exception {
        Accounts.User user = server.accounts.byAuthorization(r);
        if (user == null) {
            // The app reads the status of the first line it gets; 401 makes it fetch a new token.
            BackendServer.send(exchange, 401, new JSONObject().put("error", "unauthorized") + "\n");
            return;
        }
        String phone = user.phone;
        int number;
        synchronized (this) {
            Integer last = streams.get(phone);
            number = last == null ? 1 : last + 1;
            streams.put(phone, number);
            if (r.get("after") != null && r.get("after").matches("[0-9]+")) {
                long after = Long.parseLong(r.get("after"));
                LinkedList<JSONObject> again = new LinkedList<JSONObject>();
                for (JSONObject event : list(sent, phone)) {
                    if (event.optLong("date", 0) > after) {
                        again.add(event);
                    }
                }
                list(sent, phone).removeAll(again);
                queue(phone).addAll(0, again);
            }
            notifyAll();
        }
        server.console.println("backend: events stream of " + phone + " open");
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        while (true) {
            JSONObject event;
            synchronized (this) {
                LinkedList<JSONObject> q = queue(phone);
                long until = System.currentTimeMillis() + KEEP_ALIVE_MS;
                long left = KEEP_ALIVE_MS;
                while (q.isEmpty() && streams.get(phone) == number && left > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                    left = until - System.currentTimeMillis();
                }
                if (streams.get(phone) != number) {
                    server.console.println("backend: events stream of " + phone + " replaced");
                    return;
                }
                event = q.poll();
                if (event != null) {
                    LinkedList<JSONObject> written = list(sent, phone);
                    written.add(event);
                    if (written.size() > SENT_KEPT) {
                        written.removeFirst();
                    }
                }
            }
            try {
                out.write((event == null ? "\n" : "data: " + event + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (event != null) {
                    server.console.println("backend: event to " + phone + ": " + event);
                }
            } catch (IOException e) {
                synchronized (this) {
                    if (event != null && list(sent, phone).remove(event)) {
                        queue(phone).addFirst(event);
                        notifyAll();
                    }
                }
                server.console.println("backend: events stream of " + phone + " closed");
                return;
            }
        }
    }
}

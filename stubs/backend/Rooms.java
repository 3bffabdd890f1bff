/*
 * Part of the backend stand-in (see BackendServer): the private rooms REST API under /rooms/, as
 * PrivateAPI, the privatechat response handlers and the message post handler call it. Every request
 * names its user in "Authorization: Gupshup <phone>:<token>"; a POST with "_method=delete" deletes.
 *   GET  /rooms/                      the user's rooms, [room]
 *   POST /rooms/  welcomemessage,name,creator,members   a new room (or the existing one-to-one room), room
 *   POST /rooms/  _method=delete      the user leaves every room, {"successful":true}
 *   GET  /rooms/{id}                  room
 *   GET  /rooms/{id}/members          [{"ph","isCreator","joined"}]
 *   POST /rooms/{id}/members  member  {"ph","status":"joined","joined"}
 *   POST /rooms/{id}/members/{phone}  _method=delete   the member goes, {"successful":true}
 *   GET  /rooms/{id}/messages  after  the messages dated after it, [message]
 *   POST /rooms/{id}/messages  text,seqId,type         message
 *   POST /rooms/{id}/messages/{messageId}/ack  type=read   {"successful":true}
 * A room is {"url","membersUrl","messagesUrl","created","lastMessageDate","name","type",
 * "totalMessages","members","messages"}, its url being its id on the app's side; a message is
 * {"_id","text","from","sender","roomUrl","date","type", and "seqId","ackUrl" or "replacements"}.
 * Phones go out in the app's country-number form ("44-7700900123", as it names its user and
 * the members it sends), whatever form they came in.
 * Type "1" is a room made for two, "n" one made for more or grown past two. The other members hear of each change through
 * Events: a message, "newRoom", "joined", "left" and "ack".
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Rooms {

    static final class Room {
        final String id;
        final String name;
        String type;
        final String creator;
        final long created;
        /** Phone to joining date. */
        final Map<String, Long> members = new LinkedHashMap<String, Long>();
        final List<JSONObject> messages = new ArrayList<JSONObject>();

        Room(String id, String name, String type, String creator, long created) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.creator = creator;
            this.created = created;
        }
    }

    private final BackendServer server;
    private final Events events;
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();

    Rooms(BackendServer server, Events events) {
        this.server = server;
        this.events = events;
    }

    void register() {
        server.route("/rooms/", new BackendServer.Route() {
            public void handle(BackendServer.Request r, HttpExchange exchange) throws Exception {
                Accounts.User user = server.accounts.byAuthorization(r);
                if (user == null) {
                    throw BackendServer.failure(401, "unauthorized");
                }
                server.console.println("backend: " + r.httpMethod + " " + r.path + " " + r.params);
                BackendServer.send(exchange, 200, answer(r, user.phone));
            }
        });
    }

    private synchronized Object answer(BackendServer.Request r, String phone) throws Exception {
        String[] parts = r.path.substring("/rooms/".length()).split("/");
        boolean post = "POST".equals(r.httpMethod) || "DELETE".equals(r.httpMethod);
        boolean delete = "DELETE".equals(r.httpMethod) || "delete".equalsIgnoreCase(r.get("_method"));
        if (parts[0].isEmpty()) {
            if (!post) {
                JSONArray list = new JSONArray();
                for (Room room : rooms.values()) {
                    if (room.members.containsKey(phone)) {
                        list.put(json(room));
                    }
                }
                return list;
            }
            if (delete) {
                for (Room room : new ArrayList<Room>(rooms.values())) {
                    if (room.members.containsKey(phone)) {
                        removeMember(room, phone, phone);
                    }
                }
                return new JSONObject().put("successful", true);
            }
            return create(phone, r.get("name"), r.get("members"), r.get("welcomemessage"));
        }
        Room room = rooms.get(parts[0]);
        if (room == null || !room.members.containsKey(phone)) {
            throw BackendServer.failure(404, "no such room");
        }
        if (parts.length == 1) {
            return json(room);
        }
        if (parts[1].equals("members")) {
            if (parts.length == 3 && delete) {
                String member = Accounts.digits(parts[2]);
                if (!room.members.containsKey(member)) {
                    throw BackendServer.failure(404, "no such member");
                }
                removeMember(room, member, phone);
                return new JSONObject().put("successful", true);
            }
            if (post) {
                return addMember(room, Accounts.digits(r.get("member")), phone);
            }
            JSONArray members = new JSONArray();
            for (String member : room.members.keySet()) {
                members.put(member(room, member));
            }
            return members;
        }
        if (parts[1].equals("messages")) {
            if (parts.length == 4 && parts[3].equals("ack") && post) {
                return ack(room, parts[2], phone, r.get("type"));
            }
            if (post) {
                return post(room, phone, r.get("text"), r.get("type"), r.get("seqId"));
            }
            long after = r.get("after") == null || r.get("after").isEmpty() ? 0 : Long.parseLong(r.get("after"));
            JSONArray list = new JSONArray();
            for (JSONObject message : room.messages) {
                if (message.getLong("date") > after) {
                    list.put(message);
                }
            }
            return list;
        }
        throw BackendServer.failure(404, "unknown path " + r.path);
    }

    /** A date after every earlier one (the board's clock), so "after" queries never miss nor repeat. */
    private long now() {
        synchronized (server.board) {
            return server.board.now();
        }
    }

    private String cn(String phone) {
        synchronized (server.board) {
            return server.board.cn(phone);
        }
    }

    private String url(Room room) {
        return server.url() + "/rooms/" + room.id;
    }

    private Object create(String phone, String name, String memberList, String welcome) throws Exception {
        Set<String> others = new LinkedHashSet<String>();
        for (String member : (memberList == null ? "" : memberList).split(",")) {
            String digits = Accounts.digits(member);
            if (!digits.isEmpty() && !digits.equals(phone)) {
                others.add(digits);
            }
        }
        if (others.isEmpty()) {
            throw BackendServer.failure(400, "no members");
        }
        if (others.size() == 1) {
            // A one-to-one room of the same two people is opened again rather than made twice.
            String other = others.iterator().next();
            for (Room room : rooms.values()) {
                if (room.type.equals("1") && room.members.size() == 2 && room.members.containsKey(phone)
                        && room.members.containsKey(other)) {
                    if (welcome != null && !welcome.isEmpty()) {
                        post(room, phone, welcome, "message", null);
                    }
                    return json(room);
                }
            }
        }
        long created = now();
        Room room = new Room(String.valueOf(server.nextId()), name == null ? "" : name,
                others.size() == 1 ? "1" : "n", phone, created);
        room.members.put(phone, created);
        for (String other : others) {
            room.members.put(other, created);
        }
        rooms.put(room.id, room);
        if (welcome != null && !welcome.isEmpty()) {
            room.messages.add(message(room, phone, welcome, "message", null));
        }
        JSONObject newRoom = event("newRoom", room, phone);
        for (String other : others) {
            events.publish(other, newRoom);
        }
        return json(room);
    }

    private JSONObject addMember(Room room, String member, String by) throws Exception {
        if (member.isEmpty()) {
            throw BackendServer.failure(400, "no member");
        }
        if (!room.members.containsKey(member)) {
            room.members.put(member, now());
            room.type = "n";
            JSONObject joined = system(room, "joined", "$initiator added $target", by, member);
            for (String other : room.members.keySet()) {
                if (!other.equals(member)) {
                    events.publish(other, joined);
                }
            }
            events.publish(member, event("newRoom", room, by));
        }
        return new JSONObject().put("ph", cn(member)).put("status", "joined").put("joined", room.members.get(member));
    }

    private void removeMember(Room room, String member, String by) throws Exception {
        room.members.remove(member);
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
            return;
        }
        JSONObject left = system(room, "left", member.equals(by) ? "$target left" : "$initiator removed $target",
                by, member);
        for (String other : room.members.keySet()) {
            events.publish(other, left);
        }
        if (!member.equals(by)) {
            events.publish(member, left);
        }
    }

    private JSONObject post(Room room, String phone, String text, String type, String seqId) throws Exception {
        if (text == null || text.isEmpty()) {
            throw BackendServer.failure(400, "empty text");
        }
        JSONObject message = message(room, phone, text, type == null ? "message" : type, seqId);
        room.messages.add(message);
        for (String other : room.members.keySet()) {
            if (!other.equals(phone)) {
                events.publish(other, message);
            }
        }
        return message;
    }

    private JSONObject ack(Room room, String messageId, String phone, String type) throws Exception {
        for (JSONObject message : room.messages) {
            if (message.getString("_id").equals(messageId)) {
                String from = Accounts.digits(message.getString("from"));
                if (!from.equals(phone)) {
                    events.publish(from, new JSONObject().put("type", "ack").put("ackType", type == null ? "read" : type)
                            .put("messageId", messageId).put("roomUrl", url(room)).put("from", cn(phone))
                            .put("sender", cn(phone)).put("date", now()));
                }
                return new JSONObject().put("successful", true);
            }
        }
        throw BackendServer.failure(404, "no such message");
    }

    private JSONObject message(Room room, String from, String text, String type, String seqId) throws Exception {
        String id = String.valueOf(server.nextId());
        JSONObject message = new JSONObject().put("_id", id).put("text", text).put("from", cn(from))
                .put("sender", cn(from)).put("roomUrl", url(room)).put("date", now()).put("type", type)
                .put("ackUrl", url(room) + "/messages/" + id + "/ack");
        if (seqId != null) {
            message.put("seqId", seqId);
        }
        return message;
    }

    /** A "joined" or "left" line of the room, its $initiator and $target given as phones. */
    private JSONObject system(Room room, String type, String text, String initiator, String target)
            throws Exception {
        JSONObject message = new JSONObject().put("_id", String.valueOf(server.nextId())).put("text", text)
                .put("from", "system").put("sender", "system").put("roomUrl", url(room)).put("date", now())
                .put("type", type)
                .put("replacements", new JSONObject().put("initiator", cn(initiator)).put("target", cn(target)));
        room.messages.add(message);
        return message;
    }

    private JSONObject event(String type, Room room, String from) throws Exception {
        return new JSONObject().put("type", type).put("roomUrl", url(room)).put("from", cn(from))
                .put("sender", cn(from)).put("date", now());
    }

    private JSONObject member(Room room, String phone) throws Exception {
        return new JSONObject().put("ph", cn(phone)).put("isCreator", phone.equals(room.creator))
                .put("joined", room.members.get(phone));
    }

    private JSONObject json(Room room) throws Exception {
        JSONArray members = new JSONArray();
        for (String phone : room.members.keySet()) {
            members.put(member(room, phone));
        }
        JSONArray messages = new JSONArray();
        long last = room.created;
        for (JSONObject message : room.messages) {
            messages.put(message);
            last = message.getLong("date");
        }
        return new JSONObject().put("url", url(room)).put("membersUrl", url(room) + "/members")
                .put("messagesUrl", url(room) + "/messages").put("created", room.created)
                .put("lastMessageDate", last).put("name", room.name).put("type", room.type)
                .put("totalMessages", room.messages.size()).put("members", members).put("messages", messages);
    }
}

/*
 * Part of the backend stand-in (see BackendServer): the activity stream of the home tab (group
 * invites, posts shared with the user, contacts that are on the app), the user summary and the
 * acknowledgement of a push notification.
 */
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Stream {
    private final Board board;

    Stream(Board board) {
        this.board = board;
    }

    /** Numbers of the user's address book that became users of the app give one event each. */
    private void announceContacts(Accounts.User u) {
        Set<String> book = board.books.get(u);
        if (book == null) {
            return;
        }
        Set<String> done = board.announced.get(u);
        if (done == null) {
            done = new HashSet<String>();
            board.announced.put(u, done);
        }
        for (String phone : book) {
            Accounts.User contact = board.registered(phone);
            if (contact != null && contact != u && done.add(phone)) {
                board.notify(5, u, contact, null, null, board.cn(phone));
            }
        }
    }

    private void user(JSONObject info, Accounts.User u) throws Exception {
        info.put("user_" + u.id, board.ownerJson(u));
    }

    void register() {
        // ActivityStreamAPI reads {"info":{"user_<id>", "group_<id>"}, "list":[{type, ts, ...}]}, newest first.
        board.call("user.getActivityStream", r -> {
            Accounts.User u = board.server.accounts.user(r);
            announceContacts(u);
            Set<String> types = new HashSet<String>();
            for (String t : Board.text(r.get("activityIds")).split(",")) {
                types.add(t.trim());
            }
            List<Board.Activity> mine = new ArrayList<Board.Activity>();
            for (Board.Activity a : Board.reversed(board.activities)) {
                if (a.to == u && (types.contains("") || types.contains(String.valueOf(a.type)))) {
                    mine.add(a);
                }
            }
            List<Board.Activity> page = Board.window(mine, Board.number(r.get("since"), -1),
                    "true".equals(r.get("older")), (int) Board.number(r.get("range"), 15));
            JSONObject info = new JSONObject();
            user(info, u);
            JSONArray list = new JSONArray();
            for (Board.Activity a : page) {
                JSONObject item = new JSONObject().put("type", a.type).put("ts", a.ts);
                if (a.type == 2) {
                    item.put("group", board.groupJson(a.group, u));
                    board.info(info, a.group, u);
                } else if (a.type == 3) {
                    item.put("message", board.messageJson(a.post, u).put("srcMessageId", a.post.id)
                            .put("srcGroupId", a.post.group.id).put("userId", a.from.id));
                    board.info(info, a.post.group, u);
                    user(info, a.from);
                } else {
                    item.put("user", new JSONObject().put("phone", a.phone));
                }
                list.put(item);
            }
            return BackendServer.success(new JSONObject().put("info", info).put("list", list));
        });
        // CohortAPI stores cv1..cv3 for the analytics custom variables.
        board.call("user.getSummary", r -> {
            Accounts.User u = board.server.accounts.user(r);
            int joined = 0;
            for (Board.Group g : board.groups.values()) {
                joined += g.members.contains(u) ? 1 : 0;
            }
            int posted = 0;
            for (Board.Post p : board.posts) {
                posted += p.author == u ? 1 : 0;
            }
            Set<String> book = board.books.get(u);
            int friends = 0;
            for (String phone : book == null ? new HashSet<String>() : book) {
                friends += board.registered(phone) != null ? 1 : 0;
            }
            return BackendServer.success(new JSONObject().put("cv1", "groups_" + joined)
                    .put("cv2", "posts_" + posted).put("cv3", "friends_" + friends));
        });
        // PromoAckAPI: {"groupId", "stopPromo"} with ackType POST_PROMO stops the promotion of that group.
        board.call("client.ackPushNotification", r -> {
            board.server.accounts.user(r);
            JSONObject ack = new JSONObject(Board.text(r.get("ack")).isEmpty() ? "{}" : r.get("ack"));
            Board.Group g = board.groups.get(Board.number(ack.optString("groupId"), -1));
            if (g != null && "POST_PROMO".equals(r.get("ackType"))) {
                g.promoAcked = ack.optBoolean("stopPromo");
            }
            return BackendServer.success(new JSONObject().put("status", "ok"));
        });
    }
}

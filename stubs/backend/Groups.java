/*
 * Part of the backend stand-in (see BackendServer): the public groups: featured list and search,
 * joining and leaving, the joined groups and their stream, a group's stream, posting to the
 * user's group, the name check, inviting contacts and the group image.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Groups {
    private final Board board;

    Groups(Board board) {
        this.board = board;
    }

    private static JSONObject status(boolean subscribed) throws Exception {
        return new JSONObject().put("status", new JSONObject().put("isSubscribed", String.valueOf(subscribed)));
    }

    private List<Board.Group> joined(Accounts.User u) {
        List<Board.Group> list = new ArrayList<Board.Group>();
        for (Board.Group g : board.groups.values()) {
            if (g.members.contains(u)) {
                list.add(g);
            }
        }
        return list;
    }

    void register() {
        // DiscoverAPI reads {"list":[{group, owner}]}: the featured groups first, then the others by
        // followers; the user's own group is left out.
        board.call("gupshup.getFeaturedStream", r -> {
            Accounts.User u = board.server.accounts.user(r);
            List<Board.Group> list = new ArrayList<Board.Group>();
            for (Board.Group g : board.groups.values()) {
                if (g.owner != u) {
                    list.add(g);
                }
            }
            list.sort((a, b) -> a.featured != b.featured ? (a.featured ? -1 : 1)
                    : b.members.size() - a.members.size());
            return board.groupList(Board.page(list, r), u);
        });
        board.call("groups.search", r -> {
            Accounts.User u = board.server.accounts.user(r);
            String query = Board.text(r.get("query")).toLowerCase();
            List<Board.Group> found = new ArrayList<Board.Group>();
            for (Board.Group g : board.groups.values()) {
                if (!query.isEmpty() && (g.name.toLowerCase().contains(query)
                        || g.description.toLowerCase().contains(query))) {
                    found.add(g);
                }
            }
            return board.groupList(found, u);
        });
        // DiscoverAPI.joinRooms: one or more ids, comma separated.
        board.call("groups.join", r -> {
            Accounts.User u = board.server.accounts.user(r);
            for (String id : Board.text(r.get("groupId")).split(",")) {
                Board.Group g = board.groups.get(Board.number(id, -1));
                if (g != null) {
                    g.members.add(u);
                }
            }
            return BackendServer.success(status(true));
        });
        // DiscoverAPI.joinRoom reads success.status.isSubscribed.
        board.call("group.join", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group g = board.group(r);
            if (g == null) {
                return BackendServer.error("This group does not exist.");
            }
            g.members.add(u);
            return BackendServer.success(status(true));
        });
        // DiscoverAPI.leaveRoom takes error 104 (not a member) as left too.
        board.call("group.leave", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group g = board.group(r);
            if (g == null || !g.members.remove(u)) {
                return new JSONObject().put("response", new JSONObject().put("error",
                        new JSONObject().put("id", 104).put("msg", "You are not a member of this group.")));
            }
            return BackendServer.success(status(false));
        });
        // JoinedGroupsAPI asks for all ("getAll"), PublicDataAPI for a page ("from", "range").
        board.call("user.getJoinedGroups", r -> {
            Accounts.User u = board.server.accounts.user(r);
            List<Board.Group> list = joined(u);
            if ("true".equals(r.get("getAll"))) {
                return board.groupList(list, u);
            }
            return board.groupList(Board.page(list, r), u);
        });
        // JoinedGroupsStreamAPI: the posts of the joined groups, latest first, {message, group, owner}.
        board.call("user.getJoinedGroupsStream", r -> {
            Accounts.User u = board.server.accounts.user(r);
            List<Board.Post> posts = new ArrayList<Board.Post>();
            for (Board.Post p : Board.reversed(board.posts)) {
                if (p.group.members.contains(u)) {
                    posts.add(p);
                }
            }
            return board.postList(Board.window(posts, Board.number(r.get("since"), -1),
                    "true".equals(r.get("older")), (int) Board.number(r.get("range"), 15)), u);
        });
        // GroupsGetStreamAPI (a page older than "since") and JoinedGroupsStreamAPI ("older" true or
        // false): {"list":[message...], "info":{group, owner, isSubscribed}}.
        board.call("group.getStream", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group g = board.group(r);
            if (g == null) {
                return BackendServer.error("This group does not exist.");
            }
            long since = Board.number(r.get("since"), -1);
            boolean older = r.get("older") == null ? since > 0 : "true".equals(r.get("older"));
            JSONArray list = new JSONArray();
            for (Board.Post p : Board.window(Board.reversed(board.postsOf(g)), since, older,
                    (int) Board.number(r.get("range"), 15))) {
                list.put(board.messageJson(p, u));
            }
            return BackendServer.success(new JSONObject().put("list", list).put("info", board.groupItem(g, u)));
        });
        // GupShupPostAPI.postMessage: a post to the user's own group.
        board.call("group.postMessage", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group g = board.group(r);
            String text = Board.text(r.get("text"));
            if (g == null || g.owner != u) {
                return BackendServer.error("Please create your profile before posting.");
            }
            if (text.isEmpty()) {
                return BackendServer.error("Please write a message.");
            }
            Board.Post p = board.post(g, u, text, null, board.now());
            return BackendServer.success(new JSONObject().put("message", board.messageJson(p, u)));
        });
        // ProfileAPI.checkAvailabilityAndCreate: success when no group has the name.
        board.call("group.isAvailable", r -> {
            String name = Board.text(r.get("group"));
            if (name.isEmpty()) {
                return BackendServer.error("Please choose a name for your group.");
            }
            if (board.byName(name) != null) {
                return BackendServer.error("The name " + name + " is taken, please choose another.");
            }
            return BackendServer.success(new JSONObject().put("group", name).put("isAvailable", true));
        });
        // UserActionAPI (invite): users of the app among the numbers get the invite in their stream.
        board.call("group.invite", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group g = board.group(r);
            if (g == null) {
                return BackendServer.error("Please create your profile before inviting.");
            }
            return board.send(u, Board.text(r.get("phone")), 2, g, null, "Invited");
        });
        // ProfileAPI.uploadGroupImage (multipart "image"); GroupImageUploadHandler reads {group, owner}.
        board.call("group.updateImage", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group g = board.group(r);
            byte[] image = r.files.get("image");
            if (g == null || g.owner != u || image == null) {
                return BackendServer.error("Could not update the group image.");
            }
            g.imageUrl = board.image(image);
            return BackendServer.success(new JSONObject().put("group", board.groupJson(g, u))
                    .put("owner", board.ownerJson(u)));
        });
    }
}

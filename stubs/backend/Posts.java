/*
 * Part of the backend stand-in (see BackendServer): the public posts: replies, reposts,
 * favourites, abuse reports, sharing inside and outside the app, hashtag search, the user's
 * replies and favourites, the followers of the user's group and a group's info.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Posts {
    private static final int REPLIES_PAGE = 10;

    private final Board board;

    Posts(Board board) {
        this.board = board;
    }

    private Board.Post post(BackendServer.Request r) throws Exception {
        Board.Post p = board.post(Board.number(r.get("msgId"), -1));
        if (p == null) {
            throw new BackendServer.Failure(200, BackendServer.error("This message does not exist any more."));
        }
        return p;
    }

    /** A reply as message.getReplies lists it: the reply and its sender's group. */
    private JSONObject replyItem(Board.Reply reply) throws Exception {
        Board.Group own = board.own(reply.user);
        JSONObject owner = board.ownerJson(reply.user);
        JSONObject group = own != null
                ? new JSONObject().put("id", own.id).put("name", own.name).put("imageUrl", own.imageUrl)
                : new JSONObject().put("id", 0).put("name", owner.getString("nick"))
                        .put("imageUrl", owner.getJSONObject("profile").optString("imageUrl"));
        return new JSONObject().put("message", new JSONObject().put("messageId", reply.post.id)
                .put("replyId", reply.id).put("text", reply.text).put("creationTime", reply.time))
                .put("sender", new JSONObject().put("owner", new JSONObject().put("id", reply.user.id))
                        .put("group", group));
    }

    /** Adds a reply; GupShupPostAPI closes the reply screen when the success holds "message". */
    private JSONObject reply(Accounts.User u, Board.Post p, String text) throws Exception {
        if (text.isEmpty()) {
            return BackendServer.error("Please write a reply.");
        }
        Board.Reply reply = new Board.Reply(board.server.nextId(), p, u, text, board.now());
        p.replies.add(reply);
        board.replies.add(reply);
        return BackendServer.success(new JSONObject().put("message", replyItem(reply).getJSONObject("message")));
    }

    void register() {
        // PublicMessageViewActivity: {"message":{summary}, "list":[{message, sender}]}, oldest first,
        // and with "since" the replies after it.
        board.call("message.getReplies", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Post p = post(r);
            long since = Board.number(r.get("since"), -1);
            JSONArray list = new JSONArray();
            for (Board.Reply reply : p.replies) {
                if (list.length() < REPLIES_PAGE && (since <= 0 || reply.time > since)) {
                    list.put(replyItem(reply));
                }
            }
            return BackendServer.success(new JSONObject().put("message", board.messageJson(p, u)).put("list", list));
        });
        board.call("message.reply", r -> reply(board.server.accounts.user(r), post(r), Board.text(r.get("text"))));
        // A reply without a message goes to the latest post of the group its text starts with ("@name ...").
        board.call("groups.reply", r -> {
            Accounts.User u = board.server.accounts.user(r);
            String text = Board.text(r.get("text"));
            Board.Group g = text.startsWith("@") ? board.byName(text.substring(1).split("\\s+")[0]) : null;
            List<Board.Post> posts = g == null ? new ArrayList<Board.Post>() : board.postsOf(g);
            if (posts.isEmpty()) {
                return BackendServer.error("There is no post of this group to reply to.");
            }
            return reply(u, posts.get(posts.size() - 1), text);
        });
        // GupShupPostAPI.repostMessage: the post goes into the user's group, naming its original group.
        board.call("group.repost", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Post p = post(r);
            Board.Post original = p.source != null ? p.source : p;
            Board.Group mine = board.own(u);
            if (mine == null) {
                return BackendServer.error("Please create your profile before reposting.");
            }
            original.shares++;
            Board.Post repost = board.post(mine, u, original.text, original, board.now());
            return BackendServer.success(new JSONObject().put("message", board.messageJson(repost, u)));
        });
        // FavoriteAPI: {"messageId", "status"}; marking twice keeps one favourite.
        board.call("message.favorite", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Post p = post(r);
            boolean fav = "true".equalsIgnoreCase(r.get("fav"));
            List<Board.Post> mine = board.favorites.get(u);
            if (mine == null) {
                mine = new ArrayList<Board.Post>();
                board.favorites.put(u, mine);
            }
            mine.remove(p);
            if (fav) {
                mine.add(p);
                p.favs.add(u);
            } else {
                p.favs.remove(u);
            }
            return BackendServer.success(new JSONObject().put("messageId", p.id).put("status", fav));
        });
        // The favourites, latest first, from the offset "from".
        board.call("user.getFavorites", r -> {
            Accounts.User u = board.server.accounts.user(r);
            List<Board.Post> mine = board.favorites.get(u);
            List<Board.Post> all = Board.reversed(mine == null ? new ArrayList<Board.Post>() : mine);
            return board.postList(Board.page(all, r), u);
        });
        // GetUserRepliesAPI: the replies of the group's owner, latest first, older than "since";
        // "info" holds the replied groups and their owners.
        board.call("group.getReplies", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group g = board.group(r);
            List<Board.Reply> theirs = new ArrayList<Board.Reply>();
            for (Board.Reply reply : Board.reversed(board.replies)) {
                if (g != null && reply.user == g.owner) {
                    theirs.add(reply);
                }
            }
            long since = Board.number(r.get("since"), -1);
            JSONObject info = new JSONObject();
            JSONArray list = new JSONArray();
            for (Board.Reply reply : Board.window(theirs, since, since > 0, (int) Board.number(r.get("range"), 15))) {
                Board.Post p = reply.post;
                list.put(new JSONObject().put("messageId", p.id).put("replyId", reply.id).put("srcMessageId", p.id)
                        .put("srcGroupId", p.group.id).put("srcUserId", p.group.owner.id).put("text", reply.text)
                        .put("isSubscribed", p.group.members.contains(u)).put("isFavorite", p.favs.contains(u))
                        .put("creationTime", reply.time).put("summary", board.messageJson(p, u).get("summary")));
                board.info(info, p.group, u);
            }
            return BackendServer.success(new JSONObject().put("info", info).put("list", list));
        });
        board.call("gupshup.reportAbuse", r -> {
            board.server.accounts.user(r);
            post(r).reports++;
            return BackendServer.success(new JSONObject().put("status", "reported"));
        });
        // ForwardActivity through UserActionAPI: users of the app among the numbers get the post.
        board.call("message.share", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Post p = post(r);
            return board.send(u, Board.text(r.get("phone")), 3, p.group, p, "Shared with");
        });
        board.call("message.shareToTP", r -> {
            board.server.accounts.user(r);
            post(r).external++;
            return BackendServer.success(new JSONObject().put("status", "ok"));
        });
        // PublicDataAPI.getHashSearch: posts whose text holds the query, latest first, older than "since".
        board.call("messages.search", r -> {
            Accounts.User u = board.server.accounts.user(r);
            String query = Board.text(r.get("query")).toLowerCase();
            List<Board.Post> found = new ArrayList<Board.Post>();
            for (Board.Post p : Board.reversed(board.posts)) {
                if (!query.isEmpty() && p.text.toLowerCase().contains(query)) {
                    found.add(p);
                }
            }
            long since = Board.number(r.get("since"), -1);
            return board.postList(Board.window(found, since, since > 0, (int) Board.number(r.get("range"), 15)), u);
        });
        // PublicDataAPI.getMembersOfGroup: the followers of the user's group, each shown by its own group.
        board.call("group.getSubscribersList", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group mine = board.own(u);
            List<Board.Group> theirs = new ArrayList<Board.Group>();
            for (Accounts.User member : mine == null ? new ArrayList<Accounts.User>() : mine.members) {
                Board.Group own = board.own(member);
                if (member != u && own != null) {
                    theirs.add(own);
                }
            }
            return board.groupList(Board.page(theirs, r), u);
        });
        // PublicMessageViewActivity and PublicGroupStreamActivity: {"info":{group, owner}}.
        board.call("group.getInfo", r -> {
            Accounts.User u = board.server.accounts.user(r);
            Board.Group g = board.group(r);
            if (g == null) {
                return BackendServer.error("This group does not exist.");
            }
            return BackendServer.success(new JSONObject().put("info", board.groupItem(g, u)));
        });
    }
}

/*
 * Part of the backend stand-in (see BackendServer): the shared in-memory state of the public side
 * (groups, their posts, replies and favourites, activity-stream events, uploaded address books,
 * uploaded images) and the JSON shapes the app's parsers read for them. The Calls classes beside
 * it (Contacts, Stream, Posts, Groups, Profiles) answer the `method=` calls from this state; each
 * call runs under this object's lock.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Board {

    /** Something with a time, for the paged lists. */
    interface Timed {
        long time();
    }

    public static final class Group {
        final long id;
        String name;
        String description = "";
        String imageUrl = "";
        final Accounts.User owner;
        final boolean featured;
        boolean promoAcked;
        final Set<Accounts.User> members = new LinkedHashSet<Accounts.User>();

        Group(long id, String name, Accounts.User owner, boolean featured) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.featured = featured;
        }
    }

    public static final class Post implements Timed {
        final long id;
        final Group group;
        final Accounts.User author;
        final String text;
        final long time;
        /** The post this one reposts, or null. */
        final Post source;
        final List<Reply> replies = new ArrayList<Reply>();
        final Set<Accounts.User> favs = new LinkedHashSet<Accounts.User>();
        int shares;
        int reports;
        int external;

        Post(long id, Group group, Accounts.User author, String text, long time, Post source) {
            this.id = id;
            this.group = group;
            this.author = author;
            this.text = text;
            this.time = time;
            this.source = source;
        }

        public long time() {
            return time;
        }
    }

    public static final class Reply implements Timed {
        final long id;
        final Post post;
        final Accounts.User user;
        final String text;
        final long time;

        Reply(long id, Post post, Accounts.User user, String text, long time) {
            this.id = id;
            this.post = post;
            this.user = user;
            this.text = text;
            this.time = time;
        }

        public long time() {
            return time;
        }
    }

    /** One activity-stream event for one user: 2 group invite, 3 shared post, 5 contact on the app. */
    public static final class Activity implements Timed {
        final int type;
        final long ts;
        final Accounts.User to;
        final Accounts.User from;
        final Group group;
        final Post post;
        final String phone;

        Activity(int type, long ts, Accounts.User to, Accounts.User from, Group group, Post post, String phone) {
            this.type = type;
            this.ts = ts;
            this.to = to;
            this.from = from;
            this.group = group;
            this.post = post;
            this.phone = phone;
        }

        public long time() {
            return ts;
        }
    }

    final BackendServer server;
    final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    /** All posts, oldest first. */
    final List<Post> posts = new ArrayList<Post>();
    /** All replies, oldest first. */
    final List<Reply> replies = new ArrayList<Reply>();
    final List<Activity> activities = new ArrayList<Activity>();
    /** Each user's favourites, in the order they were marked. */
    final Map<Accounts.User, List<Post>> favorites = new HashMap<Accounts.User, List<Post>>();
    /** Digits of the numbers each user uploaded from the address book. */
    final Map<Accounts.User, Set<String>> books = new HashMap<Accounts.User, Set<String>>();
    /** Digits of the book numbers already announced as on the app. */
    final Map<Accounts.User, Set<String>> announced = new HashMap<Accounts.User, Set<String>>();
    /** Digits to the "country-number" form, learned when numbers are sanitized. */
    final Map<String, String> cnPhones = new HashMap<String, String>();
    final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private long lastTime;

    Board(BackendServer server) {
        this.server = server;
        server.route("/images/", (r, exchange) -> {
            byte[] image;
            synchronized (this) {
                image = images.get(r.path.substring("/images/".length()));
            }
            if (image == null) {
                BackendServer.send(exchange, 404, BackendServer.error("no such image"));
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                BackendServer.send(exchange, 200, image);
            }
        });
        // The seed: two featured groups with a post or two, so discover and explore show something.
        Accounts.User editors = new Accounts.User("", server.nextId());
        try {
            editors.profile.put("profileName", "Editors");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        long t = System.currentTimeMillis() - 3600000L;
        Group news = group("DailyNews", "Headlines and talk of the day", editors, true);
        post(news, editors, "Welcome! Follow this group for the headlines of the day.", null, t);
        post(news, editors, "Monsoon arrives early this year, say forecasters.", null, t + 60000L);
        Group jokes = group("Jokes", "A joke a day keeps the gloom away", editors, true);
        post(jokes, editors, "I told my phone a joke. It didn't laugh, it just vibrated.", null, t + 120000L);
    }

    /** Registers a call that runs under this object's lock. */
    void call(String method, BackendServer.Call call) {
        server.call(method, r -> {
            synchronized (this) {
                return call.answer(r);
            }
        });
    }

    /** A fresh timestamp in milliseconds, later than every one given before. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    Group group(String name, String description, Accounts.User owner, boolean featured) {
        Group g = new Group(server.nextId(), name, owner, featured);
        g.description = description;
        groups.put(g.id, g);
        return g;
    }

    Post post(Group group, Accounts.User author, String text, Post source, long time) {
        Post p = new Post(server.nextId(), group, author, text, time, source);
        posts.add(p);
        return p;
    }

    Post post(long id) {
        for (Post p : posts) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** The group of a request's "groupId", else of its "group" name; null when neither names one. */
    Group group(BackendServer.Request r) {
        long id = number(r.get("groupId"), -1);
        if (id > 0) {
            return groups.get(id);
        }
        return byName(r.get("group"));
    }

    Group byName(String name) {
        for (Group g : groups.values()) {
            if (g.name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                return g;
            }
        }
        return null;
    }

    /** The user's own group (made with the profile), or null. */
    Group own(Accounts.User u) {
        for (Group g : groups.values()) {
            if (g.owner == u) {
                return g;
            }
        }
        return null;
    }

    List<Post> postsOf(Group g) {
        List<Post> list = new ArrayList<Post>();
        for (Post p : posts) {
            if (p.group == g) {
                list.add(p);
            }
        }
        return list;
    }

    /** The verified user of a number, or null. */
    Accounts.User registered(String phone) {
        Accounts.User u = server.accounts.byPhone(phone);
        return u != null && u.verified ? u : null;
    }

    /** A number in the app's "country-number" form ("91-9845012345"). */
    String cn(String phone) {
        if (phone == null || phone.contains("-")) {
            return phone;
        }
        String d = Accounts.digits(phone);
        String known = cnPhones.get(d);
        if (known != null) {
            return known;
        }
        return d.length() > 10 ? d.substring(0, d.length() - 10) + "-" + d.substring(d.length() - 10) : d;
    }

    void notify(int type, Accounts.User to, Accounts.User from, Group group, Post post, String phone) {
        activities.add(new Activity(type, now(), to, from, group, post, phone));
    }

    /**
     * Sends a post (type 3) or a group invite (type 2) to the numbers: users of the app get it in
     * their activity stream; the share/invite handler of ObservableAPI reads "list" and "msg".
     */
    JSONObject send(Accounts.User u, String phones, int type, Group group, Post post, String done)
            throws Exception {
        if (phones.isEmpty()) {
            return BackendServer.error("Please choose whom to send it to.");
        }
        for (String phone : phones.split(",")) {
            Accounts.User to = registered(phone);
            if (to != null && to != u) {
                notify(type, to, u, group, post, null);
            }
        }
        return BackendServer.success(new JSONObject().put("list", phones)
                .put("msg", done + " " + phones.split(",").length + " contact(s)."));
    }

    /** Items newest first: older than since when older, newer than since when since > 0, else the newest. */
    static <T extends Timed> List<T> window(List<T> newestFirst, long since, boolean older, int range) {
        List<T> page = new ArrayList<T>();
        for (T item : newestFirst) {
            if (page.size() == range) {
                break;
            }
            if (older ? item.time() < since : since <= 0 || item.time() > since) {
                page.add(item);
            }
        }
        return page;
    }

    static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<T>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }

    static long number(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static String text(String s) {
        return s == null ? "" : s.trim();
    }

    /** The owner / user object: parseGroup reads id and profile, the discover list reads nick. */
    JSONObject ownerJson(Accounts.User u) throws Exception {
        JSONObject profile = new JSONObject(u.profile.toString());
        if (!profile.has("profileName")) {
            profile.put("profileName", u.phone.isEmpty() ? "" : cn(u.phone));
        }
        return new JSONObject().put("id", u.id).put("phone", cn(u.phone))
                .put("nick", profile.getString("profileName")).put("profile", profile);
    }

    JSONObject groupJson(Group g, Accounts.User viewer) throws Exception {
        return new JSONObject().put("id", g.id).put("name", g.name).put("description", g.description)
                .put("imageUrl", g.imageUrl).put("totalPosts", postsOf(g).size())
                .put("totalSubscribers", g.members.size()).put("isSubscribed", g.members.contains(viewer))
                .put("userId", g.owner.id);
    }

    /** The message object parseMessage reads; a repost names its original group as originator. */
    JSONObject messageJson(Post p, Accounts.User viewer) throws Exception {
        JSONObject m = new JSONObject().put("messageId", p.id).put("text", p.text).put("creationTime", p.time)
                .put("isFavorite", p.favs.contains(viewer)).put("groupId", p.group.id).put("userId", p.author.id)
                .put("summary", new JSONObject().put("numReplies", p.replies.size())
                        .put("numFavs", p.favs.size()).put("numShares", p.shares));
        if (p.source != null) {
            m.put("originator", groupJson(p.source.group, viewer));
        }
        return m;
    }

    /** {message, group, owner, isSubscribed}: one post in the favourites, search and joined stream lists. */
    JSONObject postItem(Post p, Accounts.User viewer) throws Exception {
        return new JSONObject().put("message", messageJson(p, viewer)).put("group", groupJson(p.group, viewer))
                .put("owner", ownerJson(p.group.owner)).put("isSubscribed", p.group.members.contains(viewer));
    }

    /** {group, owner, isSubscribed}: one group in the featured, search, joined and subscriber lists. */
    JSONObject groupItem(Group g, Accounts.User viewer) throws Exception {
        return new JSONObject().put("group", groupJson(g, viewer)).put("owner", ownerJson(g.owner))
                .put("isSubscribed", g.members.contains(viewer));
    }

    /** Puts the group and its owner into an "info" object, as "group_<id>" and "user_<id>". */
    void info(JSONObject info, Group g, Accounts.User viewer) throws Exception {
        info.put("group_" + g.id, groupJson(g, viewer));
        info.put("user_" + g.owner.id, ownerJson(g.owner));
    }

    static JSONObject list(JSONArray list) throws Exception {
        return BackendServer.success(new JSONObject().put("list", list));
    }

    /** {"list":[{message, group, owner, isSubscribed}]}. */
    JSONObject postList(List<Post> posts, Accounts.User viewer) throws Exception {
        JSONArray list = new JSONArray();
        for (Post p : posts) {
            list.put(postItem(p, viewer));
        }
        return list(list);
    }

    /** {"list":[{group, owner, isSubscribed}]}. */
    JSONObject groupList(List<Group> groups, Accounts.User viewer) throws Exception {
        JSONArray list = new JSONArray();
        for (Group g : groups) {
            list.put(groupItem(g, viewer));
        }
        return list(list);
    }

    /** The items from the request's offset "from" on, at most "range" (else 15) of them. */
    static <T> List<T> page(List<T> all, BackendServer.Request r) {
        int from = (int) Math.max(0, number(r.get("from"), 0));
        int to = (int) Math.min(all.size(), from + number(r.get("range"), 15));
        return from < to ? all.subList(from, to) : new ArrayList<T>();
    }

    /** Keeps an uploaded image and returns the URL it is served at. */
    String image(byte[] bytes) {
        String name = server.nextId() + ".jpg";
        images.put(name, bytes);
        return server.url() + "/images/" + name;
    }
}

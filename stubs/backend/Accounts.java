/*
 * Part of the backend stand-in (see BackendServer): the users, their sign-up by phone number and
 * code, their tokens and profiles.
 */
package backend;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Accounts {
    /** Numbers of this country code verify by sending the code to a pool number. */
    static final String POOL_COUNTRY = "91";
    static final String POOL_NUMBER = "9220092200";
    static final long TOKEN_LIFE_MS = 24L * 60 * 60 * 1000;

    public static final class User {
        public final String phone;
        public final long id;
        public String code;
        public boolean verified;
        /** When the number was first verified. */
        public long registered;
        public String token;
        public long expiry;
        public final JSONObject profile = new JSONObject();

        User(String phone, long id) {
            this.phone = phone;
            this.id = id;
        }
    }

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<String, User> byPhone = new LinkedHashMap<String, User>();

    Accounts(BackendServer server) {
        this.server = server;
    }

    /** The number as the app sends it, digits only ("91-98450 12345" gives "919845012345"). */
    public static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    public synchronized User byPhone(String phone) {
        return byPhone.get(digits(phone));
    }

    /** The user a request's token belongs to; an unknown or expired token is refused. */
    public synchronized User user(BackendServer.Request request) throws Exception {
        String token = request.get("token");
        for (User u : byPhone.values()) {
            if (u.token != null && u.token.equals(token) && u.expiry > System.currentTimeMillis()) {
                return u;
            }
        }
        throw new BackendServer.Failure(200, BackendServer.error("invalid token"));
    }

    /**
     * The user of a private-rooms request, which carries "Authorization: Gupshup <phone>:<token>";
     * null when it names no user or the token is not theirs.
     */
    public synchronized User byAuthorization(BackendServer.Request request) {
        String auth = request.headers.get("authorization");
        int colon = auth == null ? -1 : auth.lastIndexOf(':');
        if (colon < 0 || !auth.startsWith("Gupshup ")) {
            return null;
        }
        User u = byPhone.get(digits(auth.substring("Gupshup ".length(), colon)));
        String token = auth.substring(colon + 1);
        return u != null && token.equals(u.token) && u.expiry > System.currentTimeMillis() ? u : null;
    }

    private JSONObject token(User u) throws Exception {
        if (u.token == null || u.expiry <= System.currentTimeMillis()) {
            u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            u.expiry = System.currentTimeMillis() + TOKEN_LIFE_MS;
        }
        return new JSONObject().put("token", u.token).put("expiry", String.valueOf(u.expiry));
    }

    void register() {
        server.call("client.register", new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                String phone = digits(r.get("phone"));
                if (phone.length() < 8) {
                    return BackendServer.error("Please enter a valid phone number.");
                }
                synchronized (Accounts.this) {
                    User u = byPhone.get(phone);
                    if (u == null) {
                        u = new User(phone, server.nextId());
                        byPhone.put(phone, u);
                    }
                    u.code = String.valueOf(100000 + random.nextInt(900000));
                    u.verified = false;
                    JSONObject success = new JSONObject().put("phone", phone).put("poolNo", POOL_NUMBER);
                    if (phone.startsWith(POOL_COUNTRY)) {
                        // The app sends this code by SMS to the pool number, then asks isVerified.
                        success.put("code", u.code);
                    } else {
                        server.console.println("backend: SMS to +" + phone + ": your verification code is " + u.code);
                    }
                    return BackendServer.success(success);
                }
            }
        });
        // A returning user (one who made a profile, and with it a group) gets that group back too.
        // The board's lock is taken first, as the board's own calls do.
        BackendServer.Call verify = new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                synchronized (server.board) {
                    synchronized (Accounts.this) {
                        User u = byPhone.get(digits(r.get("phone")));
                        if (u == null || u.code == null || !u.code.equals(r.get("code"))) {
                            return BackendServer.error("The verification code is not correct.");
                        }
                        u.verified = true;
                        if (u.registered == 0) {
                            u.registered = System.currentTimeMillis();
                        }
                        JSONObject success = new JSONObject().put("token", token(u))
                                .put("owner", owner(u));
                        Board.Group own = server.board.own(u);
                        if (own != null) {
                            success.put("group", server.board.groupJson(own, u));
                        }
                        return BackendServer.success(success);
                    }
                }
            }
        };
        server.call("client.verify", verify);
        server.call("client.isVerified", verify);
        server.call("client.getToken", new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                synchronized (Accounts.this) {
                    User u = byPhone.get(digits(r.get("phone")));
                    if (u == null || !u.verified) {
                        return new org.json.JSONObject().put("response", new JSONObject().put("error",
                                new JSONObject().put("id", "41").put("msg", "not registered")));
                    }
                    return BackendServer.success(new JSONObject().put("token", token(u)));
                }
            }
        });
        // The user's own group comes back in "groups", flagged isDefault.
        server.call("user.getInfo", new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                synchronized (server.board) {
                    User u = user(r);
                    JSONObject info = new JSONObject().put("owner", owner(u));
                    Board.Group own = server.board.own(u);
                    if (own != null) {
                        info.put("groups", new org.json.JSONArray()
                                .put(server.board.groupJson(own, u).put("isDefault", true)));
                    }
                    return BackendServer.success(new JSONObject().put("info", info));
                }
            }
        });
        BackendServer.Call ok = new BackendServer.Call() {
            public Object answer(BackendServer.Request r) throws Exception {
                return BackendServer.success(new JSONObject().put("status", "ok"));
            }
        };
        server.call("client.populateDeviceInfo", ok);
        server.call("client.appDownloaded", ok);
    }

    /** The owner object the app's profile parser reads; its profile names the registration time. */
    public JSONObject owner(User u) throws Exception {
        JSONObject owner = new JSONObject().put("id", u.id).put("phone", u.phone)
                .put("profile", new JSONObject(u.profile.toString()).put("registrationTime", u.registered));
        if (u.profile.has("email")) {
            owner.put("email", u.profile.get("email"));
        }
        return owner;
    }
}

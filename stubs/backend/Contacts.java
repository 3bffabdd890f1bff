/*
 * Part of the backend stand-in (see BackendServer): the contacts calls. Numbers are sanitized to
 * the app's "country-number" form; an uploaded address book answers which numbers are users of
 * the app, and is kept so the activity stream can tell when a contact is on the app.
 */
package backend;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Contacts {
    private final Board board;

    Contacts(Board board) {
        this.board = board;
    }

    /** The "country-number" form of a number as typed, or null when it is no valid number. */
    String sanitize(String raw, String country) {
        String d = Accounts.digits(raw);
        String cc = Accounts.digits(country);
        boolean intl = Board.text(raw).startsWith("+") || d.startsWith("00");
        if (d.startsWith("00")) {
            d = d.substring(2);
        }
        String number;
        if (intl) {
            if (cc.isEmpty() || !d.startsWith(cc)) {
                cc = d.length() > 10 ? d.substring(0, d.length() - 10) : "";
            }
            number = d.substring(cc.length());
        } else {
            number = d.replaceFirst("^0+", "");
            if (number.length() > 10 && !cc.isEmpty() && number.startsWith(cc)) {
                number = number.substring(cc.length());
            }
        }
        if (cc.isEmpty() || cc.length() > 3 || number.length() < 6 || number.length() > 12) {
            return null;
        }
        String cn = cc + "-" + number;
        board.cnPhones.put(cc + number, cn);
        return cn;
    }

    /**
     * A number as SyncedPhone reads it: cnPhone, type, isValid, the privacy state, and for a user of
     * the app the profile name and own group.
     */
    JSONObject phone(String raw, String cn, Accounts.User viewer) throws Exception {
        JSONObject phone = new JSONObject().put("p", raw).put("isValid", cn != null);
        if (cn == null) {
            return phone;
        }
        String number = cn.substring(cn.indexOf('-') + 1);
        phone.put("cnPhone", cn).put("type", "MOBILE").put("result", new JSONObject()
                .put("formats", new JSONObject().put("cnPhone", cn)
                        .put("international", "+" + cn.replace('-', ' ')).put("local", number))
                .put("split", new JSONObject().put("cc", cn.substring(0, cn.indexOf('-'))).put("number", number))
                .put("type", new JSONObject().put("mobile", true)));
        Accounts.User u = board.registered(cn);
        Board.Group own = u == null ? null : board.own(u);
        Board.Group mine = viewer == null ? null : board.own(viewer);
        phone.put("state", new JSONObject().put("pubAppView", u != null).put("pubSmsView", u == null)
                .put("pubOtherView", false).put("priP2pView", u != null).put("priGrpView", u != null)
                .put("priNReachView", u == null)
                .put("isFollowingOwner", mine != null && u != null && mine.members.contains(u))
                .put("isOwnerFollowing", own != null && own.members.contains(viewer)));
        if (u != null) {
            phone.put("user", new JSONObject().put("profile", new JSONObject()
                    .put("profileName", board.ownerJson(u).getJSONObject("profile").getString("profileName"))));
        }
        if (own != null) {
            phone.put("group", new JSONObject().put("id", own.id).put("name", own.name)
                    .put("description", own.description).put("imageUrl", own.imageUrl));
        }
        return phone;
    }

    void register() {
        // ContactsStructure posts its PhoneBook JSON and reads {"info":[{id, phns:[SyncedPhone...]}]}.
        board.call("client.uploadContacts", r -> {
            Accounts.User u = board.server.accounts.user(r);
            JSONArray contacts = new JSONObject(r.get("data")).getJSONArray("info");
            Set<String> book = board.books.get(u);
            if (book == null) {
                book = new HashSet<String>();
                board.books.put(u, book);
            }
            JSONArray info = new JSONArray();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                JSONArray phones = contact.optJSONArray("phns");
                JSONArray synced = new JSONArray();
                for (int j = 0; phones != null && j < phones.length(); j++) {
                    JSONObject p = phones.getJSONObject(j);
                    String cn = sanitize(p.optString("p"), r.get("country"));
                    if (cn != null) {
                        book.add(Accounts.digits(cn));
                    }
                    synced.put(phone(p.optString("p"), cn, u).put("id", p.optLong("id")));
                }
                info.put(new JSONObject().put("id", contact.optLong("id")).put("phns", synced));
            }
            return new JSONObject().put("info", info);
        });
        // PhoneValidationAPI and ContactDetailsAPI read one object per number sent, keyed by it.
        board.call("gupshup.getSanitizedPhones", r -> {
            Accounts.User viewer = null;
            if (r.get("token") != null && !r.get("token").isEmpty()) {
                try {
                    viewer = board.server.accounts.user(r);
                } catch (BackendServer.Failure f) {
                    viewer = null;
                }
            }
            JSONObject answer = new JSONObject();
            for (String raw : Board.text(r.get("phones")).split(",")) {
                if (!raw.isEmpty()) {
                    answer.put(raw, phone(raw, sanitize(raw, r.get("country")), viewer));
                }
            }
            return answer;
        });
        // Tell a friend: the invited numbers come back in "list" (ObservableAPI's share/invite handler),
        // and in brackets in "msg", where InviteStatusActivity puts the names of the contacts.
        board.call("gupshup.invite", r -> {
            board.server.accounts.user(r);
            String phones = Board.text(r.get("phones"));
            if (phones.isEmpty()) {
                return BackendServer.error("Please choose whom to invite.");
            }
            return BackendServer.success(new JSONObject().put("list", phones)
                    .put("msg", "Invitation sent to [" + phones + "]."));
        });
    }
}

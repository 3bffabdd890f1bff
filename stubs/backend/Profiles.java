/*
 * Part of the backend stand-in (see BackendServer): the user's profile and photo. The profile is
 * kept in Accounts.User.profile (which user.getInfo answers from) and makes or renames the user's
 * own group; the photo is served back under /images/.
 */
package backend;

import org.json.JSONObject;

public final class Profiles {
    private final Board board;

    Profiles(Board board) {
        this.board = board;
    }

    void register() {
        // ProfileAPI.registerProfile reads {group, owner}: the group becomes the user's "group_id".
        board.call("user.updateProfile", r -> {
            Accounts.User u = board.server.accounts.user(r);
            String name = Board.text(r.get("grpName"));
            Board.Group g = board.own(u);
            Board.Group named = board.byName(name);
            if (name.isEmpty()) {
                return BackendServer.error("Please choose a name for your group.");
            }
            if (named != null && named != g) {
                return BackendServer.error("The name " + name + " is taken, please choose another.");
            }
            if (g == null) {
                g = board.group(name, "", u, false);
            }
            g.name = name;
            g.description = Board.text(r.get("grpDescr"));
            if ("true".equals(r.get("autoJoin"))) {
                g.members.add(u);
            }
            u.profile.put("profileName", Board.text(r.get("profileName"))).put("description", g.description);
            long dob = Board.number(r.get("dob"), Long.MIN_VALUE);
            if (dob != Long.MIN_VALUE) {
                u.profile.put("dob", dob);
            }
            for (String field : new String[] {"email", "gender"}) {
                if (!Board.text(r.get(field)).isEmpty()) {
                    u.profile.put(field, Board.text(r.get(field)));
                }
            }
            return BackendServer.success(new JSONObject().put("group", board.groupJson(g, u))
                    .put("owner", board.ownerJson(u)));
        });
        // ProfileAPI.uploadUserImage (multipart "image"); UserImageUploadHandler reads user.profile.imageUrl.
        board.call("user.updateImage", r -> {
            Accounts.User u = board.server.accounts.user(r);
            byte[] image = r.files.get("image");
            if (image == null) {
                return BackendServer.error("Could not update your photo.");
            }
            u.profile.put("imageUrl", board.image(image));
            return BackendServer.success(new JSONObject().put("user", board.ownerJson(u)));
        });
    }
}
